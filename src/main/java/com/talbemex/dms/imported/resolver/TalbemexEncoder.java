package com.talbemex.dms.imported.resolver;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for creating HMAC encoded strings
 */
public class TalbemexEncoder {

    /**
     * Returns the Base64 HMAC of data keyed by key, without line breaks. Any type but SHA512 uses
     * HMAC-SHA256. Returns "" when the algorithm or key is rejected.
     */
    public static String encodeString(String data, String key, ALGORITHM_TYPE algorithm) {
        String result;

        String algorithmString = (algorithm == ALGORITHM_TYPE.SHA512) ? "HMACSHA512" : "HMACSHA256";

        try {

            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), algorithmString);
            Mac mac = Mac.getInstance(algorithmString);
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // Encode the raw bytes as a Base64 string
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }
    
    public enum ALGORITHM_TYPE {
        SHA256, SHA512
    }
}
