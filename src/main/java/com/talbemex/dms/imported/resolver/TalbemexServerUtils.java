package com.talbemex.dms.imported.resolver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Provides functionality for setting up a connection to the Talbemex Resolver
 */
public class TalbemexServerUtils {

    public String mUser;
    public String mPassword;

    /**
     * Constructor
     *
     * @param user The user name required to access the resolver server
     * @param password The password required to access the resolver server
     */
    public TalbemexServerUtils(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    /**
     * Construct a connection to a Talbemex Resolver
     *
     * @param urlConnection The connection to the resolver
     * @param resourcePath The path to the resolver
     * @param content The query to send to the resolver
     * @return An HttpURLConnection object for communicating with the Talbemex Resolver
     * @throws UnsupportedEncodingException thrown if UTF-8 is not support by the system
     * @throws IOException Thrown if there is any connection issue
     */
    public HttpURLConnection buildUrlConnection(HttpURLConnection urlConnection, String resourcePath, String content)
            throws UnsupportedEncodingException, IOException {
        // US locale keeps day and month names in English, and the GMT calendar fixes the zone. The
        // same string is sent as the Date header and signed below, so both must match.
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        dateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT"), Locale.US));
        String formattedDate = dateFormat.format(now) + " GMT";

        // Create URL Connection setting HTTP method type to POST
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);

        ByteBuffer cb = null;

        // Convert query string
        int length = 0;
        if (content != null) {
            Charset encoding = Charset.forName("UTF-8");
            cb = encoding.encode(content);
            // limit is the UTF-8 byte count, not the char count; for example "é" counts as 2.
            length = cb.limit(); // The actual length of the byte encoded buffer
        }

        // Must equal the bytes written below; null content declares 0 and writes nothing.
        urlConnection.setFixedLengthStreamingMode(length);
        String lengthString = String.valueOf(length);

        // Add headers
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        urlConnection.setRequestProperty("Date", formattedDate);

        // Generate Hash
        String message = formattedDate + "\napplication/json; charset=utf-8\n" + lengthString;
        // Signed text is "POST\n<date>\napplication/json; charset=utf-8\n<length>\n<path>".
        // Changing the Content-Type or Date header means changing this too. The Authorization
        // header is the user, a colon, then its HMAC-SHA512 keyed by the password.
        String signedText = "POST\n" + message + "\n" + resourcePath;

        // Add Auth header
        urlConnection.setRequestProperty("Authorization",
                mUser + ":" + TalbemexEncoder.encodeString(signedText, mPassword, TalbemexEncoder.ALGORITHM_TYPE.SHA512));
        urlConnection.setRequestProperty("Cache-Control", "no-transform");

        // Add support for gzip, which'll work if the server supports it.
        urlConnection.addRequestProperty("Accept-Encoding", "gzip");

        // Write data
        if (cb != null) {
            BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            // The backing array can be longer than the encoded bytes, so only length bytes are
            // written.
            os.write(cb.array(), 0, length);

            // The stream is flushed, not closed; the caller reads the response from the returned
            // connection.
            os.flush();
        }

        return urlConnection;
    }
}
