package com.talbemex.dms.internal.readers;

import android.graphics.RectF;
import android.os.Trace;
import android.util.Log;

import com.talbemex.dms.helpers.camerahelper.CameraWrapperBase;
import com.talbemex.dms.internal.scheduler.PerformanceTracker;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.utility.FrameRateCalc;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.PayloadCache;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

/**
 * Abstract base class for native Android readers.
 */
public abstract class BaseNativeReader {
    public static final String TAG = "BaseNativeReader";
    public long mInstance;
    public String mReaderName;
    public Scheduler.ReaderType mReaderType;
    public int mSymbologies;
    public PayloadCache mCache;
    public BaseReader.ReaderError mLastError;
    public Scheduler.ReaderPriority mPriority;
    public PerformanceTracker mPerformanceTracker;
    public boolean mAsyncReader;
    public static final long mReaderFrameTimeMs = 16; // assume 60fps
    public long mDefaultReadDuration;
    public FrameRateCalc mFrameRate;
    public boolean mEnableExtendedDataLogging;
    public boolean mFrameProcessed;
    public boolean mPerformance_DiscardWhileFocusing;
    public RectF mReadRegion;
    public CaptureFormat mCaptureFormat = CaptureFormat.YUV420;
    public DataDictionary mMetadata = new DataDictionary();
    public BaseReader.ImageSymbology[] mSupportedSymbologies;
    public Thread mReaderThread;
    public Semaphore mFrameAvailable;
    public NativeReaderRunnable mRunnable = null;
    public boolean mCameraInfoInitialized = false;
    public int mCameraRotation = 0;

    /**
     * Constructor
     * @param name Reader name
     * @param type ReaderType
     * @param symbologies Symbology flags being used
     * @param options Options
     * @param captureType CaptureFormat
     * @param priority ReaderPriority
     * @param asyncReader true if reader should run on a thread separate from the caller
     * @throws UnsatisfiedLinkError Link error
     * @throws SecurityException Security exception
     * @throws ReaderException Reader exception
     */
    public BaseNativeReader(String name, Scheduler.ReaderType type, int symbologies,
                               ReaderOptions options,
                               CaptureFormat captureType, Scheduler.ReaderPriority priority,
                               boolean asyncReader)
            throws UnsatisfiedLinkError, SecurityException, ReaderException {

        mReaderName = name;
        mReaderType = type;
        mSymbologies = symbologies;
        mCache = new PayloadCache();

        mCaptureFormat = captureType;
        mPriority = priority;
        mAsyncReader = asyncReader;

        // When options is null or lacks a key, the defaults hold: extended data logging is off and
        // frames are discarded while the camera is focusing.
        mEnableExtendedDataLogging = false;
        mPerformance_DiscardWhileFocusing = true;
        mLastError = BaseReader.ReaderError.None;
        // The read region is normalized to the frame, so (0,0,1,1) covers the whole image.
        mReadRegion = new RectF(0,0, 1,1);

        if (options != null) {
            // Only the exact string "1" turns a flag on. Any other present value turns it off, and
            // an absent key keeps the default.
            String enableDebugInfo = options.getValue("OptionEntry7");
            if (enableDebugInfo != null) {
                mEnableExtendedDataLogging = enableDebugInfo.equals("1");
            }

            String discardDuringFocus = options.getValue("OptionEntry9");
            if (discardDuringFocus != null) {
                mPerformance_DiscardWhileFocusing = discardDuringFocus.equals("1");
            }
        }
    }

    public void initialize(long defaultReadDuration) {

        mDefaultReadDuration = defaultReadDuration;

        // The tracker must exist before any frame is processed, because shouldProcessFrame() and
        // the async queueImage() both use it.
        mPerformanceTracker = Scheduler.getInstance().registerReader(mReaderName,
                mReaderType,
                BaseReader.PerformanceStrategy.Streaming_Managed,
                mPriority);

        if (mAsyncReader) {
            // The semaphore is created before the thread starts because run() acquires it
            // immediately.
            mFrameAvailable = new Semaphore(0);
            mRunnable = new NativeReaderRunnable();
            mReaderThread = new Thread(mRunnable);
            mReaderThread.start();
        }

        mFrameRate = new FrameRateCalc(mReaderName);
    }

    public void uninitialize() {
        Scheduler.getInstance().unregisterReader(mPerformanceTracker);

        // After this, mRunnable is null, so processImage() falls back to processing on the
        // caller's thread even for an async reader.
        if (mRunnable != null) {
            mRunnable.shutdownThread();
            mRunnable = null;
            mReaderThread = null;
        }
    }

    /**
     * Gets the reader type.
     * @return ReaderType representing the currently defined reader type.
     */
    public Scheduler.ReaderType getReaderType () {return mReaderType;}

    /**
     * Gets the reader name.
     * @return String name of the reader
     */
    public String getReaderName () {return mReaderName;}

