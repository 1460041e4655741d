/*
 * Stand-in for androidx.renderscript (RenderScript support library, shipped only in the Android
 * build-tools as androidx-rs.jar; not served by any Maven registry). Project-owned, pure Java:
 * only the members app.scan.util.YuvBitmapConverter uses; the YUV to RGB intrinsic converts the
 * NV21/YV12 frame itself.
 */
package androidx.renderscript;

import android.graphics.ImageFormat;

public class Type {
    public final Element element;
    public final int x;
    public final int y;
    public final int yuvFormat;

    Type(Element element, int x, int y, int yuvFormat) {
        this.element = element;
        this.x = x;
        this.y = y;
        this.yuvFormat = yuvFormat;
    }

    /** Size in bytes: a YUV 4:2:0 frame takes x * y * 3 / 2, an RGBA one x * y * 4. */
    public int getByteSize() {
        return yuvFormat != 0 ? x * y * 3 / 2 : x * y * element.bytes;
    }

    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y = 1;
        private int yuvFormat = 0;

        public Builder(RenderScript rs, Element element) {
            this.element = element;
        }

        /**
         * setX and setY accept any value, unlike RenderScript, which throws
         * RSIllegalArgumentException for a dimension below 1.
         */
        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setYuvFormat(int format) {
            if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new RSIllegalArgumentException("Only NV21 and YV12 are supported..");
            }
            this.yuvFormat = format;
            return this;
        }

        public Type create() {
            return new Type(element, x, y, yuvFormat);
        }
    }
}
