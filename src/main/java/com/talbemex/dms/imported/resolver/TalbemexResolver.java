/*
 * Each call builds a JSON body holding the payload path or the action token plus the device
 * description, sends it through post and maps the outcome onto a ResolvedContainer or a
 * ResolveError, with HTTP 401 arriving as a null reply. Construction fixes the base URL and the
 * signing helper for the instance's life, but also overwrites the static sUser that every instance
 * shares.
 */
package com.talbemex.dms.imported.resolver;

import android.content.Context;

import com.talbemex.dms.imported.utils.ServerSetting;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The resolver thread's link to the Talbemex resolver: POSTs a payload or an action token, signed
 * by TalbemexServerUtils and carrying the DeviceInfo, to the base URL (the link service URL, else
 * labs or production).
 */
public class TalbemexResolver {

    public static final String RESOLVE_PATH = "/api/v2/resolve";
    public static final String REPORT_ACTION_PATH = "/api/v2/reportaction";

    // The user of the last init, sent by DeviceInfo as ResolverSDKUser
    private static String sUser = "";

    public String mBaseUrl;
    public TalbemexServerUtils mServerUtils;
    public DeviceInfo mDeviceInfo;

    public TalbemexResolver(Context context, String user, String password, boolean useLabs, String url) {
        // A null user is stored here as "", while the raw user still goes to TalbemexServerUtils.
        sUser = (user != null) ? user : "";
        // An explicit non-empty url wins; otherwise useLabs picks one of the two Payload paths, so
        // url "" with useLabs true gives Payload.FastPath_Labs.
        mBaseUrl = (url != null && !url.isEmpty()) ? url : (useLabs ? Payload.FastPath_Labs : Payload.FastPath_Production);
        mServerUtils = new TalbemexServerUtils(user, password);
        mDeviceInfo = new DeviceInfo(context);
    }

    public static String getUser() {
        return sUser;
    }

    /**
     * Resolves a payload: HTTP 401 gives Error_Invalid_Credentials, a failed connection
     * Error_Network, a reply that is not a resolve response Error_Invalid_Response.
     */
    public ResolvedContainer resolve(ResolveItem item) {
        Payload payload = item.getPayload();
        // Taken before the request, so it marks when resolving began, not when the reply arrived.
        int time = (int) new Date().getTime();
        try {
            JSONObject request = new JSONObject();
            request.put("PayloadPath", ResolveUtils.reformatForResolve(payload.getPayloadString()));
            // The flag is whether the base URL starts with "https"; the test is case-sensitive.
            request.put("Device", mDeviceInfo.buildDeviceInfo(mBaseUrl.startsWith("https")));
            String reply = post(RESOLVE_PATH, request);
            if (reply == null) {
                return new ResolvedContainer(payload, null, Resolver.ResolveError.Error_Invalid_Credentials, time);
            }
            // A reply that ResolvedContent rejects, or one that lacks a "Result" string, ends in
            // the second catch below.
            ResolvedContent content = new ResolvedContent(payload, reply);
            return new ResolvedContainer(payload, content, new JSONObject(reply).getString("Result"), time);
        } catch (IOException e) {
            return new ResolvedContainer(payload, null, Resolver.ResolveError.Error_Network, time);
        } catch (JSONException | ResolvedContentException e) {
            return new ResolvedContainer(payload, time);
        }
    }

    /**
     * Reports an action token; returns None when the server took it.
     */
    public Resolver.ResolveError reportAction(String actionToken) {
        try {
            JSONObject request = new JSONObject();
            request.put("ActionToken", actionToken);
            request.put("Device", mDeviceInfo.buildDeviceInfo(mBaseUrl.startsWith("https")));
            // The reply body is ignored here: any reply other than 401 that can be read counts as
            // accepted.
            return (post(REPORT_ACTION_PATH, request) == null) ? Resolver.ResolveError.Error_Invalid_Credentials : Resolver.ResolveError.None;
        } catch (IOException e) {
            return Resolver.ResolveError.Error_Network;
        } catch (JSONException e) {
            return Resolver.ResolveError.Error_Invalid_Response;
        }
    }

    /**
     * @return the reply body, unpacked when gzipped, or null when the server answered HTTP 401
     */
    private String post(String path, JSONObject request) throws IOException {
        String url = mBaseUrl + path;
        // The connection goes to the URL as ServerSetting rewrites it, while the signature uses
        // the path of the original URL; ServerSetting keeps the path, so the two agree.
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerSetting.resolve(url)).openConnection();
        try {
            mServerUtils.buildUrlConnection(connection, new URL(url).getPath(), request.toString());
            // getResponseCode sends the request if it has not been sent yet, so buildUrlConnection
            // must have set up the connection completely before this point.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return null;
            }
            // For other error statuses getInputStream throws an IOException, which both callers
            // map to Error_Network.
            InputStream in = connection.getInputStream();
            // The constant comes first because getContentEncoding returns null when the header is
            // absent.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the whole body is held in
            // memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the 401 return and any thrown exception.
            connection.disconnect();
        }
    }
}