    /**
     * Translates the public enumeration of CaptureFormat to the internal PixelFormat
     * @param captureType CaptureFormat to translate to internal representation
     * @return PixelFormat value (int)
     */
    public int PixelFormatToCore(CaptureFormat captureType) {
        // Only YUV420 and ARGB8888 are accepted. Any other format, including null, is rejected
        // with an exception rather than mapped to a default.
        int type;
        if (captureType == CaptureFormat.YUV420)
            type = 1;
        else if (captureType == CaptureFormat.ARGB8888)
            type = 4;
        else
        {
            String msg = "Invalid parameter (imageType) passed to readMark";
            Log.e(TAG, msg);
            throw new InvalidParameterException(msg);
        }

        return type;
    }

    public int getReadRegionWidth(int imageWidth) {

        // For a rotation of 90 or 270 the region's axes are swapped against the image. Example:
        // region width 0.5, height 0.25, rotation 90 and imageWidth 640 give round(0.25 * 640) =
        // 160.
        float returnVal = mReadRegion.width();

        if(mCameraRotation == 90 || mCameraRotation == 270) {
            returnVal = mReadRegion.height();
        }

        return Math.round(returnVal * imageWidth);
    }

    public int getReadRegionHeight(int imageHeight) {
        float returnVal = mReadRegion.height();

        if(mCameraRotation == 90 || mCameraRotation == 270) {
            returnVal = mReadRegion.width();
        }

        return Math.round(returnVal * imageHeight);
    }

    public int getReadRegionOffsetX(int imageWidth) {

        float returnVal = mReadRegion.left;

        if(mCameraRotation == 90 || mCameraRotation == 270) {
            // When rotated, the X offset comes from the region's top edge.
            returnVal = mReadRegion.top;
        }

        return Math.round(returnVal * imageWidth);
    }

    public int getReadRegionOffsetY(int imageHeight) {
        float returnVal = mReadRegion.top;

        if(mCameraRotation == 90 || mCameraRotation == 270) {
            // When rotated, the Y offset is measured back from the region's right edge. Example:
            // right 0.6 and imageHeight 480 give round(0.4 * 480) = 192.
            returnVal = 1 - mReadRegion.right;
        }

        return Math.round(returnVal * imageHeight);
    }

    public boolean isFrameProcessed() {
        return mFrameProcessed;
    }


    /**
     * Checks the passed payload against previously cached values to determine if it is a new payload.
     * @param result Payload to compare
     * @return boolean true if the payload is a new payload; false otherwise.
     */
    public boolean isNewRead(Payload result) {
        return mCache.isNewRead(result);
    }

