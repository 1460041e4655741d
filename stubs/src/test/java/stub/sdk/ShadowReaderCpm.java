package stub.sdk;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the vendor's image watermark library (libImageWatermark.so) behind ReaderCpm. No
 * open decoder of the watermark exists, so this stand-in reads a payload written into the frame in
 * plain form: the ASCII bytes "DMS:" followed by the CPM path, ended by a 0 byte or the end of the
 * frame, at the start of the buffer (the luma plane of NV21, the first pixel bytes of ARGB). It
 * answers with the JSON that ReaderCpm.parseResult reads, and "no read" otherwise. An obscured
 * path (version ending in "R") is the SmartLabel icon's; IconOnly reports only those and WmOnly
 * only the others.
 */
@Implements(value = ReaderCpm.class, isInAndroidSdk = false)
public class ShadowReaderCpm {
    public static final String MARK = "DMS:";

    private int readType;

    @Implementation
    protected long nativeInitialize(int symbologies, int format, int readType, boolean distance) {
        this.readType = readType;
        return 1L;
    }

    @Implementation
    protected void nativeUninitialize(long imageReader) {
    }

    @Implementation
    protected String nativeReadImage(long imageReader, byte[] data, int width, int height, int stride, int format, int frameNumber) {
        long start = System.nanoTime();
        String path = findPath(data);
        boolean icon = path != null && new CpmBase(path).isObscured();
        if (path == null || (readType == 2 && icon) || (readType == 3 && !icon)) {
            return null;
        }
        try {
            return new JSONObject()
                    .put("eCoreReadResult", 1)
                    .put("strPayloadPath", path)
                    .put("eCategory", icon ? "SmartLabel" : "ImageTalbemex")
                    .put("nFrameIndex", frameNumber)
                    .put("meta_fineScale", 1.0)
                    .put("meta_rotationDegrees", 0.0)
                    .put("meta_payloadId", path.hashCode())
                    .put("meta_relativeSignalStrength", 100)
                    .put("meta_messageCorrelation", 100)
                    .put("meta_centerX", (MARK.length() + path.length()) / 2)
                    .put("meta_centerY", 0)
                    .put("meta_coarseScale", 1)
                    .put("meta_fineLocationX", 0)
                    .put("meta_fineLocationY", 0)
                    .put("meta_timeToReadMicroseconds", (int) ((System.nanoTime() - start) / 1000))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String nativeGetVersion() {
        return "stand-in";
    }

    /** The path after "DMS:" at the start of the buffer, or null. */
    static String findPath(byte[] data) {
        if (data == null || data.length <= MARK.length()
                || !new String(data, 0, MARK.length(), StandardCharsets.US_ASCII).equals(MARK)) {
            return null;
        }
        int end = MARK.length();
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return end > MARK.length() ? new String(data, MARK.length(), end - MARK.length(), StandardCharsets.US_ASCII) : null;
    }
}
