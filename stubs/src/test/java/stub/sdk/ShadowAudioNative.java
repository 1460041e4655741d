package stub.sdk;

import com.talbemex.dms.internal.readers.audioreader.AudioNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stands in for the vendor's audio watermark library (libAudioWatermark.so) behind AudioNative. No
 * open decoder of the audio watermark exists, so this stand-in finds a payload written into the
 * samples in plain form: the ASCII bytes "DMS:" followed by the CPM path, ended by a 0 byte or the
 * end of the buffer, at the start of a 4096-byte detector buffer. Like the library, it reports a
 * detection through the up-call parseResultString with a JSON array of {"detect", "cpm_path"},
 * and nothing for other audio or while idle.
 */
@Implements(value = AudioNative.class, isInAndroidSdk = false)
public class ShadowAudioNative {
    @RealObject
    private AudioNative realObject;
    private boolean idle;

    @Implementation
    protected long nativeInitialize() {
        return 1L;
    }

    @Implementation
    protected void nativeReset(long handle) {
    }

    @Implementation
    protected void nativeSetIdle(long handle, int disable) {
        idle = disable != 0;
    }

    @Implementation
    protected void nativeDeinitialize(long handle) {
    }

    @Implementation
    protected void nativeReceiveData(long handle, ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.duplicate().get(bytes);
        String path = ShadowReaderCpm.findPath(bytes);
        if (idle || path == null) {
            return;
        }
        try {
            String json = new JSONArray().put(new JSONObject().put("detect", 1).put("cpm_path", path)).toString();
            ReflectionHelpers.callInstanceMethod(realObject, "parseResultString",
                    ReflectionHelpers.ClassParameter.from(String.class, json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