    public void beginTrace(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public void endTrace() {
        Trace.endSection();
    }

    public void initializedCameraInfo() {
        // Get the rotation from the camera wrapper in case the image is in landscape.

        CameraWrapperBase cameraWrapperBase = CameraWrapperBase.get();

        // With no camera wrapper, the rotation keeps its previous value (0 by default), yet the
        // camera info still counts as initialized.
        if (cameraWrapperBase != null) {
            mCameraRotation = cameraWrapperBase.getOrientation();
        }

        mCameraInfoInitialized = true;
    }

    abstract public ReadResult processImageInternal(byte[] imageData,
                                                       int imageWidth,
                                                       int imageHeight,
                                                       int bytesPerRow,
                                                       int frameNumber,
                                                       boolean isBitmap);

    public class ReadOperationData {
        public ReadOperationData(byte[] imageData,
                          int imageWidth,
                          int imageHeight,
                          int bytesPerRow,
                          int frameNumber,
                          boolean isBitmap) {
            mImageData = imageData;
            mWidth = imageWidth;
            mHeight = imageHeight;
            mRowBytes = bytesPerRow;
            mFrameIndex = frameNumber;
            mIsBitmap = isBitmap;
        }

        public byte[] mImageData;
        public int mWidth;
        public int mHeight;
        public int mRowBytes;
        public int mFrameIndex;
        public boolean mIsBitmap;
    }

    //==============================================================================================

    public class NativeReaderRunnable implements Runnable {
        public ReadOperationData mData;
        public ReadResult mResult;
        public boolean mShutdown;
        public Semaphore mFrameInUse;

        private NativeReaderRunnable() {}

        public void queueImage(byte[] imageData,
                                  int imageWidth,
                                  int imageHeight,
                                  int bytesPerRow,
                                  int frameNumber,
                                  boolean isBitmap) {
            // Only one frame can be pending. While mData is set, the new frame is counted as
            // dropped and its barrier is released at once, so the caller is not left waiting.
            if (mData == null) {
                mData = new ReadOperationData(imageData, imageWidth, imageHeight, bytesPerRow, frameNumber, isBitmap);
                mFrameAvailable.release();
            } else {
                mPerformanceTracker.signalFrameDropped(mDefaultReadDuration, true);

                // tell the frame queue we are done with the new frame
                mFrameInUse.release();
            }
        }

        public void setFrameInUseBarrier(Semaphore barrier) {
            mFrameInUse = barrier;
        }

        public void shutdownThread() {
            mShutdown = true;
            // The interrupt wakes a worker blocked in acquire(). The join waits at most one
            // second, so the thread may still be finishing when this returns.
            mReaderThread.interrupt();

            try {
                mReaderThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public ReadResult getReadResult() {
            return mResult;
        }

        @Override
        public void run() {
            while (!mShutdown) {
                try {
                    // acquire waits for a signal from queue proc that frame data is available
                    mFrameAvailable.acquire();

                    beginTrace(mReaderName + " async read");

                    ReadResult result = processImageInternal(mData.mImageData,
                                                             mData.mWidth,
                                                             mData.mHeight,
                                                             mData.mRowBytes,
                                                             mData.mFrameIndex,
                                                             mData.mIsBitmap);

                    endTrace();

                    mResult = result;
                    // mData is cleared only after the read completes, so queueImage() keeps
                    // dropping frames for the whole duration of a read.
                    mData = null;

                    // tell the frame queue we are done with the new frame
                    mFrameInUse.release();
                } catch (InterruptedException e) {
                    // interrupted on shutdown; the loop checks mShutdown
                }
            }
        }
    }

    public CaptureFormat getCaptureFormat() {
        return mCaptureFormat;
    }

    public void setCaptureFormat(CaptureFormat captureFormat) {
        mCaptureFormat = captureFormat;
    }

    public void setFrameInUseSemaphore(Semaphore frameInUse) {
        mRunnable.setFrameInUseBarrier(frameInUse);
    }

    public void setReadRegion(RectF readRegion) {
        mReadRegion = readRegion;
    }

    /**
     * Returns the last async result. This is null for a synchronous reader or before the first
     * async read completes.
     */
    public ReadResult getReadResult() {
        if (mRunnable != null) {
            return mRunnable.getReadResult();
        }
        return null;
    }

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        mPerformanceTracker.setPerformanceStrategy(strategy);
    }

    public boolean shouldProcessFrame() {
        // dropFrame() receives true when the scheduler refused the frame, and false when the frame
        // was discarded only because the camera was focusing.
        boolean droppedByScheduler = true;
        boolean processFrame = mPerformanceTracker.shouldExecuteRead();

        // if the scheduler signals a normal frame and we're discarding frames during AF...
        if (processFrame && mPerformance_DiscardWhileFocusing) {
            CameraWrapperBase cameraWrapperBase = CameraWrapperBase.get();

            if (cameraWrapperBase != null) {
                processFrame = !cameraWrapperBase.isFocusing();
                droppedByScheduler = processFrame;
            }
        }

        if (!processFrame) {
            mPerformanceTracker.dropFrame(mDefaultReadDuration, droppedByScheduler);
        }

        return processFrame;
    }

    public int getSymbologies() {
        return mSymbologies;
    }

    /**
     * Get the dictionary of debug/informational data associated with the last frame processed.
     * @return debug items associated with the current frame.
     */
    public DataDictionary getMetadata() {
        return mMetadata;
    }

    public void clearLastError() {
        mLastError = BaseReader.ReaderError.None;
    }

    /**
     * Get the last error that occurred while reading the frame.
     * @return the a ReaderError code.
     */
    public BaseReader.ReaderError getLastError() {
        // A null mLastError is reported as None, so callers never receive null.
        BaseReader.ReaderError error = mLastError;
        if (error == null) {
            error = BaseReader.ReaderError.None;
        }

        return error;
    }

    /**
     * Process a frame
     * @param imageData Pointer to image data from capture system
     * @param imageWidth Image width
     * @param imageHeight Image height
     * @param bytesPerRow Bytes per row
     * @param frameNumber Number of the frame, passed on to the reader
     * @param isBitmap true if the image data was copied from a Bitmap
     * @return ReadResult
     */
    public ReadResult processImage(byte[] imageData,
                                      int imageWidth,
                                      int imageHeight,
                                      int bytesPerRow,
                                      int frameNumber,
                                      boolean isBitmap) {

        ReadResult result = null;

        // In async mode the frame is only queued and null is returned. The result is fetched later
        // with getReadResult().
        if (mAsyncReader && (mRunnable != null)) {
            mRunnable.queueImage(imageData,
                                 imageWidth,
                                 imageHeight,
                                 bytesPerRow,
                                 frameNumber,
                                 isBitmap);
        } else {
            beginTrace(mReaderName + " sync read");
            result = processImageInternal(imageData, imageWidth, imageHeight, bytesPerRow, frameNumber, isBitmap);
            endTrace();
        }

        return result;
    }

    /**
     * Clear the payload cache
     */
    public void clearCache() {
        mCache.clearCache();
    }

    //==============================================================================================
}
