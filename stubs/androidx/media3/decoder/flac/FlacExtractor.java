// Stand-in for media3's FLAC extension extractor, made with its flags.
package androidx.media3.decoder.flac;

import extractor.Extractor;

public final class FlacExtractor implements Extractor {
    public final int flags;

    public FlacExtractor(int flags) {
        this.flags = flags;
    }
}
