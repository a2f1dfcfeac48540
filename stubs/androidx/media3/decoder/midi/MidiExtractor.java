// Stand-in for media3's MIDI extension extractor.
package androidx.media3.decoder.midi;

import extractor.Extractor;

public final class MidiExtractor implements Extractor {
}
