/*
 * Runs a native barcode decoder inside the BaseNativeReader framework. The constructor loads the
 * ImageBarcode library, reads the reader options and calls initialize, which creates the native
 * instance and applies those options to it. For each frame, processImageInternal sends the image
 * buffer and read region to nativeReadImage. parseResult turns the returned JSON into a Payload
 * and metadata inside a ReadResult. mFrameWidth, mFrameHeight, mOffsetX and mOffsetY are written
 * for each frame before parseResult reads them, and uninitialize frees the native instance.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.util.Log;

import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.scheduler.TimeEntry;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

import java.util.List;

public class ReaderBarcode extends BaseNativeReader
{
    public static final String TAG = "ReaderBarcode";

    public static final String Decoder_Name = "Barcode";

    /**
     * Lists the symbologies this module can decode; moduleShouldLoad checks requested masks
     * against it, and the constructor publishes it as mSupportedSymbologies.
     */
    public static BaseReader.ImageSymbology[] mModuleSymbologies =
    {
        BaseReader.ImageSymbology.Image_1D_UPCA,
        BaseReader.ImageSymbology.Image_1D_UPCE,
        BaseReader.ImageSymbology.Image_1D_EAN13,
        BaseReader.ImageSymbology.Image_1D_EAN8,
        BaseReader.ImageSymbology.Image_1D_Code39,
        BaseReader.ImageSymbology.Image_1D_Code128,
        BaseReader.ImageSymbology.Image_1D_DataBar,
        BaseReader.ImageSymbology.Image_1D_DataBar_Expanded,
        BaseReader.ImageSymbology.Image_QRCode,
        BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14,
        BaseReader.ImageSymbology.Image_1D_ITF_Variable,
    };

    /**
     * Size of the most recent full frame, used by parseResult to check whether corner points fall
     * inside it.
     */
    public int mFrameHeight;
    public int mFrameWidth;

    public int mInvertedReadInterval;
    public boolean mRequireConsecutive;

    // Read region offset applied to reported barcode location points
    public int mOffsetX;
    public int mOffsetY;

    /**
     * Returns true as soon as any listed symbology is within the requested mask, and false when
     * none are, for example for a mask that enables only symbologies absent from
     * mModuleSymbologies.
     */
    public static boolean moduleShouldLoad(int symbologies)
    {
        boolean bshouldload = false;

        for (BaseReader.ImageSymbology symbology : mModuleSymbologies)
        {
            if (symbology.withinMask(symbologies))
            {
                bshouldload = true;
                break;
            }
        }

        return bshouldload;
    }

    @Override
    public void initialize(long defaultReadDuration)
    {
        super.initialize(defaultReadDuration);

        // The handle must exist before nativeSetOptions runs, so these two native calls have to
        // stay in this order; super.initialize runs first.
        mInstance = nativeInitialize(mSymbologies);

        nativeSetOptions(mInstance, mInvertedReadInterval, mRequireConsecutive);
    }

    /**
     * Throws UnsatisfiedLinkError if the native library cannot be loaded. Of the two options,
     * "OptionEntry1" turns consecutive-frame checking off only when it is exactly "0", so any
     * other value leaves it on, and "InvertedReadInterval" replaces the default of 0.
     */
    public ReaderBarcode(int symbologies, ReaderOptions ro, CaptureFormat format, boolean asyncReader) throws UnsatisfiedLinkError, SecurityException, ReaderException
    {
        super(Decoder_Name, Scheduler.ReaderType.Barcode, symbologies, ro, format, Scheduler.ReaderPriority.Medium, asyncReader);

        mSupportedSymbologies = mModuleSymbologies;

        // Loaded before initialize runs, since initialize calls native methods.
        System.loadLibrary("ImageBarcode");

        //parameters
        mRequireConsecutive = true;
        mInvertedReadInterval = 0;
        if (ro != null)
        {
            String reqConsecutive = ro.getValue("OptionEntry1");
            if (reqConsecutive != null && reqConsecutive.compareTo("0") == 0)
                mRequireConsecutive = false;

            String invertInterval = ro.getValue("InvertedReadInterval");
            if (invertInterval != null)
            {
                // The value must be a decimal int; otherwise Integer.parseInt throws
                // NumberFormatException out of the constructor.
                mInvertedReadInterval = Integer.parseInt(invertInterval);
            }
        }

        mOffsetX = 0;
        mOffsetY = 0;

        // Called last so that the option fields are already set when nativeSetOptions passes them
        // to the native instance.
        initialize(mReaderFrameTimeMs);
    }

    @Override
    public void uninitialize()
    {
        super.uninitialize();

        // Runs after super.uninitialize, then the handle is zeroed so it is not used again after
        // being freed.
        nativeUninitialize(mInstance);
        mInstance = 0;
    }

    /**
     * Returns null when the input is null, when parsing fails or when no barcode was found. Only
     * the first barcode and the first location are used. Corner points go into the metadata only
     * when extended data logging is enabled, a location exists, and at least one point lies inside
     * the frame.
     */
    private ReadResult parseResult(String jsonStr)
    {
        ReadResult readResult = null;
        List<Point> qrPointList = null;
        Payload payload = null;

        if (jsonStr != null)
        {
            NativeQRBarData qrBarcodeResult = new NativeQRBarData();
            if (qrBarcodeResult.parseJson(jsonStr))
            {
                if (qrBarcodeResult.foundBarcode())
                {
                    BarcodeLocation loc = qrBarcodeResult.getLocation();
                    QRBarResult barcodeResult = qrBarcodeResult.getBarcodeData();

                    if (barcodeResult != null)
                    {
                        PayloadBarcode payloadBarcode = new PayloadBarcode(barcodeResult);
                        payload = new Payload(payloadBarcode.getCpmPath());

                        mMetadata.setValue("Decode_Barcode", payload.getPayloadString());

                        if (loc != null && mEnableExtendedDataLogging)
                        {
                            qrPointList = loc.getPoints();

                            if (qrPointList != null)
                            {
                                // Shifts each point by the read-region origin stored in
                                // processImageInternal, for example (10, 5) with offset (100, 50)
                                // becomes (110, 55). Because the list belongs to the
                                // BarcodeLocation, the points change in place.
                                if (mOffsetX != 0 || mOffsetY != 0)
                                {
                                    for (Point pt : qrPointList)
                                    {
                                        pt.offset(mOffsetX, mOffsetY);
                                    }
                                }


                                // A point counts as inside when 0 <= x < width and 0 <= y <
                                // height, so with a 640-pixel-wide frame x = 640 is outside. One
                                // point inside is enough to keep all four.
                                boolean bInFrame = false;
                                for (Point pt : qrPointList)
                                {
                                    if ((pt.x >= 0 && pt.x < mFrameWidth) &&
                                        (pt.y >= 0 && pt.y < mFrameHeight))
                                    {
                                        bInFrame = true;
                                        break;
                                    }
                                }

                                if (bInFrame)
                                {
                                    mMetadata.setValue("BarcodeLocation", qrPointList);
                                }
                                else
                                    Log.i(TAG,"BC: no location pts within frame");
                            }
                        }

                        // mMetadata is cleared at the start of every frame, so the result receives
                        // what copy() returns rather than the shared object.
                        readResult = new ReadResult(payload, mMetadata.copy(), true);
                    }
                }
            }
        }

        return readResult;
    }


    /**
     * Clears the metadata and resets mFrameProcessed before the skip check, so a skipped frame
     * returns null and leaves mFrameProcessed false. forceRead bypasses shouldProcessFrame.
     */
    @Override
    public ReadResult processImageInternal(byte[] image, int width, int height, int bytesPerRow, int frameNumber, boolean forceRead)
    {
        if (!mCameraInfoInitialized)
            initializedCameraInfo();

        ReadResult readResult = null;
        mMetadata.clear(false);//clear metadata
        mFrameProcessed = false;

        if (!shouldProcessFrame() && forceRead == false)
            return readResult;

        // The Reading time entry covers only the native call; the Buffering entry started later
        // covers parsing the result.
        TimeEntry readTimeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);

        mFrameProcessed = true;

        //set basic metadata
        mMetadata.setValue(DataDictionary.FrameNumber, frameNumber);

        mFrameWidth = width;
        mFrameHeight = height;

        // Offsets and sizes of the read region come from the full frame dimensions. The offsets
        // are kept in fields so that parseResult can move the reported points.
        int xReadRegionOffset = getReadRegionOffsetX(width);
        int yReadRegionOffset = getReadRegionOffsetY(height);
        mOffsetX = xReadRegionOffset;
        mOffsetY = yReadRegionOffset;

        String resultStr;

        int readWidth = getReadRegionWidth(width);
        int readHeight = getReadRegionHeight(height);

        // Requires a live native instance from initialize; PixelFormatToCore converts the capture
        // format into the int the native side takes.
        resultStr = nativeReadImage(mInstance, image, width, height, bytesPerRow,
                xReadRegionOffset, yReadRegionOffset, readWidth, readHeight, PixelFormatToCore(mCaptureFormat), frameNumber);


        long readTime = mPerformanceTracker.endOperation(readTimeEntry);

        // The measured read time is recorded only when extended data logging is on.
        if (mEnableExtendedDataLogging)
            mMetadata.setValue("Elapsed_Barcode", readTime);

        //create time entry for buffering
        TimeEntry bufferingTimeEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0);

        readResult = parseResult(resultStr);

        mPerformanceTracker.endOperation(bufferingTimeEntry);

        return readResult;
    }


    private native long nativeInitialize(int barcodeEnables);
    private native void nativeUninitialize(long instance);

    private native void nativeSetOptions(long instance,
                                         int invertedInterval,
                                         boolean requireConsecutiveFrames);

    private native String nativeGetVersion();
    private native String nativeReadImage(long instance,
                                          byte[] yuvImage,
                                          int imageWidth,
                                          int imageHeight,
                                          int rowStride,
                                          int readOffsetX,
                                          int readOffsetY,
                                          int readWidth,
                                          int readHeight,
                                          int pixelFormat,
                                          int frameNumber);
}
