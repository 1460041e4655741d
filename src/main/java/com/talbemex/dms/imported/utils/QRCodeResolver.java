/*
 * The text is trimmed and must match Patterns.WEB_URL as a whole; null text gives false.
 */
package com.talbemex.dms.imported.utils;

import android.util.Patterns;

/**
 * Tells whether the text of a QR code is a web address.
 */
public class QRCodeResolver {

    public boolean isWebUri;

    public QRCodeResolver(String code) {
        isWebUri = code != null && Patterns.WEB_URL.matcher(code.trim()).matches();
    }
}
