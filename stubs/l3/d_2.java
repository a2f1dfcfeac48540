// Stand-in for firebase-encoders' JsonDataEncoderBuilder: encoders by class for objects (q) and
// for single values (r), the fallback encoder (s) used for any other class, and whether null
// fields are left out (t). DataEncoder is what it builds (q: the builder).
package l3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class d_2 {
    /** Writes a value: an object encoder adds its named fields, a value encoder one value. */
    public interface Encoder {
        void encode(Object value, e_2 context) throws IOException;
    }

    public static class DataEncoder {
        public final d_2 q;

        public DataEncoder(d_2 q) {
            this.q = q;
        }
    }

    public final Map<Class<?>, Encoder> q = new HashMap<>();
    public final Map<Class<?>, Encoder> r = new HashMap<>();
    public Encoder s = (value, context) -> {
        throw new j3.b_2("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };
    public boolean t;
}
