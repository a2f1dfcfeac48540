// Stand-in for datatransport's event-store function that reads the dropped-event rows
// (log_source, reason, events_dropped_count) of a cursor into client metrics. Kind 3 is the only
// kind the code builds.
package R1;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import P1.c_2;

public class a_2 {
    private final T1.h_2 store;
    private final HashMap<Object, Object> droppedBySource;
    private final P1.a_2.Builder builder;

    public a_2(T1.h_2 store, HashMap<Object, Object> droppedBySource, P1.a_2.Builder builder, int kind) {
        this.store = store;
        this.droppedBySource = droppedBySource;
        this.builder = builder;
    }

    /** Each log source with its counts by reason, the window since the last upload, the store size. */
    @SuppressWarnings("unchecked")
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            Map<c_2, Long> counts = (Map<c_2, Long>) droppedBySource.computeIfAbsent(
                    cursor.getString(0), source -> new EnumMap<c_2, Long>(c_2.class));
            counts.merge(c_2.valueOf(cursor.getString(1)), cursor.getLong(2), Long::sum);
        }
        builder.s.addAll(droppedBySource.entrySet());
        SQLiteDatabase db = store.a();
        long lastUpload = DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null);
        builder.r = new long[] {lastUpload, store.r.h()};
        builder.t = DatabaseUtils.longForQuery(db, "PRAGMA page_count", null)
                * DatabaseUtils.longForQuery(db, "PRAGMA page_size", null);
        return builder.build();
    }
}
