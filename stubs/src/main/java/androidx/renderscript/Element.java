/*
 * Stand-in for androidx.renderscript (RenderScript support library, shipped only in the Android
 * build-tools as androidx-rs.jar; not served by any Maven registry). Project-owned, pure Java:
 * only the members app.scan.util.YuvBitmapConverter uses; the YUV to RGB intrinsic converts the
 * NV21/YV12 frame itself.
 */
package androidx.renderscript;

public class Element {
    public enum DataType { UNSIGNED_8 }

    public enum DataKind { PIXEL_YUV, PIXEL_RGBA }

    public final DataType type;
    public final DataKind kind;
    /** Bytes per cell: 1 for a YUV pixel (whose planes are sized by the Type), 4 for RGBA. */
    public final int bytes;

    Element(DataType type, DataKind kind, int bytes) {
        this.type = type;
        this.kind = kind;
        this.bytes = bytes;
    }

    /**
     * U8_4 here is a PIXEL_RGBA element, the same as RGBA_8888, unlike RenderScript, where U8_4
     * has DataKind USER.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, DataKind.PIXEL_RGBA, 4);
    }

    public static Element RGBA_8888(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, DataKind.PIXEL_RGBA, 4);
    }

    public static Element createPixel(RenderScript rs, DataType dt, DataKind dk) {
        return new Element(dt, dk, dk == DataKind.PIXEL_RGBA ? 4 : 1);
    }
}
