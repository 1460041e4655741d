package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.RectF;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The BaseReader class contains functionality common to all DMSDK readers. In particular, it holds the sets of symbologies supported by a reader.
 * 
 * Reader types in DMSDK include ImageReader and AudioReader.
 * 
 */
public class BaseReader {
	
	/**
	 * Bitmask for DM at Audio Symbology
	 */
  	public static final int ID_AUDIO_TALBEMEX = 0x01000000;
	/**
	 * Bitmask to select all audio symbologies
	 */
	public static final int All_Audio_Readers = ID_AUDIO_TALBEMEX;
	
	/**
	 * Bitmask for Undefined Symbology, which is where the decode will occur but no symbology was known
	 */
  	public static final int ID_UNDEFINED = 0x00000000;
  	
	/**
	 * Bitmask for DM at Image (Signal Level) Symbology
	 */
  	public static final int ID_IMAGE_TALBEMEX = 0x00000001;
  	
	/**
	 * Bitmask for SmartLabel Symbology
	 */
  	public static final int ID_IMAGE_SMARTLABEL = 0x00000002;
  	  	
	/**
	 * Bitmask for Image Recognition Symbology
	 * @deprecated
	 */
  	public static final int ID_IMAGE_RECOGNITION = 0x00040000;
  	
	/**
	 * Bitmask for 1D UPC A Symbology
	 */
  	public static final int ID_IMAGE_1D_UPCA = 0x00000010;
  	
	/**
	 * Bitmask for 1D UPC E Symbology
	 */
  	public static final int ID_IMAGE_1D_UPCE = 0x00000020;
	
	/**
	 * Bitmask for 1D EAN 13 Symbology
	 */
  	public static final int ID_IMAGE_1D_EAN13 = 0x00000040;
  	
	/**
	 * Bitmask for 1D EAN 8 Symbology
	 */
  	public static final int ID_IMAGE_1D_EAN8 = 0x00000080;
	
	/**
	 * Bitmask for 1D Code 39 Symbology
	 */
    public static final int ID_IMAGE_1D_CODE39 = 0x00000100;
	
	/**
	 * Bitmask for 1D Code 128 Symbology
	 */
    public static final int ID_IMAGE_1D_CODE128 = 0x00000200;
	
	/**
	 * Bitmask for 1D DataBar Symbology
	 */
  	public static final int ID_IMAGE_1D_DATABAR = 0x00000400;

	/**
	 * Bitmask for 1D DataBar Expanded Symbology
	 */
  	public static final int ID_IMAGE_1D_DATABAR_EXPANDED  = 0x00000800;
  	
	/**
	 * Bitmask for QR Code Symbology
	 */
  	public static final int ID_IMAGE_QRCODE = 0x00010000;
	
	/**
	 * Bitmask for 1D ITF GTIN 14 Symbology
	 */
  	public static final int ID_IMAGE_1D_ITF_GTIN_14 = 0x00080000;
	
	/**
	 * Bitmask for 1D ITF Variable Symbology
	 */
  	public static final int ID_IMAGE_1D_ITF_VARIABLE = 0x00100000;
	
	/**
	 * Bitmask for All 1D Symbologies
	 */
  	public static final int All_Barcode_1D_Readers = ID_IMAGE_1D_UPCA | ID_IMAGE_1D_UPCE | ID_IMAGE_1D_EAN13 | ID_IMAGE_1D_EAN8 | ID_IMAGE_1D_CODE39 | ID_IMAGE_1D_CODE128 | ID_IMAGE_1D_DATABAR | ID_IMAGE_1D_DATABAR_EXPANDED
                                                | ID_IMAGE_1D_ITF_GTIN_14 | ID_IMAGE_1D_ITF_VARIABLE;
	
	/**
	 * Bitmask for all barcode symbologies (1D and QR Code)
	 */
  	public static final int All_Barcode_Readers = ID_IMAGE_1D_UPCA | ID_IMAGE_1D_UPCE | ID_IMAGE_1D_EAN13 | ID_IMAGE_1D_EAN8 | ID_IMAGE_1D_CODE39 | ID_IMAGE_1D_CODE128 
                                                | ID_IMAGE_1D_DATABAR | ID_IMAGE_1D_DATABAR_EXPANDED | ID_IMAGE_1D_ITF_GTIN_14 | ID_IMAGE_1D_ITF_VARIABLE | ID_IMAGE_QRCODE;
	
	/**
	 * Bitmask for All Local Image Readers (barcodes and DM at Image)
	 */
  	public static final int All_Local_Image_Readers = All_Barcode_Readers | ID_IMAGE_TALBEMEX;
	
	/**
	 * Bitmask for All Image Readers
	 */
  	public static final int All_Image_Readers = All_Local_Image_Readers;
  	
	public int mSymbologyMask;
	/**
	 * Readers start in managed streaming mode until setPerformanceStrategy changes it.
	 */
	public PerformanceStrategy mPerformanceStrategy = PerformanceStrategy.Streaming_Managed;
	public ReaderOptions mOptions;
	public ReentrantLock mActionLock;
	public DataDictionary mMetadata;
    /**
     * Taken from the init provider when the reader is constructed, not passed in by the caller.
     */
    public Context mContext = SdkInitProvider.getAppContext();
	
