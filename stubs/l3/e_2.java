// Stand-in for firebase-encoders' JsonValueObjectEncoderContext: encodes a value as JSON on a
// JsonWriter (b): null, strings, numbers, booleans, collections and maps as such, other classes by
// their value encoder, object encoder or the fallback.
package l3;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public class e_2 {
    public final JsonWriter b;
    private final Map<Class<?>, d_2.Encoder> objectEncoders;
    private final Map<Class<?>, d_2.Encoder> valueEncoders;
    private final d_2.Encoder fallback;
    private final boolean ignoreNullValues;

    public e_2(Writer writer, Map<Class<?>, d_2.Encoder> objectEncoders, Map<Class<?>, d_2.Encoder> valueEncoders,
            d_2.Encoder fallback, boolean ignoreNullValues) {
        b = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes one value. */
    public e_2 f(Object value) throws IOException {
        if (value == null) {
            b.nullValue();
        } else if (value instanceof String) {
            b.value((String) value);
        } else if (value instanceof Number) {
            b.value((Number) value);
        } else if (value instanceof Boolean) {
            b.value((Boolean) value);
        } else if (value instanceof Collection) {
            b.beginArray();
            for (Object item : (Collection<?>) value) {
                f(item);
            }
            b.endArray();
        } else if (value instanceof Map) {
            b.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            b.endObject();
        } else if (valueEncoders.containsKey(value.getClass())) {
            valueEncoders.get(value.getClass()).encode(value, this);
        } else if (objectEncoders.containsKey(value.getClass())) {
            b.beginObject();
            objectEncoders.get(value.getClass()).encode(value, this);
            b.endObject();
        } else {
            fallback.encode(value, this);
        }
        return this;
    }

    /** Writes a named field of the object being encoded. */
    public e_2 add(String name, Object value) throws IOException {
        if (value != null || !ignoreNullValues) {
            b.name(name);
            f(value);
        }
        return this;
    }

    /** Ends the encoding: everything written so far is handed to the writer. */
    public void h() throws IOException {
        b.flush();
    }
}
