package com.talbemex.dms.internal;

import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles storage for the frame data. It is a singleton class that can be accessed
 * by all components in the library. A reader will get the frame data contained in this class
 * whenever it needs to perform a read.
 */

public class FrameStorage 
{
    /**
     * Upper limit on buffers allocated between resets, active and available together. Once all of
     * them hold frames, storeFrame returns null.
     */
    public static final int             Max_Frame_Buffers = 8;

    /** the singleton instance of this object.  */     
    public static FrameStorage          mInstance;
    
    public int                          mFrameWidth = 0;
    public int                          mFrameHeight = 0;
    public int                          mBufferSize = 0;
    public CaptureFormat                mFormat;
    public List<byte[]>                 mAvailableBuffers = new ArrayList<byte[]>();
    public Map<Integer,byte[]>          mActiveBuffers = new HashMap<Integer,byte[]>();
    
    
    /**
     * Get (or create) the singleton for this object.
     *
     * @return              The instance of the FrameStorage object.
     */
    public static FrameStorage getInstance()
    {
        // Created on first call. Every caller then shares the same buffers and dimensions.
        if (mInstance == null)
        {
            mInstance = new FrameStorage();
        }
        return mInstance;
    }

    /**
     * Get the active buffer count. An active buffer is a buffer that currently has a frame saved
     * in it.
     *
     * @return              The active buffer count.
     */
    public int getActiveBufferCount()
    {
        return mActiveBuffers.size();
    }

    /**
     * Get the available buffer count. An available buffer is an allocated buffer that does
     * not currently have any frame data in it but is available to store a frame if one comes in.
     *
     * @return              The available buffer count.
     */
    public int getAvailableBufferCount()
    {
        return mAvailableBuffers.size();
    }

    /**
     * Return a frame from the buffer at the specified index. Null is returned if the index cannot
     * be found.
     *
     * @param  index        The seq index for this frame.
     * @return              The frame from the buffer. Null if not found.
     */
    public byte[] getFrame(int index)
    {
        return mActiveBuffers.get(index);
    }

    /**
     * Return the frame format.
     *
     * @return              The frame format.
     */
    public CaptureFormat getFrameFormat()
    {
        return mFormat;
    }

    /**
     * Return the height of the frame data. This is the actual frame data buffer height. If the
     * device was in portrait mode when the frame data was coming in, then the height returned
     * from this function will be the image width.
     *
     * @return              The frame height.
     */
    public int getFrameHeight()
    {
        return mFrameHeight;
    }

    /**
     * Return the width of the frame data. This is the actual frame data buffer width. If the
     * device was in portrait mode when the frame data was coming in, then the width returned
     * from this function will be the image height.
     *
     * @return              The frame width.
     */
    public int getFrameWidth()
    {
        return mFrameWidth;
    }

    /**
     * Counts every buffer allocated since the last reset. storeFrame keeps this at or below
     * Max_Frame_Buffers.
     */
    public int getTotalBufferCount()
    {
        return mActiveBuffers.size() + mAvailableBuffers.size();
    }

    /**
     * Allow a buffer to be re-used. Now the buffer is ready to store a new frame from the image
     * reader.
     *
     * @param  index        The seq index for this frame.
     */
    public void releaseFrame(int index)
    {
        byte[]          buffer;

        // The int is boxed as a map key, so this removes by sequence index, not by position.
        buffer = mActiveBuffers.remove(index);
        if (buffer != null)
        {
            // buffer will be null if the index could not be located.
            mAvailableBuffers.add(buffer);
        }
    }

    /**
     * Clear the buffers and size. This is needed if the frame dimensions change. Frames need to
     * be the same size or extra/garbage data will be at the end. This should not usually happen
     * the frame size remain constant.
     */
    public void resetStorage()
    {
        // Remove all the buffers
        mAvailableBuffers.clear();
        // Active frames are dropped too, so getFrame returns null for every index stored before
        // the reset.
        mActiveBuffers.clear();
    }

    /**
     * Set the frame dimensions for the buffer. The dimensions can change at any time and the
     * application needs to be ready to handle this.
     *
     * @param  width        The width of the image
     * @param  height       The height of the image
     */
    public void setFrameDimensions(int width, int height, int bufferSize, CaptureFormat format)
    {

        // Buffers are discarded only when the new size is larger. Going from 1000 to 800 bytes
        // keeps the 1000-byte buffers, which then hold 800-byte frames with spare bytes at the
        // end.
        if (bufferSize > mBufferSize)
        {
            resetStorage();
        }

        mFrameWidth = width;
        mFrameHeight = height;
        mFormat = format;
        mBufferSize = bufferSize;
    }
    
    
    /**
     * Store a frame into an internally managed buffer.
     * If the index is already found then the existing buffer will be reused.
     *
     * @param   index        The seq index for this frame.
     * @return  a reference to the buffer where the frame data is now stored, or null if no
     *          buffer is available.
     */
    public byte[] storeFrame(int index, byte[] frame)
    {
        byte[]          buffer;
        
        // Storing twice under one index overwrites the same buffer instead of taking a second one.
        buffer = mActiveBuffers.get(index);
        if (buffer == null)
        {
            if (mAvailableBuffers.size() > 0)
            {
                // Takes the oldest released buffer. Here remove(0) is by list position.
                buffer = mAvailableBuffers.remove(0);
            }
            else
            {
                // NOTE: Only allocate a new buffer while fewer than the maximum number exist.
                // Otherwise no buffer is available and the frame is not stored.
                if (getTotalBufferCount() < Max_Frame_Buffers)
                {
                    // Sized by the latest setFrameDimensions call. Before that call mBufferSize is
                    // 0.
                    buffer = new byte[mBufferSize];
                }
            }
        }
        
        if (buffer != null)
        {
            // Copies frame.length bytes, so the frame must not be longer than the buffer, which is
            // at least mBufferSize bytes. A longer frame makes arraycopy throw.
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            mActiveBuffers.put(index, buffer);
        }

        return buffer;
    }
}
