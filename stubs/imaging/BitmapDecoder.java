// Stand-in for media3's BitmapUtil.decode: reads the given length of input from the data and decodes
// it with BitmapFactory; input shorter than the length fails as EOFException, bytes that are no
// image as BitmapDecodeException.
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import media.BitmapDecodeException;

public final class BitmapDecoder {
    public static Bitmap decode(int length, byte[] data) throws BitmapDecodeException, IOException {
        byte[] input = new byte[length];
        new DataInputStream(new ByteArrayInputStream(data)).readFully(input);
        Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, length);
        if (bitmap == null) {
            throw new BitmapDecodeException("Could not decode image data");
        }
        return bitmap;
    }
}
