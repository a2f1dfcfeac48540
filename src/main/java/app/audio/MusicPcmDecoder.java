/*
 * Runs a MediaExtractor and MediaCodec loop over one file and converts each decoded chunk to
 * interleaved stereo at 48 kHz. Converted audio collects in pcmBuffer, and sleeps pace the frames
 * sent to pcmSink at one per 20 ms from the first send. Across calls, resample keeps its
 * interpolation position and the previous chunk's last frame in fractionalPos, lastLeft, lastRight
 * and hasLast, so consecutive chunks join without a seam. The decode loop runs only while running
 * is true, so it must be set before decodeAudio is called. Failures go to errorSink as strings,
 * and completionListener fires after a full end of stream once the codec and extractor are
 * released.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import kotlinx.coroutines.Job;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Decodes the first audio track of a file to 48 kHz stereo 16-bit little-endian PCM and hands it
 * to the sink in 3840-byte (20 ms) frames, paced in real time.
 */
public final class MusicPcmDecoder {
    public final String filePath;
    public final long seekMillis;
    public final EventForwarder pcmSink;
    public final Function0 completionListener;
    public final EventForwarder errorSink;

    /**
     * Read on every pass of the decode loop; volatile, so a write from another thread is seen
     * there.
     */
    public volatile boolean running;
    /**
     * When true, output buffers are still dequeued and released but their audio is discarded. The
     * codec keeps draining until end of stream or until running is cleared.
     */
    public volatile boolean aborted;
    public Job job;
    /** The thread running decodeAudio, interrupted by stop and cleanup. */
    public Thread thread;

    /**
     * Room for four frames, 15360 bytes, grown by appendPcm for a larger chunk. One frame is 3840 =
     * 960 samples (20 ms at 48 kHz) × 2 channels × 2 bytes.
     */
    public byte[] pcmBuffer = new byte[3840 * 4];
    /**
     * Number of valid bytes at the front of pcmBuffer. The send loop leaves it under 3840 unless
     * an interrupt broke that loop early.
     */
    public int bufferedBytes;

    /**
     * Gives where the next output sample falls, in source frames relative to the next chunk's
     * first frame. After a producing call it lies in (-ratio, 0], and a negative value means a
     * point between the previous chunk's last frame and the next chunk's first.
     */
    public double fractionalPos;
    /**
     * Last stereo frame of the previous chunk, used as the left neighbour when an output position
     * falls before index 0. hasLast tells whether such a frame has been stored yet.
     */
    public short lastLeft;
    public short lastRight;
    public boolean hasLast;

    public MusicPcmDecoder(
            final String filePath,
            final long seekMillis,
            final EventForwarder pcmSink,
            final Function0 completionListener,
            final EventForwarder errorSink) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");

