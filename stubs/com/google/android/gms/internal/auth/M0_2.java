// Stand-in for firebase-encoders' protobuf encoder: writes a message's set fields in protobuf wire
// format, numbers as varints and strings as length-delimited UTF-8; a value of any other type has
// no encoder and fails with IOException after the fields before it were written.
package com.google.android.gms.internal.auth;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import messages.Message;

public final class M0_2 {
    public void r(Object message, OutputStream out) throws IOException {
        Object[] fields = ((Message) message).fields;
        for (int i = 0; i < fields.length; i++) {
            Object value = fields[i];
            if (value == null) {
                continue;
            }
            if (value instanceof Integer || value instanceof Long) {
                varint(out, (i + 1) << 3);
                varint(out, ((Number) value).longValue());
            } else if (value instanceof String) {
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                varint(out, ((i + 1) << 3) | 2);
                varint(out, bytes.length);
                out.write(bytes);
            } else {
                throw new IOException("No encoder for " + value.getClass());
            }
        }
    }

    private static void varint(OutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