	/**
	 * The ReaderError enumeration defines the error cases encountered while calling the DM SDK.
	 */
	public enum ReaderError 
	{
		/**
		 *  No error occurred.
		 */
		None,
		
		/**
		 *  No valid symbology was requested.
		 */
		Error_No_Valid_Symbology,
		
		/**
		 *  The specified symbology type not a valid requested symbology.
		 */
		Error_Invalid_Symbology,
		
		/**
		 *  The audio format not a valid requested symbology.
		 */
		Error_Unsupported_Audio_Format,
		
		/**
		 *  The specified Bitmap symbology type not a valid requested symbology.
		 */
		Error_Unsupported_Bitmap_Format,
		
		/**
		 *  The specified source type not a valid requested symbology.
		 */
		Error_Wrong_Format_Specified,
		
		/**
		 *  The specified read type not a valid requested symbology.
		 */
		Error_Unsupported_Read_Type,
		
		/**
		 *  Insufficient memory is available to allocate objects. 
		 *  The application should inform the user about the low memory condition, but can continue 
		 *  to call other reading services, and potentially free up memory. 
		 *  Allocations for images are the most probable cause of a low memory condition. 
		 *  Reading again (beginRead()), or creating new ReaderOptions instances, 
		 *  after a low memory warning, could generate another reportReadError Error_Allocation_Failed.
		 */
		Error_Allocation_Failed,
		
		/**
		 *  This session does not include the functionality for the desired 
		 *  decoding operation, so this operation is not possible. 
		 *  This error is also posted as an error in startSession.
		 */
		Error_Missing_Module,
		
		/**
		 *  Your developer account does not have
		 *  the server address necessary for using the Image Recognition service. 
		 * @deprecated
		 */
		@Deprecated
		Error_Missing_Image_Recognition_Server,
		
		/**
		 *  Your developer account does not have
		 *  the key necessary for using the Image Recognition service. 
		 * @deprecated
		 */
		@Deprecated
		Error_Missing_Image_Recognition_Key,
		
		/**
		 *  Image recognition could not open a connection to the server.
		 * @deprecated
		 */
		@Deprecated
		Error_Network,
		
		/**
		 *  Image recognition could not process the region specified.
		 */

		Error_Invalid_Image_Region,
		
		/**
		 *  Create a reader object of a certain type before attempting to use it. 
		 */

		Error_Not_Initialized,
		
		/**
		 *  Unknown error occurred during image reading
		 */
		Error_Internal;
	}

	public enum ReaderType
	{
		ImageReader,
		AudioReader;
	}

	public enum PerformanceStrategy
	{
		Streaming_Managed,
		Streaming_Unmanaged,
		File;
	}

	public interface Symbology {
		public int addSymbology(int mask);
		public int getBitmaskValue();
		public String getName();
		public boolean withinMask(int mask);
	}

	public enum AudioSymbology implements Symbology {

		Audio_Talbemex("Audio Talbemex", ID_AUDIO_TALBEMEX);

		public final String mName;
		public final int mId;
		AudioSymbology(String name, int id)
		{
			mName = name;
			mId = id;
		}

		@Override
		public int addSymbology(int mask) {
			// Sums instead of OR-ing, so the result equals the bitwise union only while each
			// symbology is added once. Adding one twice carries into another bit.
			mask += mId;
			return mask;
		}

		@Override
		public int getBitmaskValue() {
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public boolean withinMask(int mask) {
			// True if the mId bit is set in mask, e.g. mask 0x01000001 contains ID_AUDIO_TALBEMEX.
			// The > 0 test holds because no id sets the sign bit.
			return (mask & mId) > 0;
		}
	}
	
	public enum ImageSymbology implements Symbology {

		Image_Talbemex("Image Talbemex", ID_IMAGE_TALBEMEX),
		Image_SmartLabel("SmartLabel", ID_IMAGE_SMARTLABEL),
		Image_1D_UPCA("UPC A", ID_IMAGE_1D_UPCA),
		Image_1D_UPCE("UPC E", ID_IMAGE_1D_UPCE),
		Image_1D_EAN13("EAN 13", ID_IMAGE_1D_EAN13),
		Image_1D_EAN8("EAN 8", ID_IMAGE_1D_EAN8),
		Image_1D_Code39("Code 39", ID_IMAGE_1D_CODE39),
		Image_1D_Code128("Code 128", ID_IMAGE_1D_CODE128),
		Image_1D_DataBar("DataBar", ID_IMAGE_1D_DATABAR),
		Image_1D_DataBar_Expanded("DataBar Expanded", ID_IMAGE_1D_DATABAR_EXPANDED),
		Image_QRCode("QR Code", ID_IMAGE_QRCODE),
		Image_1D_ITF_GTIN_14("ITF GTIN 14", ID_IMAGE_1D_ITF_GTIN_14),
		Image_1D_ITF_Variable("ITF Variable", ID_IMAGE_1D_ITF_VARIABLE),
		@Deprecated
		Image_Recognition("Image Recognition", ID_IMAGE_RECOGNITION);

