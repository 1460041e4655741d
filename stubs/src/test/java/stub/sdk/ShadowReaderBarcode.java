package stub.sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.readers.BaseReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the vendor's barcode library (libImageBarcode.so) behind ReaderBarcode: it hands
 * the read region of the frame (NV21 luma, or ARGB_8888 pixels turned into luma) to zxing, limited
 * to the formats of the symbology mask, and answers in the JSON NativeQRBarData parses ("code" as
 * hex UTF-8, "type" the SDK's ID_IMAGE_* bit, the bounding box of zxing's points as 4 locations
 * relative to the region). With requireConsecutiveFrames, a code is reported only when the
 * previous call gave the same code; every invertedInterval-th frame is also tried inverted.
 */
@Implements(value = ReaderBarcode.class, isInAndroidSdk = false)
public class ShadowReaderBarcode {
    private int mask;
    private int invertedInterval;
    private boolean requireConsecutive;
    private String lastCode;

    @Implementation
    protected long nativeInitialize(int barcodeEnables) {
        mask = barcodeEnables;
        return 1L;
    }

    @Implementation
    protected void nativeUninitialize(long instance) {
    }

    @Implementation
    protected void nativeSetOptions(long instance, int invertedInterval, boolean requireConsecutiveFrames) {
        this.invertedInterval = invertedInterval;
        this.requireConsecutive = requireConsecutiveFrames;
    }

    @Implementation
    protected String nativeGetVersion() {
        return "zxing stand-in";
    }

    @Implementation
    protected String nativeReadImage(long instance, byte[] img, int w, int h, int rowStride, int readOffsetX,
                                     int readOffsetY, int readWidth, int readHeight, int pixelFormat, int frameNumber) {
        long start = System.currentTimeMillis();
        byte[] luma = img;
        int dataWidth = rowStride;
        if (pixelFormat == 4) { // ARGB8888 as Bitmap.copyPixelsToBuffer lays it out: R,G,B,A bytes
            luma = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = y * rowStride + x * 4;
                    luma[y * w + x] = (byte) (((img[p] & 0xff) + 2 * (img[p + 1] & 0xff) + (img[p + 2] & 0xff)) / 4);
                }
            }
            dataWidth = w;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats());
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14.withinMask(mask)
                && !BaseReader.ImageSymbology.Image_1D_ITF_Variable.withinMask(mask)) {
            hints.put(DecodeHintType.ALLOWED_LENGTHS, new int[]{14});
        }
        if (invertedInterval > 0 && frameNumber % invertedInterval == 0) {
            hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        }
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma, dataWidth, h,
                    readOffsetX, readOffsetY, readWidth, readHeight, false);
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException | IllegalArgumentException e) {
            // no barcode in the region
        }
        String code = result == null ? null : result.getText();
        boolean report = code != null && (!requireConsecutive || code.equals(lastCode));
        lastCode = code;
        try {
            JSONArray locations = new JSONArray();
            JSONArray barcodes = new JSONArray();
            if (report) {
                barcodes.put(new JSONObject()
                        .put("code", hex(code))
                        .put("decoder", "zxing " + result.getBarcodeFormat())
                        .put("type", typeOf(result)));
                locations.put(new JSONObject().put("points", corners(result.getResultPoints())));
            }
            JSONArray perf = new JSONArray().put(new JSONObject()
                    .put("operation", 0)
                    .put("time", (int) (System.currentTimeMillis() - start))
                    .put("success", report ? 1 : 0));
            return new JSONObject().put("locations", locations).put("barcodes", barcodes)
                    .put("perfdata", perf).put("frame", frameNumber).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** zxing's format for each barcode bit of the SDK's mask (ITF for both ITF bits) */
    private static final Object[][] FORMATS = {
            {BaseReader.ID_IMAGE_1D_UPCA, BarcodeFormat.UPC_A}, {BaseReader.ID_IMAGE_1D_UPCE, BarcodeFormat.UPC_E},
            {BaseReader.ID_IMAGE_1D_EAN13, BarcodeFormat.EAN_13}, {BaseReader.ID_IMAGE_1D_EAN8, BarcodeFormat.EAN_8},
            {BaseReader.ID_IMAGE_1D_CODE39, BarcodeFormat.CODE_39}, {BaseReader.ID_IMAGE_1D_CODE128, BarcodeFormat.CODE_128},
            {BaseReader.ID_IMAGE_1D_DATABAR, BarcodeFormat.RSS_14}, {BaseReader.ID_IMAGE_1D_DATABAR_EXPANDED, BarcodeFormat.RSS_EXPANDED},
            {BaseReader.ID_IMAGE_QRCODE, BarcodeFormat.QR_CODE}, {BaseReader.ID_IMAGE_1D_ITF_GTIN_14, BarcodeFormat.ITF},
            {BaseReader.ID_IMAGE_1D_ITF_VARIABLE, BarcodeFormat.ITF}};

    private List<BarcodeFormat> formats() {
        List<BarcodeFormat> list = new ArrayList<>();
        for (Object[] row : FORMATS) {
            if ((mask & (Integer) row[0]) != 0) list.add((BarcodeFormat) row[1]);
        }
        return list;
    }

    private static int typeOf(Result result) {
        if (result.getBarcodeFormat() == BarcodeFormat.ITF) {
            return result.getText().length() == 14 ? BaseReader.ID_IMAGE_1D_ITF_GTIN_14 : BaseReader.ID_IMAGE_1D_ITF_VARIABLE;
        }
        for (Object[] row : FORMATS) {
            if (row[1] == result.getBarcodeFormat()) return (Integer) row[0];
        }
        return BaseReader.ID_UNDEFINED;
    }

    private static JSONArray corners(ResultPoint[] points) throws JSONException {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ResultPoint p : points) {
            if (p == null) continue;
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
        }
        int[][] box = {{(int) minX, (int) minY}, {(int) maxX, (int) minY}, {(int) maxX, (int) maxY}, {(int) minX, (int) maxY}};
        JSONArray array = new JSONArray();
        for (int[] p : box) {
            array.put(new JSONArray().put(p[0]).put(p[1]));
        }
        return array;
    }

    private static String hex(String text) {
        StringBuilder builder = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
