/*
 * Carries one planar YUV image as three plane buffers plus the frame width, height and one row
 * stride per plane. Nothing here reads, writes or validates the buffers. The class only stores
 * them and gives value-style equals, hashCode and toString over all eight fields.
 */
package app.audio;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

/** Planar YUV frame: plane buffers with the frame size and per-plane row strides. */
public final class ImageFrame {
    public final int width;
    public final int height;
    /**
     * The buffers are stored exactly as passed, not copied, so the frame shares them with whoever
     * created it.
     */
    public final ByteBuffer dataY;
    public final ByteBuffer dataU;
    public final ByteBuffer dataV;
    /**
     * Strides are kept apart from width because a plane row can span more bytes than the image is
     * wide; nothing here checks them against buffer sizes.
     */
    public final int strideY;
    public final int strideU;
    public final int strideV;

    public ImageFrame(
            final int width,
            final int height,
            final ByteBuffer dataY,
            final ByteBuffer dataU,
            final ByteBuffer dataV,
            final int strideY,
            final int strideU,
            final int strideV) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
    }

    /**
     * Equal only when size and all three strides match and each pair of plane buffers passes
     * Intrinsics.areEqual.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof ImageFrame)) return false;

        ImageFrame that = (ImageFrame) other;

        if (this.width != that.width) return false;

        if (this.height != that.height) return false;

        // ByteBuffer equality compares the remaining elements. Two distinct buffers with the same
        // bytes between position and limit therefore count as equal, and moving a buffer's
        // position can change the result.
        if (!Intrinsics.areEqual(this.dataY, that.dataY)) return false;

        if (!Intrinsics.areEqual(this.dataU, that.dataU)) return false;

        if (!Intrinsics.areEqual(this.dataV, that.dataV)) return false;

        if (this.strideY != that.strideY) return false;

        if (this.strideU != that.strideU) return false;

        return this.strideV == that.strideV;
    }

    @Override
    public final int hashCode() {
        // Combines the same eight fields as equals with the usual multiply-by-31 scheme.
        // ByteBuffer.hashCode also depends on the remaining content, so a frame used as a map key
        // must keep its buffers' positions and bytes unchanged.
        int result = Integer.hashCode(this.width);

        result = result * 31 + Integer.hashCode(this.height);

        result = result * 31 + this.dataY.hashCode();

        result = result * 31 + this.dataU.hashCode();

        result = result * 31 + this.dataV.hashCode();

        result = result * 31 + Integer.hashCode(this.strideY);

        result = result * 31 + Integer.hashCode(this.strideU);

        result = result * 31 + Integer.hashCode(this.strideV);

        return result;
    }

    @Override
    public final String toString() {
        // Each ByteBuffer prints through its own toString, which shows position, limit and
        // capacity rather than the pixel data.
        return "Entry(w="
                + this.width
                + ", h="
                + this.height
                + ", dataY="
                + this.dataY
                + ", dataU="
                + this.dataU
                + ", dataV="
                + this.dataV
                + ", strideY="
                + this.strideY
                + ", strideU="
                + this.strideU
                + ", strideV="
                + this.strideV
                + ")";
    }
}