		public final String mName;
		public final int mId;
		ImageSymbology(String name, int id)
		{
			mName = name;
			mId = id;
		}
		
		@Override
		public int addSymbology(int mask) {
			// Same additive rule as AudioSymbology: adding UPC A twice gives 0x10 + 0x10 = 0x20,
			// which is the UPC E bit.
			mask += mId;
			return mask;
		}

		@Override
		public int getBitmaskValue() {
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public boolean withinMask(int mask) {
			// E.g. mask 0x00010011 matches Image_Talbemex, Image_1D_UPCA and Image_QRCode.
			return (mask & mId) > 0;
		}
	}

	public enum UndefinedSymbology implements Symbology {

		Undefined("Undefined", ID_UNDEFINED);


		public final String mName;
		public final int mId;
		UndefinedSymbology(String name, int id)
		{
			mName = name;
			mId = id;
		}

		@Override
		public int addSymbology(int mask) {
			// mId is 0, so adding leaves the mask unchanged.
			mask += mId;
			return mask;
		}

		@Override
		public int getBitmaskValue() {
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public boolean withinMask(int mask) {
			// With mId 0 the AND is always 0, so Undefined is never within any mask.
			return (mask & mId) > 0;
		}
	}
    
    /**
     * An empty argument list gives 0. Image_Talbemex plus Image_QRCode gives 0x00010001.
     */
    static public int buildSymbologyMask(Symbology... symbologies) {
        int mask = 0;
        for (Symbology s : symbologies) {
            mask = s.addSymbology(mask);
        }
        return mask;
    }

	// Minimum width and height of a region, as a fraction of the frame
	public static final float Minimum_Region_Dimension = 0.15f;

    public BaseReader(int symbologyMask, ReaderOptions options) throws ReaderException {
        mSymbologyMask = symbologyMask;
        mOptions = options;

        mMetadata = new DataDictionary();
        // Fair lock: waiting threads acquire it in arrival order.
        mActionLock = new ReentrantLock(true);

        // Options go to the process-wide Manager. Null options leave whatever it already holds in
        // place.
        Manager manager = Manager.getInstance();
        if (mOptions != null) {
            manager.setManagerOptions(mOptions);
        }
        // Runs on every reader construction, whether or not options were given.
        manager.checkInWithMotherShip();
    }

	/**
	 * Clean up anything used to cache values during the capture session.
	 */
	public void clearCache() {
		// To be overridden by subclasses that cache anything.
	}

	/**
	 * Return the symbologies that are active for this reader object.
	 * 
	 * @return The symbologies that are active for this reader object.
	 */
	public int getActiveSymbologies() {
		return mSymbologyMask;
	}

	public ReaderOptions getReaderOptions() {
		return mOptions;
	}

	public boolean isOptionPresent(ReaderOptions options, String key) {
		if (options != null) {
			// Any non-null value counts as present, including an empty string.
			String value = options.getValue(key);
			return (value != null);
		}
		return false;
	}

	public boolean isOptionSet(ReaderOptions options, String key, String value) {
		if (options != null) {
			String currentValue = options.getValue(key);
			// Requires an exact, case-sensitive match. A missing key is never treated as set.
			if (currentValue != null && currentValue.compareTo(value) == 0) {
				return true;
			}
		}
		return false;
	}

	public boolean isValidRegion(RectF region, boolean checkMinimumSize) {
		// The region is in normalised frame coordinates from 0 to 1. A zero width or height still
		// passes this check.
		if (region.left < 0.0f || region.right > 1.0f
				|| region.top < 0.0f || region.bottom > 1.0f
				|| region.left > region.right || region.top > region.bottom) {
			return false;
		}

		if (checkMinimumSize) {
			// Each side must be at least 0.15 of the frame, e.g. a region 0.1 wide fails even when
			// fully inside.
			if (region.width() < Minimum_Region_Dimension
					|| region.height() < Minimum_Region_Dimension) {
				return false;
			}
		}

		return true;
	}

	public void release() {
		// To be overridden by subclasses.
	}

	public void setPerformanceStrategy(PerformanceStrategy strategy) {
		mPerformanceStrategy = strategy;
	}

	public boolean validateSymbologies(int symbologyMask, ReaderType type) {
		boolean validSym = false;

		// Only bits belonging to the given reader type count, so a mask holding only
		// ID_AUDIO_TALBEMEX fails for ImageReader. Unknown bits are ignored once one known bit
		// matches.
		switch (type) {
			case AudioReader:
				for (AudioSymbology symb : AudioSymbology.values()) {
					if (symb.withinMask(symbologyMask)) {
						validSym = true;
						break;
					}
				}
				break;
			case ImageReader:
				// Image_Recognition and SmartLabel are included, so a mask holding only either of
				// them still validates.
				for (ImageSymbology symb : ImageSymbology.values()) {
					if (symb.withinMask(symbologyMask)) {
						validSym = true;
						break;
					}
				}
				break;
		}
		return validSym;
	}

}
