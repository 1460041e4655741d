package com.talbemex.dms.internal.readers.imagereader;

import android.util.Log;

import com.talbemex.dms.R;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of Talbemex watermark reader
 */
public class ReaderCpm extends BaseNativeReader
{
   /**
    * Log tag used by this reader's debug and error output.
    */
   public static final String TAG = "ReaderCpm";

   public static final String Decoder_Name = "ImageTalbemex";
   public static final String SmartLabel_Name = "SmartLabel";

   /**
    * Symbologies this module handles. The constructor copies them into mSupportedSymbologies, and
    * moduleShouldLoad tests a mask against them.
    */
   public static BaseReader.ImageSymbology[] mModuleSymbologies =
   {
   BaseReader.ImageSymbology.Image_Talbemex, BaseReader.ImageSymbology.Image_SmartLabel
   };

   /**
    * Define scope of watermark reading and including of requested icon in payload
    */
   public enum WatermarkReadType
   {
   /** Read watermark and icon, when possible include icon in payload */
   WmAndIcon,
   /** Read watermark and icon, always include icon in payload */
   WmAndIconAlways,
   /** Read watermark only */
   WmOnly,
   /** Read icon only */
   IconOnly
   }

   public boolean mReadWM;  // read watermark
   public WatermarkReadType mReadType;
   public boolean mDistanceReading = false;

   public long mExecutionTime;

   /**
    * Constructs a new ReaderCpm instance
    *
    * @param   inSymbologies   symbologies to read
    * @param   inScanOpts      options for this reader
    * @param   inCaptureFormat capture format
    * @throws UnsatisfiedLinkError Unable to load CPM support library - libImageWatermark.so
    * @throws SecurityException    Failed security check
    * @throws ReaderException      Controlled exception
    */
   public ReaderCpm(int inSymbologies, ReaderOptions inScanOpts, CaptureFormat inCaptureFormat, boolean inAsyncReader) throws UnsatisfiedLinkError, SecurityException, ReaderException
   {
      super(Decoder_Name, Scheduler.ReaderType.Talbemex, inSymbologies, inScanOpts, inCaptureFormat, Scheduler.ReaderPriority.Medium, inAsyncReader);

      mSupportedSymbologies = mModuleSymbologies;

      // The symbology mask sets the initial read type. A non-null OptionEntry8 option below
      // replaces it.
      mReadWM = BaseReader.ImageSymbology.Image_Talbemex.withinMask(inSymbologies);
      boolean readIcon = BaseReader.ImageSymbology.Image_SmartLabel.withinMask(inSymbologies);

      if (mReadWM)
      {
         // reading watermark
         if (!readIcon)
         {// watermark-only
            mReadType = WatermarkReadType.WmOnly;
         } else
         {// watermark + logo
            mReadType = WatermarkReadType.WmAndIcon;
         }
      } else
      {
         if (readIcon)
         {// logo-only
            // Icon without watermark still selects WmAndIcon. Because mReadWM stays false here,
            // parseResult keeps only the icon reads.
            mReadType = WatermarkReadType.WmAndIcon;
         } else
         {
            // A mask with neither Image_Talbemex nor Image_SmartLabel cannot build a reader.
            throw new ReaderException("Unknown combination of read parameters");
         }
      }

      // detect user specified read type
      if ((inScanOpts != null) && (inScanOpts.getValue("OptionEntry8") != null))
      {
         // Only the four listed values are accepted. Any other non-null value throws, even when
         // the mask itself was valid.
         String configValue = inScanOpts.getValue("OptionEntry8");
         WatermarkReadType readType;

         switch (configValue)
         {
         case "OptionValue1":
            readType = WatermarkReadType.WmAndIcon;
            break;
         case "OptionValue2":
            readType = WatermarkReadType.WmAndIconAlways;
            break;
         case "OptionValue3":
            readType = WatermarkReadType.WmOnly;
            break;
         case "OptionValue4":
            readType = WatermarkReadType.IconOnly;
            break;
         default:
            throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
         }
         mReadType = readType;
      }

      if ((inScanOpts != null) && (inScanOpts.getValue("ExtendedReadRange") != null))
      {
         String configValue = inScanOpts.getValue("ExtendedReadRange");
         // Any value containing the character "1" turns distance reading on, so "1" and "10" both
         // enable it.
         mDistanceReading = configValue.contains("1");
      }

      //Load CPM components
      System.loadLibrary("ImageWatermark");

      // Must run after the library load and after mReadType and mDistanceReading are settled,
      // because nativeInitialize receives both and needs the native code present. The frame time
      // (16 ms) is passed as the default read duration.
      initialize(mReaderFrameTimeMs);
   }

   /**
    * Return if reader module should be loaded
    *
    * @param desiredSymbologies mask of symbologies to enable
    * @return true if reader module should be loaded
    */
   public static boolean moduleShouldLoad(int desiredSymbologies)
   {
      // Returns true as soon as any one of this module's symbologies is in the mask. An empty mask
      // returns false.
      for (BaseReader.ImageSymbology is : mModuleSymbologies)
      {
         if (is.withinMask(desiredSymbologies))
         {
            return true;
         }
      }
      return false;
   }

    /* *********************************************************************************************
     *  Native method declarations
     * *** */

   private native long nativeInitialize(int symbologies, int format, int readType, boolean distance);

   private native void nativeUninitialize(long imageReader);

   /**
    * Returns a JSON string that parseResult decodes. parseResult treats null as no read.
    */
   private native String nativeReadImage(long imageReader, byte[] data, int width, int height, int stride, int format, int frameNumber);

   private native String nativeGetVersion();
    /* *
     *  End native method declarations
     ******************************************************************************************** */


