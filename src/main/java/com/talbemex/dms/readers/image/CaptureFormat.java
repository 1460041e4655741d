/*
 * Pixel layouts of supplied frames; ImageReader defaults to YUV420, but processBitmap requires
 * ARGB8888.
 */
package com.talbemex.dms.readers.image;

public enum CaptureFormat {
    YUV420,
    ARGB8888
}
