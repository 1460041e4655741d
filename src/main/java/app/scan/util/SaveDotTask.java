/*
 * Prepares a scan log entry for a scanned dot code on a background thread and hands it to
 * ScanLogWriter on the main looper. doInBackground stops unless a location permission is granted
 * and the activity is online. It makes sure a per-device UUID exists in preferences and builds the
 * parameter map from constructor values and stored user data. The helpers serve a multipart
 * upload: saveImageToCache turns the camera frame into a square JPEG in the cache directory, and
 * writeFormField and writeFilePart write parts into the static multipartOut stream, which must be
 * set to an open request stream before they are called.
 */
package app.scan.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.common.sensor.level.LocationResult;
import app.scanner.response.ApiResponse;
import app.util.CommonUtils;

import com.talbemex.dms.readers.ImageFrame;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

// 스캔 로그 저장 관련 클래스
public class SaveDotTask extends AsyncTask<Void,Void,Void> {

    public Activity activity                   = null;
    public Context context                     = null;
    public String dotId                        = "";
    public String authenticated                = "N";
    public ImageFrame frame                    = null;
    public int rotation                        = 0;
    /**
     * Left empty by the constructor; doInBackground fills it from preferences or with a new UUID.
     */
    public String deviceId                     = "";
    public LocationResult sensorAxis;

    /**
     * These three strings build the multipart delimiters: each part starts with "--", the boundary
     * and CRLF, so the request's Content-Type must name the same boundary.
     */
    public String lineEnd                      = "\r\n";
    public String boundary                     = "*****b*o*u*n*d*a*r*y*****";
    public String twoHyphens                   = "--";

    /**
     * Static, so every task instance writes to whichever stream was assigned last.
     */
    public static DataOutputStream multipartOut;

    /**
     * Reads the whole body, parses it as a JSON object and wraps the map in an ApiResponse. An
     * error status (getInputStream throws for it), a non-JSON body or any other exception yields
     * null.
     */
    public final ApiResponse parseResponse( HttpURLConnection urlConn) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            InputStream is = urlConn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            final StringBuffer buffer = new StringBuffer();
            String line;

            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            br.close();
            JSONObject obj = new JSONObject(buffer.toString());
            if (obj != JSONObject.NULL) {
                map = CommonUtils.toMap(obj);
            }

