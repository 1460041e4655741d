/*
 * Sends one HTTP POST on its own thread and keeps the response body for later parsing. Callers set
 * the target and parameters through a constructor, start the thread, and then read responseBuilder
 * or call parseJsonResponse once run has finished. run writes the form-encoded body produced by
 * encodeParams and fills the builder only on a 200 reply. Nothing is synchronized, so the builder
 * must be read after the thread ends, for example after join.
 */
package app.scan.util;

import android.util.Log;

import app.util.CommonUtils;

import com.talbemex.dms.imported.utils.ServerSetting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Request 쓰레드.
 */
public class RequestThread extends Thread {

    /**
     * Holds the body with its line breaks removed, since each readLine result is appended with no
     * separator; it stays empty if the request fails or answers with anything but 200.
     */
    public StringBuilder responseBuilder   = new StringBuilder();
    public String url                      = null;
    public HashMap<String, Object> params  = null;
    public HashMap<String, String> headers = null;

    /**
     * Returns null when the body is empty or is not a JSON object, because the JSONObject
     * constructor throws JSONException; otherwise returns the converted map.
     */
    public HashMap<String, Object> parseJsonResponse() {
        try {
            JSONObject obj = new JSONObject( responseBuilder.toString());
            HashMap<String, Object> rsltMap = new HashMap<>();
            if (obj != JSONObject.NULL) {
                rsltMap = CommonUtils.toMap(obj);
            }
            return rsltMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public RequestThread(String url, HashMap<String, Object> params) {
        responseBuilder = new StringBuilder();
        this.url = url;
        this.params = new HashMap<>();
        this.params = params;
    }

    /**
     * Headers may be null, in which case run adds no request properties.
     */
    public RequestThread(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        responseBuilder = new StringBuilder();
        this.url = url;
        this.params = new HashMap<>();
        this.params = params;
        this.headers = new HashMap<>();
        this.headers = headers;
    }
    // 파라미터 맵 => Key=Value&Key=Value... 형태로 변환
    public final String encodeParams(HashMap<String, Object> params) {
        StringBuilder requestParams = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {

            // The flag puts '&' before every entry except the first, so {a=1, b=2} becomes
            // "a=1&b=2", in HashMap iteration order.
            if (first) {
                first = false;
            } else {
                requestParams.append("&");
            }
            try {
                // Keys and values are percent-encoded as UTF-8, so a value "a b&c" goes out as
                // "a+b%26c"; a failure here is only printed, and the loop moves on to the next
                // entry.
                requestParams.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d( "웹API호출 파라미터", ">>>>>>>>>>>>>>>>>>>> : " + URLDecoder.decode(requestParams.toString()));
        return requestParams.toString();
    }

    @Override
    public void run() {
        try {
            URL urlObj = new URL( ServerSetting.resolve(url));
            HttpURLConnection urlConn = (HttpURLConnection)urlObj.openConnection();
            if (urlConn == null) {
                return;
            }
            // Only the connect phase is limited, to 15 seconds; the read timeout keeps the
            // connection's default.
            urlConn.setConnectTimeout( 15000);
            urlConn.setRequestMethod( "POST");
            urlConn.setDoInput( true);
            urlConn.setDoOutput( true);
            urlConn.setUseCaches( false);
            if (headers != null) {
                for (String key: headers.keySet()) {
                    urlConn.addRequestProperty(key, headers.get(key));
                }
            }

            // With null params no body is written, and the POST is sent without one.
            if (params != null) {
                OutputStream os = urlConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();
            }

            int responseCode = urlConn.getResponseCode();
            // Any other status leaves responseBuilder empty, which later makes parseJsonResponse
            // return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    responseBuilder.append(line);
                }
                br.close();
                urlConn.disconnect();
            }

        } catch( Exception e) {
            // Network and I/O failures are only printed, so the caller sees them only as an empty
            // or partial builder.
            e.printStackTrace();
        }
    }
}
