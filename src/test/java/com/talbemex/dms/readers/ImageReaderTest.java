/*
 * Checks ImageReader's synchronous barcode reading on images drawn with ZXing. Codes are encoded
 * by MultiFormatWriter and copied pixel by pixel into an ARGB bitmap or into the luma plane of an
 * NV21 frame. The image then goes to processBitmap or processImageFrame, both of which return the
 * reads directly. Options are built from key/value pairs, and failures are checked through expect,
 * which compares a ReaderException's message with a string resource. A Robolectric shadow makes
 * ReaderBarcode's native initialization throw UnsatisfiedLinkError to cover the missing-module
 * error.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.ImageReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {
    /**
     * The symbology bit flags are OR'd together to enable both QR code and EAN-13.
     */
    static final int BARCODES = BaseReader.ID_IMAGE_QRCODE | BaseReader.ID_IMAGE_1D_EAN13;

    @Before
    public void startProvider() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * Arguments must come in key, value pairs; each pair is set on a new ReaderOptions.
     */
    static ReaderOptions options(String... pairs) {
        ReaderOptions options = new ReaderOptions();
        for (int i = 0; i < pairs.length; i += 2) {
            options.setValue(pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /** barcode reading without Image Talbemex, from bitmaps, single frame */
    static ReaderOptions barcodeOptions() {
        return options("OptionEntry4", "1", "OptionEntry3", "1", "OptionEntry1", "0");
    }

    static BitMatrix draw(String text, BarcodeFormat format, int w, int h) throws Exception {
        // Returns a w by h matrix in which true marks a dark module.
        return new MultiFormatWriter().encode(text, format, w, h);
    }

    @Test
    public void readsQrCodeFromBitmap() throws Exception {
        // A 200x200 QR code is copied into an ARGB_8888 bitmap, black for set modules and white
        // otherwise, to match the reader's ARGB8888 capture format.
        BitMatrix m = draw("https://example.com/dms", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ImageReader reader = new ImageReader(BARCODES, barcodeOptions(), CaptureFormat.ARGB8888);

        List<ReadResult> results = reader.processBitmap(bitmap);

        Payload payload = results.get(0).getDecodedPayload();
        assertEquals("QR Code", payload.getSymbology().getName());
        assertEquals("https://example.com/dms", payload.getRepresentation(Payload.BasicRepresentation.QRCode));
        // After a decode, the reader's metadata holds the decoded payload string under
        // Decode_Barcode.
        assertEquals(payload.getPayloadString(), reader.getMetadata().getValue("Decode_Barcode"));
        reader.release();
    }

    @Test
    public void readsEan13FromFrameInsideRegionOnly() throws Exception {
        // the EAN-13 fills the right half of a 400x100 NV21 frame
        BitMatrix m = draw("5901234123457", BarcodeFormat.EAN_13, 200, 100);
        int w = 400, h = 100;
        // NV21 is a w*h luma plane followed by w*h/2 bytes of interleaved chroma: 400*100 = 40000
        // plus 20000 gives 60000 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma starts white at 0xff and chroma is set to the neutral 128, so the frame is plain
        // grey-scale.
        Arrays.fill(nv21, (byte) 0xff);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < 200; x++) {
                // The code's pixels go into columns 200 to 399 of each row, the right half of the
                // frame.
                nv21[y * w + 200 + x] = m.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        ImageReader reader = new ImageReader(BARCODES, barcodeOptions(), CaptureFormat.YUV420);
        reader.setPerformanceStrategy(BaseReader.PerformanceStrategy.File);

        // Regions are fractions of width and height. The left half holds no code, so the frame
        // reads nothing and returns null.
        reader.setImageDetectionRegion(new RectF(0f, 0f, 0.5f, 1f));
        assertNull(reader.processImageFrame(nv21, w, h));

        // The right half contains the whole code, so the same frame now gives an EAN-13 read.
        reader.setImageDetectionRegion(new RectF(0.5f, 0f, 1f, 1f));
        Payload payload = reader.processImageFrame(nv21, w, h).get(0).getDecodedPayload();
        assertEquals("EAN 13", payload.getSymbology().getName());
        assertEquals("5901234123457", payload.getRepresentation(Payload.BasicRepresentation.EAN_13));
        // The GTIN-14 pads the 13-digit EAN with one leading zero.
        assertEquals("05901234123457", payload.getRepresentation(Payload.BasicRepresentation.GTIN_14));
        reader.release();
    }

    @Test
    public void rejectsBitmapsItCannotRead() throws Exception {
        // Three refusals are checked. An RGB_565 bitmap is unsupported by an ARGB8888 reader, an
        // ARGB bitmap is the wrong format for a YUV420 reader, and a reader built with only
        // OptionEntry4 refuses bitmaps as an unsupported read type.
        Bitmap rgb565 = Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565);
        Bitmap argb = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        ImageReader argbReader = new ImageReader(BARCODES, barcodeOptions(), CaptureFormat.ARGB8888);
        ImageReader yuvReader = new ImageReader(BARCODES, barcodeOptions(), CaptureFormat.YUV420);
        ImageReader noBitmapBarcodes = new ImageReader(BARCODES, options("OptionEntry4", "1"), CaptureFormat.ARGB8888);
        expect(R.string.error_dms_reader_image_unsupported_bitmap_format, () -> argbReader.processBitmap(rgb565));
        expect(R.string.error_dms_reader_image_wrong_bitmap_format, () -> yuvReader.processBitmap(argb));
        expect(R.string.error_dms_reader_image_unsupported_read_type, () -> noBitmapBarcodes.processBitmap(argb));
        argbReader.release();
        yuvReader.release();
        noBitmapBarcodes.release();
    }

    /** The barcode library is present but lacks its entry points. */
    @Implements(value = ReaderBarcode.class, isInAndroidSdk = false)
    public static class BrokenBarcodeLibrary {
        @Implementation
        protected long nativeInitialize(int barcodeEnables) {
            // Throws the error the JVM raises for an unlinked native method, so the constructor's
            // handling of it can be checked.
            throw new UnsatisfiedLinkError("nativeInitialize");
        }
    }

    @Test
    @Config(shadows = BrokenBarcodeLibrary.class)
    public void missingBarcodeModuleIsReaderException() {
        // The constructor itself must turn the link error into a ReaderException carrying the
        // missing-module message.
        expect(R.string.error_dms_reader_missing_module_barcode,
                () -> new ImageReader(BARCODES, barcodeOptions(), CaptureFormat.ARGB8888));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so constructor calls and
     * processBitmap calls fit in a lambda.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws a ReaderException whose message is exactly the resource
     * text. Any other exception is rethrown as an AssertionError carrying it as the cause.
     */
    static void expect(int message, Call call) {
        try {
            call.run();
            // fail throws AssertionError, which is an Error and not an Exception, so neither catch
            // below swallows it.
            fail();
        } catch (ReaderException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(message), e.getMessage());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