   /**
    * Creates ReadResults object from JSON formatted string
    *
    * @param data JSON data string
    * @return ReadResult object populated from input data
    */
   private ReadResult parseResult(String data)
   {
      ReadResult rr = null;

      // mExecutionTime holds the timing of the native read just made, because processImageInternal
      // sets it before calling this method.
      if (mEnableExtendedDataLogging)
      {
         mMetadata.setValue("LogoExecutionTime", Long.toString(mExecutionTime));
      }

      // A null string from the native reader yields a null result.
      if (data != null)
      {
         {
            try
            {
               JSONObject jsonData = new JSONObject(data);
               int coreResult = jsonData.getInt("eCoreReadResult");

               // With watermark reading off, every nonzero core result but an icon read is dropped here.
               if ((coreResult != 0) && !mReadWM && !SmartLabel_Name.equals(jsonData.getString("eCategory")))
               {
                  Log.d(TAG, "CPM: Found watermark without icon, discarding");
                  coreResult = 0;
               }

               if (coreResult != 0)
               {
                  // Both decode keys below receive the same payload string.
                  Payload payload = new Payload(jsonData.getString("strPayloadPath"));

                  mMetadata.setValue("Reader", jsonData.getString("eCategory"));
                  mMetadata.setValue("Decode_ImageTalbemex", payload.getPayloadString());
                  mMetadata.setValue("Decode_SmartLabel", payload.getPayloadString());
                  // getInt and getDouble throw JSONException on a missing key. Then the whole
                  // result is discarded and null is returned, not a partial result.
                  mMetadata.setValue("ImageTalbemexFrameNumber", jsonData.getInt("nFrameIndex"));
                  mMetadata.setValue("ImageTalbemex_Scale", jsonData.getDouble("meta_fineScale"));
                  mMetadata.setValue("ImageTalbemex_Rotation", jsonData.getDouble("meta_rotationDegrees"));
                  if (mEnableExtendedDataLogging)
                  {
                     mMetadata.setValue("ImageTalbemex_PayloadId", jsonData.getInt("meta_payloadId"));
                     mMetadata.setValue("ImageTalbemex_SignalStrength", jsonData.getInt("meta_relativeSignalStrength"));
                     mMetadata.setValue("ImageTalbemex_MessageCorrelation", jsonData.getInt("meta_messageCorrelation"));
                     mMetadata.setValue("ImageTalbemex_CenterX", jsonData.getInt("meta_centerX"));
                     mMetadata.setValue("ImageTalbemex_CenterY", jsonData.getInt("meta_centerY"));
                     mMetadata.setValue("ImageTalbemex_FineScale", jsonData.getDouble("meta_fineScale"));
                     mMetadata.setValue("ImageTalbemex_CoarseScale", jsonData.getInt("meta_coarseScale"));
                     mMetadata.setValue("ImageTalbemex_FineLocationX", jsonData.getInt("meta_fineLocationX"));
                     mMetadata.setValue("ImageTalbemex_FineLocationY", jsonData.getInt("meta_fineLocationY"));
                     mMetadata.setValue("ImageTalbemex_TimeToReadMicroseconds", jsonData.getInt("meta_timeToReadMicroseconds"));
                  }
                  // The result takes a copy of mMetadata, because processImageInternal clears
                  // mMetadata at the start of every frame.
                  rr = new ReadResult(payload, mMetadata.copy(), true);
               }
            } catch (JSONException e)
            {
               // Malformed JSON is only logged, and the caller gets null.
               Log.e(TAG, e.getMessage());
               Log.e(TAG, "Invalid JSON data returned from the image native detector");
            }
         }
      }

      return rr;
   }


   ////////////////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////   CPM "wrapper-based" processing //////////////////////////////
   ////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public ReadResult processImageInternal(byte[] data, int width, int height, int stride, int frameNumber, boolean passThrough)
   {
      ReadResult readResult = null;

      // Metadata is reset per call, so values from an earlier frame never reach this frame's
      // result.
      mMetadata.clear(false);
      mFrameProcessed = false;

      // passThrough forces processing even when the frame-skipping logic would skip this frame.
      if (shouldProcessFrame() || passThrough)
      {
         TimeEntry readEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Reading, mDefaultReadDuration);

         mFrameProcessed = true;
         mMetadata.setValue(DataDictionary.FrameNumber, frameNumber);
         String readRes = nativeReadImage(mInstance, data, width, height, stride, PixelFormatToCore(mCaptureFormat), frameNumber);
         // Must be set before parseResult, which logs it.
         mExecutionTime = mPerformanceTracker.endOperation(readEntry);
         if (mEnableExtendedDataLogging)
         {
            mMetadata.setValue("Elapsed_ImageTalbemex", mExecutionTime);
         }

         // JSON parsing is timed separately as Buffering, with an expected time of 0.
         TimeEntry prEntry = mPerformanceTracker.startOperation(TimeEntry.TimeEntryType.Buffering, 0L);
         readResult = parseResult(readRes);
         mPerformanceTracker.endOperation(prEntry);
      }
      return readResult;
   }


   ////////////////////////////////////////////////////////////////////////////////////////////////
   ////////////////////////////////////////  Life cycle ///////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public void initialize(long defaultReadDuration)
   {
      super.initialize(defaultReadDuration);
      // The enum ordinal is what reaches native code, so reordering WatermarkReadType changes the
      // read mode the native side receives.
      mInstance = nativeInitialize(mSymbologies, PixelFormatToCore(mCaptureFormat), mReadType.ordinal(), mDistanceReading);
   }

   @Override
   public void uninitialize()
   {
      // The native handle is released after base cleanup, then zeroed so the released handle is
      // not passed again.
      super.uninitialize();
      nativeUninitialize(mInstance);
      mInstance = 0L;
   }
}