        this.filePath = filePath;
        this.seekMillis = seekMillis;
        this.pcmSink = pcmSink;
        this.completionListener = completionListener;
        this.errorSink = errorSink;
    }

    /**
     * Copies the whole chunk. The send loop drains to under 3840 bytes after each append, so the
     * buffer grows only for a resampled chunk larger than 15360 - 3839 = 11521 bytes.
     */
    public final void appendPcm(byte[] bytes) {
        int length = bytes.length;
        byte[] pcm = this.pcmBuffer;
        int available = pcm.length - this.bufferedBytes;
        int toCopy = Math.min(length, available);
        // A chunk that does not fit grows the array to exactly bufferedBytes plus the chunk
        // length, leaving no slack. The next oversized chunk grows it again.
        if(toCopy < bytes.length) {
            int incoming = bytes.length;
            int space = pcm.length - this.bufferedBytes;
            Log.w("MusicPcmDecoder", "pcm buffer grows: " + incoming + " > " + space);
            this.pcmBuffer = Arrays.copyOf(pcm, this.bufferedBytes + incoming);
            toCopy = incoming;
        }

        System.arraycopy(bytes, 0, this.pcmBuffer, this.bufferedBytes, toCopy);
        this.bufferedBytes += toCopy;
    }

    // region ─── Resampling ───────────────────────────────────────────────────

    public final byte[] resample(byte[] rawBytes, int srcSampleRate, int srcChannels) {
        // Reads the chunk as little-endian 16-bit samples, normalises it to stereo and linearly
        // interpolates it to 48000 Hz. The halving drops a trailing odd byte.
        int srcShorts = rawBytes.length / 2;
        short[] src = new short[srcShorts];
        ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(src);
        short[] stereo;
        int srcFrames;
        short v;
        // Mono is copied into both channels and stereo passes through unchanged. Wider layouts
        // keep only the first two samples of each frame, e.g. 6 channels and 12 shorts give frames
        // src[0],src[1] and src[6],src[7].
        if(srcChannels != 1) {
            if(srcChannels != 2) {
                srcFrames = srcShorts / srcChannels;
                stereo = new short[srcFrames * 2];

                for(int m = 0; m < srcFrames; ++m) {
                    stereo[2 * m] = src[m * srcChannels];
                    stereo[2 * m + 1] = src[m * srcChannels + 1];
                }

                src = stereo;
            }
        } else {
            stereo = new short[srcShorts * 2];

            for(srcFrames = 0; srcFrames < srcShorts; ++srcFrames) {
                v = src[srcFrames];
                stereo[2 * srcFrames] = v;
                stereo[2 * srcFrames + 1] = v;
            }

            src = stereo;
        }

        int outFrames;
        // At 48 kHz no interpolation is needed. The last pair is still recorded and fractionalPos
        // reset, so a later switch to another rate starts from this chunk's end.
        if(srcSampleRate == 48000) {
            if(src.length != 0) {
                this.lastLeft = src[src.length - 2];
                this.lastRight = src[src.length - 1];
                this.hasLast = true;
            }

            this.fractionalPos = 0.0;
            return toLittleEndianBytes(src);
        } else {
            stereo = src;
            srcFrames = src.length / 2;
            if(srcFrames == 0) {
                return new byte[0];
            } else {
                // ratio is source frames per output frame, e.g. 44100 gives 0.91875. outFrames
                // counts the outputs whose position stays inside this chunk, e.g. 1024 frames from
                // position 0 give (int)(1024 / 0.91875) = 1114.
                double ratio = (double)srcSampleRate / 48000;
                outFrames = (int)(((double)srcFrames - this.fractionalPos) / ratio);
                // Too few frames for any output. The position moves back by the chunk length so it
                // stays relative to the next chunk, and this chunk's last frame becomes the left
                // neighbour.
                if(outFrames <= 0) {
                    int lastIdx = (srcFrames - 1) * 2;
                    this.lastLeft = src[lastIdx];
                    this.lastRight = src[lastIdx + 1];
                    this.hasLast = true;
                    this.fractionalPos -= srcFrames;
                    return new byte[0];
                } else {
                    short[] output = new short[outFrames * 2];
                    int outIdx = 0;

                    for(int i = 0; i < outFrames; ++i) {
                        double srcPos = (double)i * ratio + this.fractionalPos;
                        int idx0 = (int)Math.floor(srcPos);
                        double frac = srcPos - idx0;
                        int l0;
                        int r0;
                        // A negative index with a stored frame uses the previous chunk's last
                        // frame as the left neighbour. Without one, frame 0 of this chunk stands
                        // in.
                        if(idx0 >= 0 || !this.hasLast) {
                            if(idx0 >= 0) {
                                l0 = idx0;
                            } else {
                                l0 = 0;
                            }

                            int base = l0 * 2;
                            l0 = stereo[base];
                            r0 = stereo[base + 1];
                        } else {
                            l0 = this.lastLeft;
                            r0 = this.lastRight;
                        }

                        // The right neighbour is clamped to the last frame, so positions near the
                        // end never read past the chunk.
                        int idx1 = idx0 + 1;
                        if(idx1 > srcFrames - 1) {
                            idx1 = srcFrames - 1;
                        }

                        int nextBase = idx1 * 2;
                        int l1 = stereo[nextBase];
                        int r1 = stereo[nextBase + 1];
                        int rightIdx = outIdx + 1;
                        // The value is l0 + (l1 - l0) × frac truncated toward zero, e.g. l0 100,
                        // l1 200 and frac 0.25 give 125.
                        output[outIdx] = (short)(l0 + (int)((double)(l1 - l0) * frac));
                        outIdx = rightIdx + 1;
                        output[rightIdx] = (short)(r0 + (int)((double)(r1 - r0) * frac));
                    }

                    // Carries the position into the next chunk, e.g. 1114 × 0.91875 - 1024 =
                    // -0.5125. The next chunk's first output then lies 0.4875 of the way from this
                    // chunk's last frame to the next chunk's first.
                    this.fractionalPos = outFrames * ratio + this.fractionalPos - srcFrames;
                    int lastIdx = (srcFrames - 1) * 2;
                    this.lastLeft = stereo[lastIdx];
                    this.lastRight = stereo[lastIdx + 1];
                    this.hasLast = true;
                    return toLittleEndianBytes(output);
                }
            }
        }
    }

    /**
     * Writes each short as two bytes, low byte first, into an array twice the input length.
     */
    public static byte[] toLittleEndianBytes(short[] src) {
        byte[] bytes = new byte[src.length * 2];
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int count = src.length;

        for(int idx = 0; idx < count; ++idx) {
            short sh = src[idx];
            bb.putShort(sh);
        }

        return bytes;
    }

    // endregion

    // region ─── Decode + throttle ───────────────────────────────────────────

    public final void decodeAudio() {
        // Blocks until end of stream, a codec error, an interrupt during pacing or running going
        // false.
        try {
            File file = new File(this.filePath);
            // A missing or unreadable file is reported before any extractor is created, so nothing
            // needs releasing.
            if(file.exists() && file.canRead()) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(this.filePath);
                int trackCount = extractor.getTrackCount();
                int trackIdx = 0;

                int audioTrackIndex;
                MediaFormat fmt;
                // Scans tracks in order and stops at the first whose mime starts with audio/. With
                // none, audioTrackIndex stays -1 and fmt stays null.
                while(true) {
                    if(trackIdx >= trackCount) {
                        audioTrackIndex = -1;
                        fmt = null;
                        break;
                    }

                    fmt = extractor.getTrackFormat(trackIdx);
                    Intrinsics.checkNotNullExpressionValue(fmt, "getTrackFormat(...)");
                    String mime = fmt.getString("mime");
                    if(mime != null && StringsKt.startsWith(mime, "audio/", false)) {
                        audioTrackIndex = trackIdx;
                        break;
                    }

                    ++trackIdx;
                }

                if(audioTrackIndex >= 0 && fmt != null) {
                    extractor.selectTrack(audioTrackIndex);
                    long seek = this.seekMillis;
                    if(seek > 0L) {
                        // Only a positive seek applies. Milliseconds become microseconds, e.g.
                        // 1500 → 1,500,000. SEEK_TO_CLOSEST_SYNC starts decoding at a sync sample
                        // near the target.
                        extractor.seekTo(seek * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    }

                    String codecMime = fmt.getString("mime");
                    Intrinsics.checkNotNull(codecMime);
                    // These track values are only a starting point; they are replaced when the
                    // codec reports its own output format.
                    int srcSampleRate = fmt.getInteger("sample-rate");
                    int srcChannels = fmt.getInteger("channel-count");
                    Log.i("MusicPcmDecoder", "decoding mime=" + codecMime + " srcHz=" + srcSampleRate + " srcCh=" + srcChannels);
                    MediaCodec codec = MediaCodec.createDecoderByType(codecMime);
                    Intrinsics.checkNotNullExpressionValue(codec, "createDecoderByType(...)");
                    // The decoder is configured with no surface and no crypto, so decoded audio is
                    // read from output byte buffers.
                    codec.configure(fmt, null, null, 0);
                    codec.start();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    boolean inputDone = false;
                    boolean outputDone = false;
                    // Stays 0 until the first frame is sent, so codec start-up time does not count
                    // against frame deadlines. inFlight counts frames sent since then.
                    long startNs = 0L;
                    long inFlight = 0L;

                    try {
                        // Each pass feeds at most one input buffer and takes at most one output
                        // buffer, each wait lasting up to 10000 µs (10 ms).
                        while(this.running && !outputDone) {
                            if(!inputDone) {
                                int idx = -1;
                                try {
                                    // An IllegalStateException leaves idx at -1, so this pass
                                    // skips input and the output dequeue below decides whether to
                                    // stop.
                                    idx = codec.dequeueInputBuffer(10000L);
                                } catch (IllegalStateException ignored) {
                                }
                                if(idx >= 0) {
                                    ByteBuffer buf = codec.getInputBuffer(idx);
                                    if(buf != null) {
                                        int bytes = extractor.readSampleData(buf, 0);
                                        if(bytes < 0) {
                                            // An empty buffer flagged BUFFER_FLAG_END_OF_STREAM
                                            // ends the input; the codec marks its last output
                                            // with the same flag.
                                            codec.queueInputBuffer(idx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                            inputDone = true;
                                        } else {
                                            // The timestamp comes from the extractor, and advance
                                            // moves on only after this sample is queued.
                                            codec.queueInputBuffer(idx, 0, bytes, extractor.getSampleTime(), 0);
                                            extractor.advance();
                                        }
                                    }
                                }
                            }

                            int outIdx;
                            try {
                                outIdx = codec.dequeueOutputBuffer(info, 10000L);
                            } catch (IllegalStateException failed) {
                                // The codec is in its error state: report it and stop.
                                this.errorSink.invoke("decoding failed: " + failed);
                                break;
                            }

                            // The decoder's output may differ from the track, e.g. AAC with band
                            // replication doubles the rate; resampling follows the output.
                            if(outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                MediaFormat outFmt = codec.getOutputFormat();
                                srcSampleRate = outFmt.getInteger("sample-rate");
                                srcChannels = outFmt.getInteger("channel-count");
                            }

                            // Other negative results, such as try-again, fall through to the next
                            // pass.
                            if(outIdx >= 0) {
                                ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                                // Empty or aborted output is released without copying, and the
                                // end-of-stream flag is still checked below.
                                if(outBuf != null && info.size > 0 && !this.aborted) {
                                    byte[] rawBytes = new byte[info.size];
                                    // The valid bytes span offset to offset + size; setting
                                    // position and limit confines the get to them.
                                    outBuf.position(info.offset);
                                    outBuf.limit(info.offset + info.size);
                                    outBuf.get(rawBytes);
                                    byte[] resampled = this.resample(rawBytes, srcSampleRate, srcChannels);
                                    this.appendPcm(resampled);

                                    while(this.bufferedBytes >= 3840) {
                                        if(startNs == 0L) {
                                            startNs = System.nanoTime();
                                        }

                                        byte[] frame = new byte[3840];
                                        System.arraycopy(this.pcmBuffer, 0, frame, 0, 3840);
                                        // The remaining bytes shift to index 0, so the next frame
                                        // always starts at the front.
                                        System.arraycopy(this.pcmBuffer, 3840, this.pcmBuffer, 0, this.bufferedBytes - 3840);
                                        this.bufferedBytes -= 3840;
                                        this.pcmSink.invoke(frame);
                                        ++inFlight;

                                        // Each frame is 20 ms; sleep until its scheduled send time.
                                        long deadline = startNs + inFlight * 20000000L;
                                        long waitNs = deadline - System.nanoTime();
                                        if(waitNs > 0L) {
                                            try {
                                                // The sleep splits into milliseconds and leftover
                                                // nanoseconds, e.g. 12,345,678 ns becomes 12 ms and
                                                // 345,678 ns.
                                                Thread.sleep(waitNs / 1000000L, (int)(waitNs % 1000000L));
                                            } catch (InterruptedException interrupted) {
                                                // Clearing running makes the outer loop exit after
                                                // this output buffer is released.
                                                this.running = false;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Render is false because no surface is attached; the buffer
                                // returns to the codec in every path.
                                codec.releaseOutputBuffer(outIdx, false);
                                if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    outputDone = true;
                                }
                            }
                        }
                    } finally {
                        // Codec and extractor are released however the loop ends. Each release
                        // swallows its own failure so the later ones still run.
                        try {
                            codec.stop();
                        } catch (Throwable ignored) {
                        }

                        try {
                            codec.release();
                        } catch (Throwable ignored) {
                        }

                        try {
                            extractor.release();
                        } catch (Throwable ignored) {
                        }

                        // Completion fires only after the end-of-stream output; a stop, an
                        // interrupt or a codec error skips it.
                        if(outputDone) {
                            this.completionListener.invoke();
                        }
                    }

                    return;
                }

                // This path never reaches the codec's finally block, so the extractor is released
                // here.
                extractor.release();
                this.errorSink.invoke("no audio track found");
                return;
            }

            this.errorSink.invoke("file not readable: " + this.filePath);
        } catch (Throwable thrown) {
            // Any throwable, such as an IOException from setDataSource, leaves unchanged and does
            // not reach errorSink.
            throw rethrow(thrown);
        }

    }

    // endregion

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
