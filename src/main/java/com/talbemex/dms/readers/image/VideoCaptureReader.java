package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.FrameStorage;
import com.talbemex.dms.internal.NotificationCompleteListener;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.talbemex.dms.internal.readers.imagerecognition.ReaderImageRec;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The {@code VideoCaptureReader} class is a capture reader for image frame streams. Each frame
 * is passed to the internal image watermark and barcode readers, and read results, errors
 * and metadata are delivered to listeners through the capture reader notifications.
 */

public abstract class VideoCaptureReader extends BaseCaptureReader {

    public static final String TAG = "VideoCaptureReader";

    // We maintain a list of all of the readers created internally for this reader instance so
    // that when this instance is released, we'll have a list of all of the readers to
    // release as well.
    public List<BaseNativeReader> mReaders = new ArrayList<>();
    public CaptureFormat mFrameFormat;
    public boolean mEnableExtendedDataLogging = false;
    public boolean mAllowSmallRegions = false;
    public int mFrameNumber;
    public FrameStorage mFrameStorage;
    public Semaphore mFrameInUse;

    /**
     * Creates, validates and initializes a {@code VideoCaptureReader} object that will read data from
     * supplied image frames. In order for this reader to process the data, the frames
     * must be explicitly supplied to the {@link #processImageFrame(byte[], int, int)} method.
     * The passed symbology mask will be validated as containing only image symbologies.
     * If the configuration is validated, an object is created and returned;
     * otherwise, an {@link ReaderException} will be thrown.
     *
     * @param symbologies A bitmask containing the desired symbologies to search for in the
     *                    image stream. See {@link BaseReader} for available
     *                    mask constants and their usage.
     * @param options {@link ReaderOptions} object containing reader options.
     * @param frameFormat Format of the frames that will be supplied.
     */
    public VideoCaptureReader(final int symbologies, final ReaderOptions options, final CaptureFormat frameFormat) throws ReaderException {
        // The mask needs at least one image symbology and no audio symbology. Image_Talbemex is
        // required unless OptionEntry4 is "1".
        super(symbologies, options);

        if (!validateSymbologies(symbologies, BaseReader.ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }
        else if (validateSymbologies(symbologies, BaseReader.ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }
        else if (!BaseReader.ImageSymbology.Image_Talbemex.withinMask(symbologies) && !isOptionSet(options, "OptionEntry4", "1")) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        mFrameNumber = 0;
        mFrameFormat = frameFormat;

        ReaderCpm imageReader;
        if (ReaderCpm.moduleShouldLoad(symbologies)) {
            try {
                // These readers get true as the last argument, where ImageReader passes false.
                imageReader = new ReaderCpm(symbologies, options, frameFormat, true);
                mReaders.add(imageReader);
            } catch (UnsatisfiedLinkError | SecurityException exc) {
                Log.e(TAG, "Unable to load watermark lib", exc);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException exc) {
                Log.e(TAG, "Invalid reader parameter specified", exc);
                throw new ReaderException(exc.getMessage());
            }
        }

        ReaderBarcode barcodeReader;
        if (ReaderBarcode.moduleShouldLoad(symbologies)) {
            try {
                barcodeReader = new ReaderBarcode(symbologies, options, frameFormat, true);
                mReaders.add(barcodeReader);
            } catch (UnsatisfiedLinkError | SecurityException exc) {
                Log.e(TAG, "Unable to load watermark lib", exc);
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            } catch (ReaderException exc) {
                Log.e(TAG, "Invalid reader parameter specified", exc);
                throw new ReaderException(exc.getMessage());
            }
        }

        // Image recognition is not loaded by this reader; only an error is logged.
        if (ReaderImageRec.moduleShouldLoad(symbologies))
        {
            // Image recognition symbologies pass the checks above but get no reader, so they are
            // never read here.
            Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
        }

        /*
         * We then add our own internal notification handler that will clear out the meta data
         * dictionary so no retention of meta data will be stored at the reader level.
         */

        NotificationCompleteListener notificationCompleteListener = new NotificationCompleteListener() {
            @Override
            public void onStatusNotifyComplete(DataDictionary metadata) {
                metadata.clear(true);           // don't forget to clear all since we have retained information.
            }
        };
        mNotifier.setNotificationCompleteListener(notificationCompleteListener);

        mFrameStorage = FrameStorage.getInstance();

        // Only the exact value "1" enables these options. Null options or absent entries leave
        // both false.
        if (options != null) {
            String optionValue = options.getValue("OptionEntry7");
            if (optionValue != null) {
                mEnableExtendedDataLogging = optionValue.equals("1");
            }

            optionValue = options.getValue("OptionEntry5");
            if (optionValue != null) {
                mAllowSmallRegions = optionValue.equals("1");
            }
        }

        // The semaphore starts with no permits and is shared by every reader. Each frame waits for
        // one permit per reader, so with two readers acquire(2) blocks until both have released
        // one.
        mFrameInUse = new Semaphore(0);
        for (final BaseNativeReader reader : mReaders) {
            reader.setFrameInUseSemaphore(mFrameInUse);
        }
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>Clears {@code mMetadata}, records the frame dimensions and increments the frame number.</li>
     * <li>iterates across all the readers in {@code mReaders} and passes the
     * image frame data and frame dimensions to them by calling
     * {@link BaseNativeReader#processImage(byte[], int, int, int, int, boolean)}, then waits
     * until every reader is done with the frame.</li>
     * <li>Collects the read results, errors and metadata of the readers and notifies the
     * listeners.</li>
     * </ul>
     *
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @param bytes A reference to a byte array containing the image frame.
     * @param width Width of the image frame in pixels.
     * @param height Height of the image frame in pixels.
     */
    public void processImageFrame(final byte[] bytes, final int width, final int height) throws ReaderException {
        mActionLock.lock();

        try {
            ArrayList<ReadResult> pendingReads = null;
            boolean bFrameDropped = false;
            int processed_symbologies = 0;

            mMetadata.clear(true);

            // Frame dimensions go into FrameStorage before any reader receives the frame.
            mFrameStorage.setFrameDimensions(width, height, bytes.length, mFrameFormat);

            mFrameNumber++;

            // Readers are only handed the frame here. Their results are collected after the wait
            // below, not from this call.
            for (final BaseNativeReader reader : mReaders) {
                reader.processImage(bytes, width, height, width, mFrameNumber,false);
            }

            try {
                // With no readers this is acquire(0) and returns at once.
                mFrameInUse.acquire(mReaders.size());
            } catch (final InterruptedException exc) {
                Log.e(TAG, "NRR: Await interrupted", exc);
                // The readers still hold the frame, so wait for them and keep the interrupt.
                mFrameInUse.acquireUninterruptibly(mReaders.size());
                Thread.currentThread().interrupt();
            }

            for (final BaseNativeReader reader : mReaders) {
                final ReadResult result = reader.getReadResult();

                // Only readers that actually processed this frame add their symbologies to the
                // processed mask.
                if (reader.isFrameProcessed()) {
                    processed_symbologies |= reader.getSymbologies();
                }

                if (result != null) {
                    if (pendingReads == null) {
                        pendingReads = new ArrayList<>();
                    }
                    boolean newRead = reader.isNewRead(result.getDecodedPayload());
                    result.setIsNewRead(newRead);

                    // The frame bytes are attached to the result after the wait, so every reader
                    // has finished with them.
                    if (!result.isFrameStored()) {
                        result.storeImageFrame(bytes);
                    }

                    // Result metadata goes into the reader's metadata so that it reaches mMetadata
                    // below.
                    reader.getMetadata().merge(result.getMetadata());

                    pendingReads.add(result);

                } else if (reader.getLastError() != ReaderError.None) {
                    notifyOfError(reader.getLastError());
                    reader.clearLastError();
                }
                mMetadata.merge(reader.getMetadata());
            }

            // Read results are delivered before the metadata notification.
            if (pendingReads != null) {
                notifyOfReadResults(pendingReads);
            }

            mMetadata.setValue(DataDictionary.SymbologiesProcessed, processed_symbologies);

            // A frame that no reader processed is flagged as dropped. With no readers, every frame
            // is dropped.
            if (processed_symbologies == 0) {
                bFrameDropped = true;
            }

            mMetadata.setValue(DataDictionary.FrameDropped, bFrameDropped);

            // Each scheduler entry is copied under "Scheduler_" followed by its key.
            if (mEnableExtendedDataLogging) {
                final Map<String, String> schedulerMetaData = Scheduler.getInstance().getPerfData();

                if (schedulerMetaData != null) {
                    for (final String key : schedulerMetaData.keySet()) {
                        mMetadata.setValue("Scheduler_" + key, schedulerMetaData.get(key));
                    }
                }
            }

            // The completion listener set in the constructor clears mMetadata once this
            // notification is done.
            notifyListeners(mMetadata, true);
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>Iterates across all of the readers in {@code mReaders} and calls
     * {@link BaseNativeReader#uninitialize()} to release any native
     * reader resources that they might be holding.</li>
     * <li>Clears out the frame storage object.</li>
     * <li>Calls the superclass {@code release()} to release
     * any Java layers resources being held by the instance.</li>
     * </ul>
     *
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @see BaseNativeReader#uninitialize()
     * @see BaseReader#release()
     */
    @Override
    public void release()
    {
        mActionLock.lock();
        try {
            // Readers are uninitialized before FrameStorage is reset and before the base release
            // runs, all under the lock that processImageFrame holds.
            for (final BaseNativeReader reader : mReaders) {
                reader.uninitialize();
            }
            mReaders.clear();
            mFrameStorage.resetStorage();
            super.release();
        }
        finally {
            mActionLock.unlock();
        }
    }

    /**
     * Empties the native and Java layer read result caches.
     *
     * @see BaseNativeReader#clearCache()
     */
    @Override
    public void clearCache()
    {
        super.clearCache();

        for (final BaseNativeReader reader : mReaders) {
            reader.clearCache();
        }
    }

    /**
     * Iterates over all of the {@link BaseNativeReader} objects
     * held in {@code mReaders} and calls
     * {@link BaseNativeReader#setReadRegion(RectF)} on each.
     *
     * @param roi The desired region of interest.
     */
    public ReaderError setImageDetectionRegion(final RectF roi) {
        // An invalid region returns an error and leaves every reader's previous region unchanged.
        // Small regions pass only when OptionEntry5 is "1".
        if (!isValidRegion(roi, !mAllowSmallRegions)) {
            return ReaderError.Error_Invalid_Image_Region;
        }

        for (final BaseNativeReader reader : mReaders) {
            reader.setReadRegion(roi);
        }
        return ReaderError.None;
    }

    /**
     * Iterates across all the readers in {@code mReaders} and calls on them to
     * apply the passed {@link PerformanceStrategy}.
     *
     * @param level The desired performance level.
     *
     * @see BaseReader#setPerformanceStrategy(PerformanceStrategy)
     */

    @Override
    public void setPerformanceStrategy(final PerformanceStrategy level)
    {
        // The level is kept by the base reader and pushed to each native reader created by the
        // constructor.
        super.setPerformanceStrategy(level);
        for (final BaseNativeReader reader : mReaders) {
            reader.setPerformanceStrategy(level);
        }
    }

}