            return new ApiResponse(map);

        } catch( Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Void doInBackground(Void... data) {
        try {
            // 위치 권한이 없을 경우 스캔 로그 저장 중지
            if (!((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                // Either fine or coarse location permission is enough to continue.
                return null;
            }
            // 온라인 상태에서만 로그 저장
            if (CommonUtil.isActivityOnline(activity) == false) {
                return null;
            // 기기별 식별키 (없을 경우 생성 및 설정에 저장)
            } else {
                // The id is read from preferences; when it is empty, a random UUID is created and
                // stored under the same key, so later tasks on this device reuse it.
                deviceId = CommonUtil.getStringPref(context, "DeviceUniqueId", "");
                if (deviceId.equals("")) {
                    deviceId = UUID.randomUUID().toString();
                    CommonUtil.putStringPref(context, "DeviceUniqueId", deviceId);
                }
            }

            // 파라미터 설정
            HashMap<String, Object> params = new HashMap<>();
            params.put("deviceTy", "Android");              // 기기타입
            params.put("authncYN", authenticated);          // 인증여부
            params.put("dotId", dotId);                     // 닷코드 아이디
            params.put("dotTy", "IMAGE");                   // 닷코드 유형
            params.put("companyNm", "RECIPE");              // 광고주

            // 젠더, 연령
            params.put("gender", CommonUtil.getStringPref(context, "userGender", ""));
            // Age defaults to "0" and gender to an empty string when the user never stored them.
            params.put("age", CommonUtil.getStringPref(context, "userAge", "0"));

            // 버전명
            params.put("appVersion", CommonUtil.getAppVersion(context));

            // Queues ScanLogWriter on the main thread's message queue instead of running it on
            // this worker thread, and doInBackground returns without waiting for it. The task
            // itself is passed along, so the writer can reach its fields and helpers.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    new ScanLogWriter(this, params),0);
        } catch (Exception e) {
            // Any failure in the checks or in building the parameters is only logged, and the task
            // ends with null.
            Log.e("ScanLogWrite", e.toString());
        }

        return null;
    }

    public SaveDotTask(Activity activity, Context context, String dotId, String authenticated,
                       ImageFrame frame, int rotation, LocationResult sensorAxis) {
        this.activity           = activity;
        this.context            = context;
        this.dotId              = dotId;
        this.authenticated      = authenticated;
        this.frame              = frame;
        this.rotation           = rotation;
        this.sensorAxis         = sensorAxis;
    }

    // 이미지 저장 (RGB 24Bit, 가로, 세로 중 짧은 쪽에 맞춰 정방향으로 저장, 최대 1024*1024)
    public final String saveImageToCache() {
        // Returns "<cacheDir>/<dotId>.jpg" and overwrites any earlier file for the same dotId.
        // Only an exception makes the result null; the path is built even when the conversion
        // returned null and no file was written.
        String imageCacheFile = null;
        OutputStream fOut = null;

        try {
            YuvBitmapConverter converter = new YuvBitmapConverter(context);
            // The frame buffer is read as NV21 and rotated by the task's rotation before cropping.
            Bitmap convertedBitmap = converter.yuvFrameToBitmap(frame.getImageBuffer(), frame.getImageDimensions(), ImageFormat.NV21, rotation);

            if (convertedBitmap != null) {
                // size is min px
                int size = Math.min(convertedBitmap.getWidth(), convertedBitmap.getHeight());

                // 회전 일 경우
                int x = 0;
                int y = 0;
                // The crop offset is taken on one axis only, chosen by rotation. For a 1000x800
                // bitmap with rotation 90, size is 800, x is 100, and the square starts at column
                // 100.
                if(rotation == 90 || rotation == 270){
                    x = (convertedBitmap.getWidth() - size) / 2;
                }else{
                    y = (convertedBitmap.getHeight() - size) / 2;
                }
                Bitmap squaredBitmap = Bitmap.createBitmap(convertedBitmap, x,y, size, size);
                File imageFile = new File(context.getCacheDir().getAbsolutePath() + "/" + dotId + ".jpg");
                Bitmap scaledBitmap = squaredBitmap;

                // Because the crop is square, the else branch always runs, and rate comes from
                // integer division of 102400 by the side. For side 2048, rate is 50 and the output
                // is 1024x1024. For side 1500, rate is 68, height is ceil(1500*68/100) = 1020, and
                // the output is 1024x1020.
                if (squaredBitmap.getWidth() > 1024 || squaredBitmap.getHeight() > 1024) {
                    int width = 1024;
                    int height = 1024;
                    float rate = 0.0f;
                    int maxCapacity = 102400;

                    if (squaredBitmap.getWidth() < squaredBitmap.getHeight()) {
                        rate = maxCapacity / squaredBitmap.getHeight();
                        width = (int)Math.ceil((squaredBitmap.getWidth() * rate) / 100.0f);
                    } else {
                        rate = maxCapacity / squaredBitmap.getWidth();
                        height = (int)Math.ceil((squaredBitmap.getHeight() * rate) / 100.0f);
                    }
                    scaledBitmap = Bitmap.createScaledBitmap(squaredBitmap, width, height, true);
                }
                fOut = new FileOutputStream(imageFile);
                // Writes a JPEG at quality 100; the finally block closes the stream whether or not
                // compress succeeds.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            }

            imageCacheFile = context.getCacheDir() + "/" + dotId + ".jpg";
        } catch( Exception e) {
            Log.e("ScanLogWrite", e.toString());
            imageCacheFile  = null;
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch( IOException e) {
                Log.e("ScanLogWrite", e.toString());
            }
        }

        return imageCacheFile;
    }

    /**
     * Writes one text part: boundary line, Content-Disposition header, blank line, value and CRLF.
     * Neither this method nor writeFilePart writes the closing boundary, so the caller must end
     * the body after the last part.
     */
    public final void writeFormField(String fieldName, String fieldValue) {
        try {
            multipartOut.writeBytes(twoHyphens + boundary + lineEnd);
            multipartOut.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
            multipartOut.writeBytes(lineEnd);
            multipartOut.writeBytes(fieldValue);
            multipartOut.writeBytes(lineEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the file in chunks sized by available(), at most 1024 bytes each. The loop stops when
     * read returns 0 or -1, which happens once available() reports nothing left and the chunk size
     * drops to 0.
     */
    public final void writeFilePart(String fieldName, String uploadFileName, String type, FileInputStream fis) {
        try {
            multipartOut.writeBytes(twoHyphens + boundary + lineEnd);
            multipartOut.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\""
                    + uploadFileName + "\"" + lineEnd);
            multipartOut.writeBytes("Content-Type: " + type + lineEnd);
            multipartOut.writeBytes(lineEnd);

            int bytesAvailable = fis.available();

            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);

            byte[] buffer = new byte[bufferSize];
            int bytesRead = fis.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                multipartOut.write(buffer, 0, bufferSize);
                bytesAvailable = fis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);

                bytesRead = fis.read(buffer, 0, bufferSize);
            }
            multipartOut.writeBytes(lineEnd);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
