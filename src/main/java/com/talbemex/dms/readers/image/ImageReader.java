package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderCpm;
import com.talbemex.dms.internal.readers.imagerecognition.ReaderImageRec;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code ImageReader} class provides synchronously-invoked Talbemex Image and Barcode
 * watermark readers for use with Android {@link android.graphics.Bitmap} data and image frames.
 * This reader must be explicitly supplied with the data in order for detection of
 * watermarks to occur.
 */

public class ImageReader extends BaseReader {

    public static final String TAG = "ImageReader";

    // We maintain a list of all of the readers created internally for this ImageReader instance so
    // that when this ImageReader instance is released, we'll have a list of all of the readers to
    // release as well.
    public List<BaseNativeReader> mReaders = new ArrayList<>();

    public CaptureFormat mCaptureFormat = CaptureFormat.YUV420;
    public ByteBuffer mPixelBuffer;
    public int mBufferSize;
    public boolean mAllowBarcodeBitmapReading = false;
    public boolean mAllowSmallRegions = false;
    public int mFrameNumber;

    /**
     * Creates, validates and initializes an {@code ImageReader} object that will read data from supplied
     * {@link android.graphics.Bitmap} data objects. In order for this reader to process the data, the bitmap
     * must be explicitly supplied to the {@link ImageReader#processBitmap(Bitmap)} method.
     * The passed symbology mask will be validated as containing only image symbologies.
     * If the configuration is validated, an object is created and returned;
     * otherwise, an {@link com.talbemex.dms.readers.ReaderException} will be thrown.
     *
     * @param symbologies A bitmask containing the desired symbologies to search for in the bitmap stream. See
     *                    {@link com.talbemex.dms.readers.BaseReader} for available mask constants and their usage.
     * @param options {@link ReaderOptions} object containing reader options.
     * @param captureFormat {@link com.talbemex.dms.readers.image.CaptureFormat} Format bitmaps being captured in.
     */
    public ImageReader(final int symbologies, final ReaderOptions options,
        final CaptureFormat captureFormat) throws ReaderException
    {
        // The mask needs at least one image symbology and no audio symbology. Image_Talbemex must
        // be included unless OptionEntry4 is "1". The format is stored before any check can throw.
        super(symbologies, options);

        mCaptureFormat = captureFormat;

        if (!validateSymbologies(symbologies, BaseReader.ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        } else if (validateSymbologies(symbologies, BaseReader.ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        } else if (!BaseReader.ImageSymbology.Image_Talbemex.withinMask(symbologies) && !isOptionSet(options, "OptionEntry4", "1")) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        // Each option counts only when its value is "1". OptionEntry3 gates bitmap reading of the
        // 1D barcode symbologies, and OptionEntry5 lets setImageDetectionRegion accept small
        // regions.
        mAllowBarcodeBitmapReading = isOptionSet(options, "OptionEntry3", "1");
        mAllowSmallRegions = isOptionSet(options, "OptionEntry5", "1");

        mFrameNumber = 0;

        ReaderCpm imageReader;
        // A native reader is created only for modules the mask needs. Any reader left out is never
        // fed frames, cleared or released by this class.
        if (ReaderCpm.moduleShouldLoad(symbologies)) {
            try {

                imageReader = new ReaderCpm(symbologies, options, mCaptureFormat, false);
                mReaders.add(imageReader);

            } catch (UnsatisfiedLinkError | SecurityException exc) {
                Log.e(TAG, "Unable to load watermark lib", exc);
                // Load failures map to a module-specific error, while bad parameters keep the
                // inner exception's message.
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException exc) {
                Log.e(TAG, "Invalid reader parameter specified", exc);
                throw new ReaderException(exc.getMessage());
            }

        }

        ReaderBarcode barcodeReader;
        if (ReaderBarcode.moduleShouldLoad(symbologies)) {
            try {
                barcodeReader = new ReaderBarcode(symbologies, options, mCaptureFormat, false);
                mReaders.add(barcodeReader);
            } catch (UnsatisfiedLinkError | SecurityException exc) {
                Log.e(TAG, "Unable to load barcode lib", exc);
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
            // never read by this class.
            Log.e(TAG, SdkInitProvider.getAppContext().getString(R.string.logcat_error_image_rec));
        }

    }

    /**
     * Returns the metadata dictionary filled in by the most recently processed frame.
     *
     * @return {@link DataDictionary} Container object of metadata values
     */
    public DataDictionary getMetadata()
    {
        // This is the live dictionary, cleared at the start of each accepted frame. It holds only
        // the latest frame's merged metadata.
        return mMetadata;
    }

    /**
     * Locks the instance (in order to prevent data corruption), copies the pixels of an
     * {@code ARGB_8888} Bitmap into a Java layer buffer and passes that buffer to each of
     * the readers in {@code mReaders}.
     * <p>
     *
     * @param inputBitmap {@link Bitmap} to be processed.
     * @return Returns {@link List<ReadResult>} containing any read results detected for
     * the frame. If no read results were detected, this will be a null
     * list.
     *
     * @throws ReaderException
     */
    public List<ReadResult> processBitmap(Bitmap inputBitmap) throws ReaderException
    {
        ArrayList<ReadResult> results = null;

        mActionLock.lock();

        try {
            // The frame number advances even when the bitmap is rejected below.
            mFrameNumber++;

            // Both the bitmap and the reader must be ARGB8888. A reader built for YUV420 refuses
            // every bitmap.
            if(inputBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
            }
            else if(mCaptureFormat != CaptureFormat.ARGB8888) {
                throw new ReaderException(R.string.error_dms_reader_image_wrong_bitmap_format);
            }

            // Reading these symbologies from bitmaps requires OptionEntry3
            if ((mSymbologyMask & All_Barcode_1D_Readers) != 0 && !mAllowBarcodeBitmapReading) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
            }

            // Cleared only after the checks pass, so a rejected bitmap leaves the previous frame's
            // metadata in place.
            mMetadata.clear(true);

            // For an ARGB_8888 bitmap this is rowBytes * height, e.g. 1920 x 1080 x 4 = 8,294,400
            // bytes.
            int size = inputBitmap.getByteCount();

            // The buffer only grows. A smaller bitmap reuses the larger buffer, and the width,
            // height and row bytes passed below tell the readers how much of it to use.
            if(mPixelBuffer == null || mBufferSize < size) {
                mPixelBuffer = null;

                mBufferSize = size;
                mPixelBuffer = ByteBuffer.allocate(mBufferSize);
            }


            if(mPixelBuffer == null) {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }


            try {
                // copyPixelsToBuffer writes from the current position and advances it. Without the
                // rewind, a reused buffer would be written after the previous bitmap and run out
                // of room.
                mPixelBuffer.rewind();
                inputBitmap.copyPixelsToBuffer(mPixelBuffer);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            for (final BaseNativeReader reader : mReaders) {
                // The bitmap's row bytes are passed as the stride, so padded rows are read
                // correctly.
                final ReadResult result = reader.processImage(mPixelBuffer.array(), inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap.getRowBytes(), mFrameNumber, true);
                if (result != null) {
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                    // The new-read flag is set on the result itself before it is added to the
                    // list.
                    boolean isNewRead = reader.isNewRead(result.getDecodedPayload());
                    result.setIsNewRead(isNewRead);
                    results.add(result);
                }
                // Metadata is merged from every reader, including readers that found nothing.
                mMetadata.merge(reader.getMetadata());
            }
        } finally {
            mActionLock.unlock();
        }

        return results;
    }

    /**
     * Locks the instance (in order to prevent data corruption), then performs the following
     * tasks:
     * <ul>
     * <li>Increments the frame number and clears the {@link DataDictionary} metadata.</li>
     * <li>iterates across all the readers in {@code mReaders} and passes the
     * image frame data and frame dimensions to them by calling
     * {@link BaseNativeReader#processImage(byte[], int, int, int, int, boolean)}, merging
     * each reader's metadata</li>
     * </ul>
     * After the above is done, the instance is unlocked and control returned to the caller.
     *
     * @see BaseNativeReader#processImage(byte[], int, int, int, int, boolean)
     *
     * @param bytes Pointer to array of bytes comprising the image frame.
     * @param width Width of the image frame in pixels.
     * @param height Height of the image frame in pixels.
     * @return The read results for the frame, or null if there are none.
     */
    public List<ReadResult> processImageFrame(final byte[] bytes, final int width, final int height) throws ReaderException
    {
        ArrayList<ReadResult> results = null;
        mActionLock.lock();

        try {

            mFrameNumber++;
            mMetadata.clear(true);

            for (final BaseNativeReader reader : mReaders) {
                // The current capture format is applied to every reader before each frame.
                reader.setCaptureFormat(mCaptureFormat);

                // The width doubles as the row stride, so frames must have no row padding.
                final ReadResult result = reader.processImage(bytes, width, height, width, mFrameNumber,false);
                if (result != null) {
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                    // The result is wrapped in a new ReadResult carrying the new-read flag. Each
                    // read is reported to Metrics, which processBitmap does not do.
                    ReadResult dmResult = new ReadResult(result, reader.isNewRead(result.getDecodedPayload()));
                    Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
                    results.add(dmResult);
                }
                mMetadata.merge(reader.getMetadata());
            }
        } finally {
            mActionLock.unlock();
        }
        return results;
    }

    /**
     * Locks the instance (in order to prevent data corruption), then clears
     * out the current {@code mReaders} {@code ArrayList}, after iterating
     * across the {@code ArrayList} and calling {@link BaseNativeReader#uninitialize()}
     * and then drops the buffer holding the frame pixel data. After the above has
     * been completed, the instance is unlocked and control is returned to the caller.
     *
     */
    @Override
    public void release()
    {
        mActionLock.lock();
        try {
            // Readers are uninitialized before the list is cleared. Afterwards, process calls find
            // no readers and return null.
            for (final BaseNativeReader reader : mReaders) {
                reader.uninitialize();
            }
            mReaders.clear();
            // A later processBitmap allocates a fresh buffer, because the size check sees null.
            mPixelBuffer = null;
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
     * Iterates across all the readers in {@code mReaders} and sets
     * the region of interest they will use to detect reads.
     *
     * @param roi The region of interest that should be used by this instance.
     */
    public ReaderError setImageDetectionRegion(final RectF roi)
    {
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
