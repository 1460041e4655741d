/*
 * Everything from the first slash after the host is kept, path and query alike; an unset or empty
 * property, or a URL without "://", returns the URL unchanged.
 */
package com.talbemex.dms.imported.utils;

/**
 * The system property app.server (e.g. http://127.0.0.1:8080), when set, takes the place of the
 * scheme and host of every URL the app and the SDK open. Unset, URLs stay as they are.
 */
public class ServerSetting {
    public static String resolve(String url) {
        String server = System.getProperty("app.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        // The search starts past "://" so the scheme's slashes are skipped; with no slash after
        // the host, the result is the property value alone.
        int path = url.indexOf('/', start + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
