/*
 * Stand-in for androidx.renderscript (RenderScript support library, shipped only in the Android
 * build-tools as androidx-rs.jar; not served by any Maven registry). Project-owned, pure Java:
 * only the members app.scan.util.YuvBitmapConverter uses; the YUV to RGB intrinsic converts the
 * NV21/YV12 frame itself.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    final Type type;
    /** The input bytes (YUV allocations). */
    final byte[] data;
    /** The converted pixels as ARGB colour ints (RGBA allocations). */
    final int[] pixels;

    Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.getByteSize()];
        this.pixels = type.yuvFormat != 0 ? null : new int[type.x * type.y];
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    public void copyFrom(byte[] d) {
        if (d.length < data.length) {
            throw new RSIllegalArgumentException("Array too small for allocation type.");
        }
        System.arraycopy(d, 0, data, 0, data.length);
    }

    /**
     * Only the size is checked here, unlike RenderScript, which also checks the bitmap's config
     * against the allocation's element and throws on a mismatch.
     */
    public void copyTo(Bitmap b) {
        if (b.getWidth() != type.x || b.getHeight() != type.y) {
            throw new RSIllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        b.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }
}
