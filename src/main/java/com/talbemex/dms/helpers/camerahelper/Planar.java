/*
 * Converts camera YUV_420_888 planes into one NV21 byte buffer.
 */
package com.talbemex.dms.helpers.camerahelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Packs the three planes of a YUV_420_888 image into one NV21 frame.
 */
public class Planar {

    /**
     * Writes the Y plane (width x height) followed by the chroma samples interleaved V,U for each
     * 2x2 block, from the start of dst; dst is left flipped over the packed frame. A chroma sample
     * sits at row * chromaRowStride + column * chromaPixelStride; samples past the end of a plane
     * are written as 0.
     */
    public static void packYvuInterleaved(Buffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
                                          int chromaWidth, int chromaHeight, int chromaPixelStride, int chromaRowStride) {
        ByteBuffer out = (ByteBuffer) dst;
        out.clear();
        // The last row may lack padding, so the stride is the capacity without one width, split
        // over the other rows. For example, 640x480 with stride 704 has capacity 704*479+640,
        // which gives (704*479)/479 = 704. A single row uses width.
        int yRowStride = height > 1 ? (y.capacity() - width) / (height - 1) : width;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(y.get(row * yRowStride + col));
            }
        }
        // Takes one chroma pair per 2x2 block, so dst needs width*height*3/2 bytes in all.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * chromaRowStride + col * chromaPixelStride;
                // V goes before U, which is the NV21 order. An index past a plane's limit writes 0
                // instead of reading.
                out.put(index < v.limit() ? v.get(index) : 0);
                out.put(index < u.limit() ? u.get(index) : 0);
            }
        }
        // Flip sets the limit at the end of the frame so readers see only the packed bytes.
        out.flip();
    }
}
