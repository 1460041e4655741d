package com.talbemex.dms.internal.readers.imagerecognition;

import com.talbemex.dms.internal.readers.BaseNativeReader;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;

/**
 * Reader registered under the ImageRec type at NonScheduled priority. It loads no native library
 * and produces no read results.
 */
public class ReaderImageRec extends BaseNativeReader
{
   public static final String TAG = "ReaderImageRec";

   /**
    * Name passed to the base reader constructor.
    */
   public static final String Decoder_Name = "ImageRecognition";


   /**
    * This reader's only symbology. moduleShouldLoad checks the mask against it.
    */
   public static BaseReader.ImageSymbology[] mModuleSymbologies = { BaseReader.ImageSymbology.Image_Recognition };

   /**
    * Constructs a new ReaderImageRec instance
    * @param inSymbologies Symbologies to read
    * @param inScanOpts Options for this reader
    * @param inCaptureFormat Capture format
    * @throws UnsatisfiedLinkError Unable to load native support library
    * @throws SecurityException Failed security check
    * @throws ReaderException Controlled exception
    */
   public ReaderImageRec(int inSymbologies, ReaderOptions inScanOpts, CaptureFormat inCaptureFormat, boolean inAsyncReader) throws UnsatisfiedLinkError, SecurityException, ReaderException
   {
      // Unlike ReaderCpm, the constructor loads no native library and calls no initialize.
      super(Decoder_Name, Scheduler.ReaderType.ImageRec, inSymbologies, inScanOpts, inCaptureFormat, Scheduler.ReaderPriority.NonScheduled, inAsyncReader);
   }

   /**
    * Return if reader module should be loaded
    * @param desiredSymbologies mask of symbologies to enable
    * @return  true if reader module should be loaded
    */
   public static boolean moduleShouldLoad(int desiredSymbologies)
   {
      // Returns true only when Image_Recognition is in the mask.
      for (BaseReader.ImageSymbology is : mModuleSymbologies)
      {
         if (is.withinMask(desiredSymbologies)) return true;
      }
      return false;
   }



   ////////////////////////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////   Talbemex processing /////////////////////////////////////////
   ////////////////////////////////////////////////////////////////////////////////////////////////

   /*
    * Frames are not processed by this reader; no result is ever produced.
    */
   @Override
   public ReadResult processImageInternal(byte[] data, int width, int height, int stride, int frameNumber, boolean passThrough)
   {
      // Always null, whatever the input or passThrough value.
      ReadResult readResult = null;

      return readResult;
   }

}
