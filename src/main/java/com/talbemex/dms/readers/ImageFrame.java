package com.talbemex.dms.readers;

import android.graphics.ImageFormat;
import android.graphics.Point;

import com.talbemex.dms.readers.image.CaptureFormat;

/**
 * The ImageFrame class
 */
public class ImageFrame {
    public static final String TAG = "ImageFrame";
    public byte[] mBuffer;
    public int mWidth;
    public int mHeight;
    public CaptureFormat mFormat;

    /**
     * Constructor
     *
     * @param buffer frame buffer
     * @param width frame width
     * @param height frame height
     * @param format frame format
     */
    public ImageFrame(byte[] buffer, int width, int height, CaptureFormat format) {
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    /**
     * Copy the image frame with details to use for the copy
     *
     * @param original ImageFrame to copy details from and buffer to copy
     */
    public void copy(ImageFrame original) {
        if (original != null) {
            // Writes into this frame's existing buffer, which must be at least as long as the
            // original's. isLargeEnough checks that. A null original leaves this frame unchanged.
            System.arraycopy(original.mBuffer, 0, mBuffer, 0, original.mBuffer.length);
            mWidth = original.mWidth;
            mHeight = original.mHeight;
            mFormat = original.mFormat;
        }
    }

    /**
     * Create copy of the imageFrame with the frame buffer
     *
     * @return new copy ImageFrame
     */
    public ImageFrame createCopy() {
        byte[] buffer = null;
        ImageFrame frame = null;
        // Any exception while copying is printed and null is returned, so callers must check the
        // result.
        try {
            buffer = new byte[mBuffer.length];
            System.arraycopy(mBuffer, 0, buffer, 0, mBuffer.length);
            frame = new ImageFrame(buffer, mWidth, mHeight, mFormat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return frame;
    }

    /**
     * Get the frame buffer
     *
     * @return frame buffer
     */
    public byte[] getImageBuffer() {
        return (mBuffer);
    }

    /**
     * Get the frame dimensions
     *
     * @return frame dimensions
     */
    public Point getImageDimensions() {
        return new Point(mWidth, mHeight);
    }

    /**
     * Get the frame format
     *
     * @return frame format
     */
    public int getImageFormat() {
        // Maps capture formats to Android ImageFormat codes: YUV420 to NV21, ARGB8888 to JPEG, and
        // anything else to UNKNOWN.
        switch (mFormat) {
            case YUV420:
                return ImageFormat.NV21;
            case ARGB8888:
                return ImageFormat.JPEG;
            default:
                return ImageFormat.UNKNOWN;
        }
    }

    /**
     * Get height of the frame
     *
     * @return frame height
     */
    public int getImageHeight() {
        return (mHeight);
    }

    /**
     * Get the frame width
     *
     * @return frame width
     */
    public int getImageWidth() {
        return (mWidth);
    }

    /**
     * Check to see if frame is big enough to copy
     *
     * @param other ImageFrame to get details from
     * @return true if frame is the correct size
     */
    public boolean isLargeEnough(ImageFrame other) {
        // Compares buffer lengths only, not width, height or format. A null other is never large
        // enough.
        return (other != null && other.mBuffer.length <= mBuffer.length);
    }
}
