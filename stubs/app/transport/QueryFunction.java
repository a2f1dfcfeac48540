// Stand-in for datatransport's event-store function that loads the active transport contexts
// (those with stored events). Kind 15 is the only kind the code builds.
package app.transport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import M1.i_2;

public class QueryFunction {
    public QueryFunction(int kind) {
    }

    public Object apply(SQLiteDatabase db) {
        List<i_2> contexts = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT t.backend_name, t.priority FROM transport_contexts AS t"
                + " JOIN events AS e ON e.context_id = t._id", new String[0])) {
            while (cursor.moveToNext()) {
                contexts.add(new i_2(cursor.getString(0), cursor.getInt(1)));
            }
        }
        return contexts;
    }
}
