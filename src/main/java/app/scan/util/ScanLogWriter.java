/*
 * Sends one scan log as a multipart POST. run hands the upload to a new thread so the caller
 * returns at once. upload sets the shared output stream, has the task write each field and the
 * optional JPEG, then closes the body and parses the reply.
 */
package app.scan.util;

import android.util.Log;

import com.talbemex.dms.imported.utils.ServerSetting;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.scanner.response.ApiResponse;

/**
 * Posts a scan log that SaveDotTask gathered to the dot service: its fields and, when the scan
 * kept a frame, the frame as JPEG, as one multipart request on a thread of its own.
 */
public class ScanLogWriter implements Runnable {

    public static final String SCAN_LOG_URL = "http://dot-service.example/api//dot/scanLog";

    public final SaveDotTask task;
    public final HashMap<String, Object> params;

    /**
     * The task supplies the boundary, the part writers, the frame and the reply parsing, while
     * params become the form fields.
     */
    public ScanLogWriter(SaveDotTask task, HashMap<String, Object> params) {
        this.task = task;
        this.params = params;
    }

    @Override
    public void run() {
        // The ApiResponse from upload is dropped on this path, and only the log line shows a
        // failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }).start();
    }

    public final ApiResponse upload() {
        try {
            HttpURLConnection urlConn = (HttpURLConnection) new URL(ServerSetting.resolve(SCAN_LOG_URL)).openConnection();
            urlConn.setConnectTimeout(15000);
            urlConn.setRequestMethod("POST");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + task.boundary);

            // The stream is set before any of the task's part writers run, and the closing
            // boundary below uses the same field.
            SaveDotTask.multipartOut = new DataOutputStream(urlConn.getOutputStream());
            // HashMap gives no set order, so the form fields may go out in any order.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                task.writeFormField(entry.getKey(), String.valueOf(entry.getValue()));
            }
            // The image part is added only when the scan kept a frame and saving it produced a
            // file that exists. The part is named "image" and its file name is dotId plus ".jpg".
            String imageFile = task.frame != null ? task.saveImageToCache() : null;
            if (imageFile != null && new File(imageFile).exists()) {
                FileInputStream fis = new FileInputStream(imageFile);
                task.writeFilePart("image", task.dotId + ".jpg", "image/jpeg", fis);
                fis.close();
            }
            // Two hyphens after the boundary mark the end of the multipart body.
            SaveDotTask.multipartOut.writeBytes(task.twoHyphens + task.boundary + task.twoHyphens + task.lineEnd);
            SaveDotTask.multipartOut.flush();
            SaveDotTask.multipartOut.close();

            ApiResponse response = task.parseResponse(urlConn);
            urlConn.disconnect();
            return response;
        } catch (Exception e) {
            Log.e("ScanLogWrite", e.toString());
            return null;
        }
    }
}
