// Stand-in for media3's CueEncoder: the cues and their duration as bytes.
package P3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Writes the duration, cue count and each cue's text form, unlike media3, which marshals a Bundle
 * through a Parcel.
 */
public final class a_2 {
    private a_2() {
    }

    public static byte[] j(List<?> cues, long durationUs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(durationUs);
            out.writeInt(cues.size());
            for (Object cue : cues) {
                out.writeUTF(String.valueOf(cue));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
