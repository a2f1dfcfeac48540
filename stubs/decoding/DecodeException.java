// Stand-in for media3's ImageDecoderException.
package decoding;

/**
 * Extends Exception directly in this stub, unlike media3's ImageDecoderException, which extends
 * DecoderException.
 */
public class DecodeException extends Exception {
    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecodeException(Throwable cause) {
        super(cause);
    }
}
