/*
 * Stand-in for androidx.renderscript (RenderScript support library, shipped only in the Android
 * build-tools as androidx-rs.jar; not served by any Maven registry). Project-owned, pure Java:
 * only the members app.scan.util.YuvBitmapConverter uses; the YUV to RGB intrinsic converts the
 * NV21/YV12 frame itself.
 */
package androidx.renderscript;

/**
 * Extends RuntimeException directly, unlike RenderScript, where it extends RSRuntimeException.
 */
public class RSIllegalArgumentException extends RuntimeException {
    public RSIllegalArgumentException(String message) {
        super(message);
    }
}
