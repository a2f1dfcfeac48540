// Stand-in for media3's ParserException as the bitmap decoder throws it: the data is not an image.
package media;

import java.io.IOException;

public class BitmapDecodeException extends IOException {
    public BitmapDecodeException(String message) {
        super(message);
    }
}
