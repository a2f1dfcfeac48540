// Stand-in for datatransport's SQLiteEventStore: a SQLite database of transport contexts, events,
// dropped-event counts and the last metrics upload time, with its clock (r) and config (t).
package T1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.transport.QueryFunction;

public class h_2 {
    public interface Clock {
        long h();
    }

    /** EventStoreConfig: d is the age in ms after which events are cleaned up. */
    public static class Config {
        public final long d;

        public Config(long d) {
            this.d = d;
        }
    }

    public final Clock r;
    public final Config t;
    private final SQLiteOpenHelper helper;

    public h_2(Context context, String name, Clock r, Config t) {
        this.r = r;
        this.t = t;
        helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                        + " priority INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL"
                        + " REFERENCES transport_contexts(_id), transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL,"
                        + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
                db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
                db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {r.h()});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                throw new UnsupportedOperationException("version " + newVersion);
            }
        };
    }

    public SQLiteDatabase a() {
        return helper.getWritableDatabase();
    }

    /** Records count events of logSource as dropped for reason. */
    public void e(int count, P1.c_2 reason, String logSource) {
        SQLiteDatabase db = a();
        String[] key = {logSource, reason.name()};
        Object[] args = {count, logSource, reason.name()};
        db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", key);
        db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ?"
                + " WHERE log_source = ? AND reason = ?", args);
    }

    /** Runs the function on the database in one transaction. */
    public Object c(QueryFunction function) {
        SQLiteDatabase db = a();
        db.beginTransaction();
        try {
            Object result = function.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /** Runs the function on the cursor, then closes it. */
    public static Object h(Cursor cursor, R1.a_2 function) {
        try {
            return function.apply(cursor);
        } finally {
            cursor.close();
        }
    }
}
