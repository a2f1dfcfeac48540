// Stand-in for datatransport CCT's LogResponse: a is nextRequestWaitMillis (0 when absent).
package L1;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

public class m_2 {
    public final long a;

    private m_2(long a) {
        this.a = a;
    }

    /** Reads the JSON response body; the wait may be a number or a string of digits. */
    public static m_2 a(Reader reader) throws IOException {
        long wait = 0;
        JsonReader json = new JsonReader(reader);
        json.beginObject();
        while (json.hasNext()) {
            if (json.nextName().equals("nextRequestWaitMillis")) {
                wait = json.nextLong();
            } else {
                json.skipValue();
            }
        }
        json.endObject();
        return new m_2(wait);
    }
}
