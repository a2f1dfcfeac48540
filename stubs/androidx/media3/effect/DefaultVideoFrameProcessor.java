// Stand-in for media3's DefaultVideoFrameProcessor: only its Factory and the Factory's Builder,
// which builds a factory with the default settings.
package androidx.media3.effect;

import media.VideoFrameProcessor;

public final class DefaultVideoFrameProcessor {
    public static final class Factory implements VideoFrameProcessor {
        Factory() {
        }

        public static final class Builder {
            public Builder() {
            }

            public Factory build() {
                return new Factory();
            }
        }
    }
}
