/*
 * Stand-in for androidx.renderscript (RenderScript support library, shipped only in the Android
 * build-tools as androidx-rs.jar; not served by any Maven registry). Project-owned, pure Java:
 * only the members app.scan.util.YuvBitmapConverter uses; the YUV to RGB intrinsic converts the
 * NV21/YV12 frame itself.
 */
package androidx.renderscript;

import android.graphics.ImageFormat;

public class ScriptIntrinsicYuvToRGB {
    private Allocation input;

    /**
     * Both arguments are ignored and nothing is checked. The conversion runs later in forEach, in
     * plain Java on the calling thread, whereas RenderScript runs the intrinsic as a native
     * kernel.
     */
    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /**
     * Converts the input frame into aout (BT.601, the intrinsic's fixed-point formula). NV21 has
     * the chroma interleaved V,U after the Y plane; YV12 has a V plane then a U plane.
     */
    public void forEach(Allocation aout) {
        byte[] in = input.data;
        int w = input.type.x;
        int h = input.type.y;
        int frame = w * h;
        boolean nv21 = input.type.yuvFormat == ImageFormat.NV21;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = (row / 2) * (w / 2) + col / 2;
                int y = (in[row * w + col] & 0xff) - 16;
                int v = (in[nv21 ? frame + 2 * c : frame + c] & 0xff) - 128;
                int u = (in[nv21 ? frame + 2 * c + 1 : frame + frame / 4 + c] & 0xff) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                aout.pixels[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
