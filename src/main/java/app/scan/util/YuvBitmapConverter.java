package app.scan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSIllegalArgumentException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicYuvToRGB;
import androidx.renderscript.Type;

/**
 * Converts camera YUV frames to ARGB bitmaps through RenderScript. It keeps the input and output
 * allocations until the frame size or format changes.
 */
public class YuvBitmapConverter {
    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvToRgbScript;

    public Allocation inputAllocation;
    public Allocation outputAllocation;
    public Point lastSize;
    public int lastFormat;

    public YuvBitmapConverter(Context context) {
        renderScript = RenderScript.create(context);
        // The U8_4 output matches the RGBA_8888 allocation built below, at four bytes per pixel.
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        lastSize = new Point();
        lastFormat = 0;
    }

    public Bitmap yuvFrameToBitmap(byte[] data, Point resolution, int yuvPixelFormat, int rotationDegree) {
        Bitmap bitmap;

        Log.v("YuvHelper", "YUV: enter");
        try {
            // Allocations are built on the first call, when lastSize is still 0,0, and rebuilt
            // whenever size or format differs from the previous frame.
            if (lastSize.x != resolution.x || lastSize.y != resolution.y || lastFormat != yuvPixelFormat) {
                Log.v("YuvHelper", "YUV: first time in, allocating RS buffers");

                // Create an allocation bound to our data array, using the RS packed YUV format
                Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.createPixel(renderScript, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));

                yuvTypeBuilder.setX(resolution.x);
                yuvTypeBuilder.setY(resolution.y);

                // add the correct valid format.  Only NV21 and YV12 are guaranteed
                if (yuvPixelFormat == ImageFormat.NV21 || yuvPixelFormat == ImageFormat.YV12) {
                    yuvTypeBuilder.setYuvFormat(yuvPixelFormat);
                } else {
                    // Any other format throws here and is caught below, so the method returns
                    // null.
                    throw new RSIllegalArgumentException("Only NV21 and YV12 are supported..");
                }
                // Sized for one frame at this resolution. data must match it: NV21 needs width *
                // height * 3 / 2 bytes, e.g. 3,110,400 at 1920x1080. A mismatch throws and yields
                // null.
                inputAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                // Create the output allocation
                // Explicitly allocate in RGBA order, because this is what Android android.graphics.Bitmap is expecting
                Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
                rgbaTypeBuilder.setX(resolution.x);
                rgbaTypeBuilder.setY(resolution.y);

                outputAllocation = Allocation.createTyped(renderScript, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                // store this so we don't need to recreate all the time
                lastSize = resolution;
                // lastSize holds the caller's Point itself, not a copy, so changing that Point
                // later affects the cache check.
                lastFormat = yuvPixelFormat;
            }

            // Pump in the yuv frame, identify input and kick off conversion.
            inputAllocation.copyFrom(data);
            yuvToRgbScript.setInput(inputAllocation);
            yuvToRgbScript.forEach(outputAllocation);

            // Create a bitmap and copy the converted frame into it.
            Log.v("YuvHelper", "YUV: creating target bitmap");
            bitmap = Bitmap.createBitmap(lastSize.x, lastSize.y, Bitmap.Config.ARGB_8888);
            outputAllocation.copyTo(bitmap);

            // 이미지 회전
            Log.v("YuvHelper", "YUV: creating rotated bitmap");
            
            // For 90 or 270 the width and height swap, e.g. 1920x1080 becomes 1080x1920. A
            // rotation of 0 keeps the unrotated bitmap.
            if(rotationDegree != 0){
                Matrix m = new Matrix();
                m.setRotate(rotationDegree);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, resolution.x, resolution.y, m, true);
            }
        } catch (OutOfMemoryError ignored) {
            // Out-of-memory and every other failure return null instead of propagating, so callers
            // must check.
            Log.e("YuvHelper", "YUV: caught OOM in yuvFrameToBitmap");
            bitmap = null;
        } catch (Exception e) {
            Log.e("YuvHelper", "YUV: " + e.getMessage());
            bitmap = null;
        }

        Log.v("YuvHelper", "YUV: complete");
        return bitmap;
    }
}
