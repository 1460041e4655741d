package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Camera frame queue helper class.
 */
@SuppressWarnings ( {"unused", "WeakerAccess"} )
public class FrameQueue
{
    public static final String TAG = "FrameQueue";

    /** Static single queue instance used everywhere - we don't want multiple ones if at all possible. */
    public static FrameQueue gQueue = null;

    /** Return queue, will contain a list of images available for use */
    public final ConcurrentLinkedQueue<byte[]> mReturnFrames = new ConcurrentLinkedQueue<> ();

    /** Lock preventing concurrent access to the frames. */
    public final ReentrantLock mFrameLock = new ReentrantLock ();

    /** Frame in waiting is available. */
    public final Semaphore mFrameAvailable = new Semaphore (0);

    /** Flag indicating we should start shutting down. */
    public boolean mShutdown = false;

    /** Last frame that was filled. */
    public byte[] mWaitingFrame = null;

    /** Frame being read from. */
    public byte[] mReadingFrame;

    /** Frame parameters. */
    public final Point mSize = new Point ();

    /** Creates a singleton instance of the frame queue. */
    public static FrameQueue getInstance()
    {
        // Create this if we haven't already done so.
        if ( gQueue == null )
        {
            // Lazy singleton, so getInstance never returns null.
            gQueue = new FrameQueue ();
        }

        return gQueue;
    }

    /** Resets the frame queue for processing */
    public void reset()
    {
        // Make sure we can accept frames
        mShutdown = false;

        // Clear any pending frames we know about
        cleanupPendingFrames ();
    }

    /** Cleans up any pending buffers effectively stopping any frame processing. */
    public void cleanupPendingFrames()
    {
        // Flag both as idle/clear
        mWaitingFrame = mReadingFrame = null;

        mReturnFrames.clear ();
    }

    /** Queues the frame up for return last used. */
    public void queueFrameForReturn (byte[] frame)
    {
        // Export it into our return queue
        mReturnFrames.add (frame);
    }

    /** Gets a flag indicating if shutdowns is in progress or not. */
    public boolean isShuttingDown()
    {
        return mShutdown;
    }

    /** Stops the reader regardless of how much it is doing to allow finish of terminate. */
    public void stopReader()
    {
        // Flag as no longer running, and release anyone who may be waiting on the job
        mShutdown = true;
        // One permit wakes one blocked popFrame, which then sees mShutdown and returns null.
        mFrameAvailable.release();
    }

    /**
     * Stores the incoming frame into the waiting place and returns the frame that was waiting
     * before, if any.
     */
    public byte[] pushFrame (byte[] data, int width, int height)
    {
        mFrameLock.lock();
        try
        {
            // Set this for the image parameters and just go ahead and do it vs. peek at them first.
            setParameters (width, height);

            // Store the incoming frame and indicate the next thing that the reader needs to read.
            byte[] lastWaiting = mWaitingFrame;
            // Only one frame can wait. A newer push displaces an unread frame and hands it back to
            // the caller, so the reader always gets the latest frame.
            mWaitingFrame = data;
            mReadingFrame = null;

            // Release anyone waiting for frames.
            mFrameAvailable.release();

            // Hand back the frame that was waiting before
            return lastWaiting;
        }
        finally
        {
            mFrameLock.unlock();
        }
    }

    /** Looks to see if the frame is waiting or not. */
    public boolean isFrameWaiting()
    {
        return (mWaitingFrame != null);
    }

    /** Pops a frame out for reading. */
    public byte[] popFrame()
    {
        // Just wait for something to be waiting
        try
        {
            // Each push adds a permit even when it displaces a frame, so permits can outnumber
            // frames. popFrame then returns null for a frame already taken, and callers must treat
            // null as no frame.
            mFrameAvailable.acquire ();
        }
        catch (java.lang.InterruptedException ignored)
        {
            Log.v (TAG, "FQ: frame aquire interrupted");
            return null;
        }
        
        // Bail out if we were woken up for shutdown.
        if ( mShutdown )
        {
            // We are no longer running ...
            return null;
        }

        // Now get this read
        mFrameLock.lock();
        try
        {
            // The waiting frame becomes the frame being read.
            byte[] frame = mWaitingFrame;
            // mReadingFrame keeps the popped frame so that getLastFrame can still return it after
            // the slot is emptied.
            mReadingFrame = mWaitingFrame;

            // Clear this to signal the incoming frame queue accepts more data.
            mWaitingFrame = null;

            // Give them what we found ...
            return frame;
        }

        // Done.
        finally
        {
            mFrameLock.unlock();
        }
    }

    /** Gets a copy of the last frame being held. */
    public byte[] getLastFrame()
    {
        // Enter the lock
        mFrameLock.lock();
        // A copy is returned so the caller does not share the queue's buffer. A failed allocation
        // yields null.
        try
        {
            // Prefers the waiting frame, then the one being read, then the head of the return queue.
            // Taking the reading frame clears it, so that frame is returned only once.
            byte[] frame = mWaitingFrame;
            if ( frame == null )
            {
                frame = mReadingFrame;
                mReadingFrame = null;
            }
            if ( frame == null )
            {
                // Fall back to a frame queued for return
                frame = mReturnFrames.peek();
            }
            if ( frame == null )
            {
                // Nothing to send back to them.
                return null;
            }
            if ( mShutdown )
            {
                // we are no longer running ...
                return null;
            }

            return frame.clone ();   // Hand back a copy.
        }
        catch (OutOfMemoryError ignored)
        {
            Log.e (TAG, "FQ: Out of memory error while storing frame");
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            return null;
        }

        // We are done, finally we release the lock in all cases.
        finally
        {
            mFrameLock.unlock();
        }
    }

    /** Sets the frame parameters. */
    public void setParameters (int width, int height)
    {
        // Log it if the parameters differ from the last ones set.
        if ( mSize.x != width
            || mSize.y != height )
        {
            // mSize starts at 0,0, so the first call with a non-zero size also logs.
            Log.v (TAG, "***** image parameters changed!!!!! ******");
        }

        // Record these to our internal class.
        mSize.x = width;
        mSize.y = height;
    }

    /** Gets the frame size. */
    public Point getFrameSize ()
    {
        // Returns the live Point, not a copy, and pushFrame overwrites it in place.
        return mSize;
    }
}
