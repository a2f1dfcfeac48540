package music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import app.audio.MusicPcmDecoder;

import com.obvenia.obvenia_mobile.DartPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class MusicPcmTest {
    static final String PCM = "obvenia/music_pcm";
    static final String EVENTS = "obvenia/music_pcm/events";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The host's part: Robolectric's extractor serves the PCM of the WAV file at path as its one
     * "audio/raw" track, and a pass-through codec takes 20 ms of it a buffer.
     */
    File wav(String name, int rate, int channels, short[] samples) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        b.asShortBuffer().put(samples);
        File file = tmp.newFile(name);
        Files.write(file.toPath(), b.array());
        DartPlayer.hostWav(file.getPath());
        return file;
    }

    static Map<String, Object> start(Object filePath) {
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", filePath);
        args.put("startPositionMs", 0);
        return args;
    }

    /** The events Dart got so far, once one of the given type has come (at most 5 s). */
    static List<Map<?, ?>> events(DartPlayer dart, String type) {
        List<Map<?, ?>> events = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; dart.waitFor(20)) {
            events.clear();
            for (DartPlayer.Received r : dart.received) {
                if (r.channel.equals(EVENTS)) events.add((Map<?, ?>) r.value);
            }
            if (!events.isEmpty() && type.equals(events.get(events.size() - 1).get("type"))) break;
        }
        return events;
    }

    @Test
    public void startStreamsResampledFramesThenCompletesAndReportsAMissingFile() throws Exception {
        DartPlayer dart = DartPlayer.start();
        dart.listen(EVENTS);
        short[] ramp = new short[2205]; // 50 ms, mono, 44.1 kHz
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) (10 * i);
        File song = wav("song.wav", 44100, 1, ramp);

        assertEquals("BAD_ARG", dart.call(PCM, "start", start(null)).errorCode);
        assertEquals(Boolean.TRUE, dart.call(PCM, "start", start(song.getPath())).value);
        List<Map<?, ?>> events = events(dart, "complete");
        // 2205 frames at 44.1 kHz are 2400 at 48 kHz: two 960-frame events, the rest is short of one.
        assertEquals(3, events.size());
        assertEquals("frame", events.get(1).get("type"));
        ByteBuffer pcm = ByteBuffer.wrap((byte[]) events.get(1).get("pcm")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(3840, pcm.capacity());
        // Output frame 1000 lies at source frame 918.75 (value 9187.5), in both channels.
        assertEquals(9187, pcm.getShort(40 * 4), 1);
        assertEquals(pcm.getShort(40 * 4), pcm.getShort(40 * 4 + 2));
        assertEquals("complete", events.get(2).get("type"));

        dart.received.clear();
        dart.call(PCM, "start", start("/no/such.wav"));
        events = events(dart, "error");
        assertEquals(1, events.size());
        assertEquals("file not readable: /no/such.wav", events.get(0).get("message"));
        dart.destroy();
    }

    @Test
    public void pauseDropsTheRestStopAndCleanupEndWithoutCompletion() throws Exception {
        DartPlayer dart = DartPlayer.start();
        dart.listen(EVENTS);
        String song = wav("long.wav", 48000, 2, new short[48000 * 2 * 4]).getPath(); // 4 s: 200 frames
        MusicPcmPlugin plugin = dart.activity.musicPcmPlugin;

        // Paused, the decoder drains the file without sending it, and so completes early.
        dart.call(PCM, "start", start(song));
        events(dart, "frame");
        dart.call(PCM, "pause", null);
        List<Map<?, ?>> events = events(dart, "complete");
        assertTrue(events.size() < 100);

        // A new start stops the running decoder; "stop" stops the new one; neither completes.
        dart.received.clear();
        dart.call(PCM, "start", start(song));
        Thread first = plugin.decoder.thread;
        dart.call(PCM, "start", start(song));
        Thread second = plugin.decoder.thread;
        events(dart, "frame");
        first.join(2000);
        assertFalse(first.isAlive());
        dart.call(PCM, "stop", null);
        assertNull(plugin.decoder);
        second.join(2000);
        assertFalse(second.isAlive());
        dart.waitFor(50);
        int count = dart.received.size();
        dart.waitFor(100);
        assertEquals(count, dart.received.size());
        for (DartPlayer.Received r : dart.received) assertEquals("frame", ((Map<?, ?>) r.value).get("type"));

        // cleanUpFlutterEngine stops a running decoder as well.
        dart.call(PCM, "start", start(song));
        Thread third = plugin.decoder.thread;
        dart.destroy();
        third.join(2000);
        assertFalse(third.isAlive());
    }

    @Test
    public void startFollowsTheDecodersOutputFormatAndKeepsLargeChunks() throws Exception {
        DartPlayer dart = DartPlayer.start();
        dart.listen(EVENTS);
        // The track says 24 kHz mono; the decoder puts out 48 kHz stereo (as AAC with band
        // replication does), 100 ms a buffer: 19200 bytes, more than the four frames' room.
        short[] pcm = new short[14400 * 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i % 2 == 0 ? i : -i);
        File song = wav("sbr.wav", 24000, 1, pcm);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(19200, 19200, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
            }
        }));

        dart.call(PCM, "start", start(song.getPath()));
        List<Map<?, ?>> events = events(dart, "complete");
        // 300 ms pass through unchanged as 15 frames.
        assertEquals(16, events.size());
        ByteBuffer sent = ByteBuffer.allocate(pcm.length * 2);
        for (Map<?, ?> e : events.subList(0, 15)) sent.put((byte[]) e.get("pcm"));
        assertArrayEquals(bytes(pcm), sent.array());
        dart.destroy();
    }

    /** A device codec in its error state: every dequeueOutputBuffer throws. */
    @Implements(MediaCodec.class)
    public static class ShadowFailedCodec extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            throw new IllegalStateException("codec error");
        }
    }

    @Test
    @Config(shadows = ShadowFailedCodec.class)
    public void startReportsACodecErrorAndStops() throws Exception {
        DartPlayer dart = DartPlayer.start();
        dart.listen(EVENTS);
        String song = wav("song.wav", 48000, 2, new short[9600]).getPath();

        dart.call(PCM, "start", start(song));
        List<Map<?, ?>> events = events(dart, "error");
        assertEquals(1, events.size());
        assertEquals("decoding failed: java.lang.IllegalStateException: codec error", events.get(0).get("message"));
        Thread thread = dart.activity.musicPcmPlugin.decoder.thread;
        thread.join(2000);
        assertFalse(thread.isAlive());
        dart.destroy();
    }

    static MusicPcmDecoder decoder() {
        return new MusicPcmDecoder("song", 0, null, null, null);
    }

    static byte[] bytes(int... samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putShort((short) s);
        return b.array();
    }

    static byte[] bytes(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        return b.array();
    }

    static short[] shorts(byte[] bytes) {
        short[] s = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    @Test
    public void resampleMakesStereoAndInterpolatesAcrossChunks() {
        MusicPcmDecoder d = decoder();
        // Mono goes to both channels, sampled every 0.91875 source frames (44.1 → 48 kHz).
        assertArrayEquals(new short[] {0, 0, 91, 91, 183, 183, 275, 275}, shorts(d.resample(bytes(0, 100, 200, 300), 44100, 1)));
        // The next chunk starts at -0.325: between the last frame before (300) and its first (400).
        assertArrayEquals(new short[] {367, 367, 400, 400}, shorts(d.resample(bytes(400, 400), 44100, 1)));
        // More than two channels keep the first two; 48 kHz passes through and resets the position.
        assertArrayEquals(new short[] {1, 2, 4, 5}, shorts(d.resample(bytes(1, 2, 3, 4, 5, 6), 48000, 3)));
        assertEquals(0.0, d.fractionalPos, 0);
    }

    @Test
    public void resampleCarriesAChunkTooShortForOneFrame() {
        MusicPcmDecoder d = decoder();
        // At 96 kHz one source frame is half an output frame: nothing comes out, the position moves
        // back by the chunk, and its frame is the left neighbour of the next chunk's first output.
        assertEquals(0, d.resample(bytes(10, 20), 96000, 2).length);
        assertEquals(-1.0, d.fractionalPos, 0);
        assertArrayEquals(new short[] {10, 20, 50, 60}, shorts(d.resample(bytes(30, 40, 50, 60, 70, 80), 96000, 2)));
    }
}
