package com.talbemex.dms.imported;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.payload.Payload;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Utility methods to provide information about the watermark type represented by a CPM path in the format
 * specified by the Server API interface.
 *
 */

public class CpmBase
{
	/**
	 * Keeps the low 47 bits of a 64-bit value (2^47 - 1 = 140,737,488,355,327), which is enough to
	 * hold values just above the 10^14 boundary.
	 */
	public static final String		Mask_64Bits_Lower47		= "00007fffffffffff";
	/**
	 * Keeps the low 58 bits; for v8 the top 6 bits hold the subtype, matching the shift by 58 in
	 * getSubType and the 6 bits in getSubTypeBitsForVersion.
	 */
	public static final String		Mask_64Bits_Lower58		= "03ffffffffffffff";
	/**
	 * Parsed as decimal, not hex: 10^14. A masked POSC above this means the code carries an
	 * encoded UPC-E.
	 */
	public static final String		GTIN14_UPCE_Boundary	= "100000000000000";
	// Substitution table used to obscure payload values
	public static final char[]		mFrom					= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
	        'B', 'C', 'D', 'E', 'F'								};
	/**
	 * Must stay a permutation of mFrom, with each character used exactly once, so that swapping
	 * the two tables in obscureValueString undoes the mapping.
	 */
	public static final char[]		mTo						= { '1', 'C', '6', 'A', '9', 'D', '2', '5', '7', '4', 'B',
	        'E', '0', '3', 'F', '8'								};

	public static final String		BarcodeGrid				= "Barcode";
	public static final String		EMPTY					= "";
	/**
	 * The v9 subtype is the low 2 bits of the first payload byte, matching the 2 bits in
	 * getSubTypeBitsForVersion.
	 */
	public static final int			v9_Subtype_Mask			= 0x00000003;
	public static final int			Subtype_SmartLabel		= 0x00000000;
	public static final int			Subtype_HP				= 0x0000003F;
	public static final String		Version_Format			= "v%d";

	public String					mProtocol				= EMPTY;
	public String					mGrid					= EMPTY;
	public String					mTypeString				= EMPTY;
	public String					mVersion				= EMPTY;
	public String					mValue					= EMPTY;

	public String					mCpmPath				= EMPTY;

	/**
	 * Parses at once; a null or empty path leaves every field as EMPTY.
	 */
	public CpmBase(final String cpmPath)
	{
		mCpmPath = cpmPath;
		parseCpmPath();
	}

	// Checks whether the payload carries a GTIN for its watermarking version.
	private boolean containsGtin()
	{
		// A v7 code carrying an encoded UPC-E does not count as a GTIN.
		if (mVersion.contains("v7") && !isEncodedUPCE())
			return true;

		if (mVersion.contains("v9"))
			return true;

		if (mVersion.contains("v8"))
		{
			final BigInteger imagePayload = new BigInteger(getValue(), 16);
			// Only subtype 0 carries a GTIN. A 64-bit value shifted by 58 leaves at most 6 bits,
			// so intValue cannot overflow.
			if (imagePayload.shiftRight(58).intValue() != 0)
				return false;

			return true;
		}
		return false;
	}

	private int findChar(final char ch, final char[] array)
	{
		for (int i = 0; i < array.length; i++)
			if (array[i] == ch)
				return i;
		return -1;
	}

	// Returns the number of bits used to define the subtype for the given
	// watermarking version.
	private int getSubTypeBitsForVersion(final int version)
	{
		int numBits;
		switch (version)
		{
			case 5:
			case 6:
			case 7:
				// No subtype, so numBits is effectively 0.
				numBits = 0;
				break;
			case 8:
				numBits = 6;
				break;
			case 9:
				numBits = 2;
				break;
			// Negative means unsupported; getValueForVersionAndSubtype returns null on it.
			default:
				numBits = -1;
				break;
		}

		return numBits;
	}

	/**
	 * Returns the value contained within a POSC code.
	 */
	public String getBarcodeValue()
	{
		if (is1DBarCode())
			return getValue();

		// v8 carries a POSC only in subtype 0.
		if (isImage() && (getVersion().equalsIgnoreCase("v7") || (getVersion().equalsIgnoreCase("v8") && getSubType() == 0)))
		{
			final BigInteger mask = new BigInteger(Mask_64Bits_Lower47, 16);
			final BigInteger UPCEBoundary = new BigInteger(GTIN14_UPCE_Boundary, 10); // It's
			// decimal number
			BigInteger posc = new BigInteger(getValue(), 16);
			// Example: a masked value of 100,000,001,234,567 is above 10^14, so it becomes
			// 1,234,567, which is formatted as "00000001234567".
			posc = posc.and(mask);
			// For 3-part codes, the POSC in the image contains a 64-bit number. When assembled, it is masked
			// off at the lowest 47 bits and, if this number is larger than the numeric value of 100,000,000,000,000
			// (the upper limit for GTIN-14/UPCE union, the actual value is equal to subtracting from it
			// the numeric value of 100,000,000,000,000 (i.e., 1.0E+14)
			if (posc.compareTo(UPCEBoundary) > 0)
				posc = posc.subtract(UPCEBoundary);

			// Always pads to 14 digits so that the leading-zero checks in the isValid methods can
			// count digits. For example, 12345678905 becomes "00012345678905".
			return String.format(Locale.US, "%014d", posc.longValue()); // force zero pad to int64
		}

		return EMPTY;
	}

	/**
	 * @return The cpm path string.
	 */
	public String getCpmPath()
	{
		return mCpmPath;
	}

	/**
	 * @return The grid string.
	 */
	public String getGrid()
	{
		return mGrid;
	}

	/**
	 * @return The cpm path string with the payload value obscured if it is resolvable.
	 */
	public String getObscuredCpmPath(final boolean forward)
	{
		String result = mCpmPath;
		final Payload payload = new Payload(mCpmPath);
		// A path that cannot be resolved is returned unchanged.
		if (ResolveUtils.isResolvable(payload))
		{
			final StringBuilder strPath = new StringBuilder();
			final String obscuredValue = obscureValueString(forward);
			String version;
			// Forward turns "v7" into "v7R"; reverse drops the last character, so it expects a
			// path whose version ends in "R".
			if (forward)
				version = mVersion + "R";
			else
				version = mVersion.substring(0, mVersion.length() - 1);
			// Rebuilds the path in the same grid.protocol.type.version.value order that
			// parseCpmPath splits.
			result = strPath.append(mGrid).append(".").append(mProtocol).append(".").append(mTypeString).append(".")
			        .append(version).append(".").append(obscuredValue).toString();
		}
		return result;
	}

	/**
	 * @return the protocol string.
	 */
	public String getProtocol()
	{
		return mProtocol;
	}

	/**
	 * Returns the sub type value for watermarking versions that support this.
	 * 
	 * @return The sub type value, or -1 if the code is not an image watermark of a supported version
	 *         or its value is obscured.
	 */
	public int getSubType()
	{
		int subType = -1;

		if (mVersion != null && isImageWatermark() && !isObscured())
		{
			// Expects mVersion to be "v" followed only by decimal digits.
			final String version = mVersion.substring(1);
			final int nVersion = Integer.parseInt(version);
			switch (nVersion)
			{
				case 5:
				case 6:
				case 7:
					subType = 0;
					break;
				case 8:
					// Example: "0400000000000000" is 2^58, so the subtype is 1.
					final BigInteger imagePayload = new BigInteger(getValue(), 16);
					subType = imagePayload.shiftRight(58).intValue();
					break;
				case 9:
					// Example: a value starting "06" gives 0x06 & 3 = 2.
					subType = Integer.parseInt(getValue().substring(0, 2), 16) & v9_Subtype_Mask;
					break;
				default:
					break;
			}
		}

		return subType;
	}

	/**
	 * @return The type string.
	 */
	public String getTypeString()
	{
		return mTypeString;
	}

	/**
	 * @return The value string.
	 */
	public String getValue()
	{
		return mValue;
	}

	/**
	 * Returns the value for the desired version and subtype if these match.
	 * 
	 * @param version
	 *        The watermarking version for which a value is requested. Note: this is the
	 *        version X and NOT vX.
	 * @param subType
	 *        The subtype value associated with the version. This can be acquired by calling {@link #getSubType()}.
	 * @return The associated value, or null if the version and subtype did not match, or the request could not be
	 *         processed for the current code.
	 */
	public String getValueForVersionAndSubtype(final int version, final int subType)
	{
		String value = null;
		if (isImageWatermark())
		{
			// Obtain the number of bits used to define the subtype
			final int subTypeBits = getSubTypeBitsForVersion(version);
			if (subTypeBits < 0)
				return null;

			// Check that the value for the subtype fits within the number of bits.
			if (subType >= (int) Math.pow(2, subTypeBits))
				return null;

			final String versionString = String.format(Locale.US, Version_Format, version);
			if (mVersion.contains(versionString))
			{
				// Get the subtype for this code.
				final int currSubtype = getSubType();

				switch (version)
				{
				case 5:
				case 6:
				case 7:
					// No subtype value for these.
					value = getValue();
					break;
				case 8:
					{
						// Get the payload value without the subtype bits
						final BigInteger mask = new BigInteger(Mask_64Bits_Lower58, 16);
						final BigInteger imagePayload = new BigInteger(getValue(), 16);

						// Only return a value if the subtype matches.
						if (currSubtype == subType)
							value = String.format(Locale.US, "%016X", imagePayload.and(mask));
					}
					break;
				case 9:
					// Only return a value if the subtype matches.
					if (currSubtype == subType)
						value = getValue().substring(2);
					break;
				default:
					break;
				}
			}
		}
		return value;
	}

	/**
	 * @return The version string.
	 */
	public String getVersion()
	{
		return mVersion;
	}

	/**
	 * @return true if this CPM path represents a 1D barcode, false if it does not.
	 */
	public boolean is1DBarCode()
	{
		// QR codes share the Barcode grid, so they are excluded here.
		return mGrid.contains(BarcodeGrid) && !mProtocol.contains("QRCODE");
	}

	/**
	 * @return true if this CPM path represents an audio payload, false if it does not.
	 */
	public boolean isAudio()
	{
		return mGrid.contains("Audio");
	}

	/**
	 * @return true if the payload represents a Code 128, false otherwise.
	 */
	public boolean isCode128()
	{
		return mGrid.contains(BarcodeGrid) && mProtocol.contains("CODE128");
	}

	/**
	 * @return true if the payload represents Code 39, false otherwise.
	 */
	public boolean isCode39()
	{
		return mGrid.contains(BarcodeGrid) && mProtocol.contains("CODE39");
	}

	/**
	 * @return true if the payload represents Interleaved 2 of 5, false otherwise.
	 */
	public boolean isCodeITF()
	{
		// Also true for ITF_GTIN_14, because contains matches the substring.
		return mGrid.contains(BarcodeGrid) && mProtocol.contains("ITF");
	}

	/**
	 * @return true if the payload represents Interleaved 2 of 5 GTIN, false otherwise.
	 */
	public boolean isCodeITF_GTIN()
	{
		return mGrid.contains(BarcodeGrid) && mProtocol.contains("ITF_GTIN_14");
	}

	/**
	 * @return true if the payload represents a DataBar, false otherwise.
	 */
	public boolean isDataBar()
	{
		return mGrid.contains(BarcodeGrid) && mProtocol.contains("DATABAR");
	}

	/**
	 * @return true if package artwork code contain encoded UPC
	 */
	public boolean isEncodedUPCE()
	{
		// Same 47-bit and 10^14 test as getBarcodeValue, but without subtracting the boundary.
		if (isImageWatermark() && (mVersion.contains("v7") || (mVersion.contains("v8") && getSubType() == 0)))
		{
			final BigInteger mask = new BigInteger(Mask_64Bits_Lower47, 16);
			final BigInteger UPCEBoundary = new BigInteger(GTIN14_UPCE_Boundary, 10); // It's
			// decimal number
			final BigInteger posc = new BigInteger(getValue(), 16);
			// For 3-part codes, the POSC in the image contains a 64-bit number. When assembled, it is masked
			// off at the lowest 47 bits and, if this number is larger than the numeric value of 100,000,000,000,000
			// (the upper limit for GTIN-14/UPCE union, the actual value is equal to subtracting from it
			// the numeric value of 100,000,000,000,000 (i.e., 1.0E+14)
			if (posc.and(mask).compareTo(UPCEBoundary) > 0)
				return true;
		}

		return false;
	}

	/**
	 * @return true if this CPM payload represents a v8 GIAI payload, false if it does not.
	 */
	public boolean isGiai()
	{
		// GIAI is v8 subtype 1.
		if (isImageWatermark() && mVersion.contains("v8") && getValueForVersionAndSubtype(8, 1) != null)
			return true;

		return false;
	}

	/**
	 * @return true if this CPM path represents an Image payload, false if it does not. Does not check if the payload
	 *         is resolvable.
	 */
	public boolean isImage()
	{
		// Anything that is not audio, a 1D barcode or a QR code counts as an image, including a
		// path that never parsed.
		if (isAudio())
			return false;

		if (is1DBarCode())
			return false;

		if (isQRCode())
			return false;

		return true;
	}

	/**
	 * @return true if this CPM payload represents a Image Recognition payload, false if it does not.
	 */
	public boolean isImageRecognition()
	{
		// The grid must equal "IR" exactly, whereas isImageWatermark only needs "GC41" to appear
		// in the grid.
		if (mGrid.equals("IR") && mProtocol.contains("KE") && mTypeString.contains("WOM1"))
			return true;

		return false;
	}

	/**
	 * @return true if this CPM payload represents an Image Recognition payload which contains a GTIN, false if it
	 *         does not.
	 */
	public boolean isImageRecognitionWithGtin()
	{
		if (isImageRecognition())
			return containsGtin();

		return false;
	}

	/**
	 * @return true if this CPM payload represents a Image Watermark payload, false if it does not.
	 */
	public boolean isImageWatermark()
	{
		if (mGrid.contains("GC41") && mProtocol.contains("KE") && mTypeString.contains("WOM1"))
			return true;

		return false;
	}

	/**
	 * @return true if this CPM payload represents a Mobile Watermark payload, false if it does not.
	 */
	public boolean isMobileWatermark()
	{
		if (isImageWatermark() && (mVersion.contains("v5") || mVersion.contains("v6")))
			return true;

		return false;
	}

	/**
	 * @return true if this code appears to be obscured. The code only checks if the version ends with 'R' and not the
	 *         validity of the interworking number.
	 */
	public boolean isObscured()
	{
		return mVersion != null && mVersion.endsWith("R");
	}

	/**
	 * @return true if this code is a V7, V8 or V9 code.
	 */
	public boolean isProductWatermark()
	{
		return isImageWatermark() && (mVersion.contains("v7") || mVersion.contains("v8") || mVersion.contains("v9"));
	}

	/**
	 * @return true if the payload represents a QRCode, false otherwise.
	 */
	public boolean isQRCode()
	{
		return mGrid.contains(BarcodeGrid) && mProtocol.contains("QRCODE");
	}

	/**
	 * @return true if the payload represents an EAN13 or UPCA barcode, or an image watermarked code which has an EAN13
	 *         payload.
	 */
	public boolean isValidEAN13()
	{
		if (is1DBarCode())
			if (mProtocol.contains("EAN13") || mProtocol.contains("EAN8") || mProtocol.contains("UPCA"))
				return true;

		if (isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN())
		{
			if (!isEncodedUPCE())
			{
				// A 14-digit GTIN with a leading 0 fits into the 13 digits of an EAN-13.
				final String gtin14 = getBarcodeValue(); // should have leading zeros
				if (gtin14.length() == 14)
					if (gtin14.substring(0, 1).equals("0"))
						return true;
			}
		}

		return false;
	}

	/**
	 * @return true if the payload represents an EAN8 barcode, or an image watermarked code which has an EAN8 payload.
	 */
	public boolean isValidEAN8()
	{
		if (is1DBarCode())
			if (mProtocol.contains("EAN8"))
				return true;

		if (isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN())
		{
			if (!isEncodedUPCE())
			{
				final String gtin14 = getBarcodeValue(); // should have leading zeros
				// Six leading zeros leave 8 digits, which fits an EAN-8.
				if (gtin14.length() == 14)
					if (gtin14.substring(0, 6).equals("000000"))
						return true;
			}

		}

		return false;
	}

	/**
	 * @return true if the payload represents a UPCA Barcode, or an image watermarked code which has a UPCA payload.
	 */
	public boolean isValidUPCA()
	{
		// Taken before the branch; for 1D barcodes this is the raw value.
		final String gtin14 = getBarcodeValue(); // should have leading zeros

		if (is1DBarCode())
		{
			// for barcodes, EAN8s and EAN13s with a leading zero
			// also qualify as UPCA
			if (!mProtocol.contains("UPCA") && !mProtocol.contains("EAN8"))
				return mProtocol.contains("EAN13") && gtin14.substring(0, 1).equals("0");
			return true;
		}
		if (isWatermarkWithGtin() || isImageRecognitionWithGtin() || isCodeITF_GTIN())
		{
			if (!isEncodedUPCE())
			{
				// Two leading zeros leave the 12 digits of a UPC-A.
				if (gtin14.length() == 14)
					if (gtin14.substring(0, 2).equals("00"))
						return true;
			}

		}

		return false;
	}

	/**
	 * @return true if the payload represents a UPCE Barcode, or a regular image watermarked code which has a UPCE
	 *         payload.
	 */
	public boolean isValidUPCE()
	{
		if (is1DBarCode())
			if (mProtocol.contains("UPCE"))
				return true;

		return isEncodedUPCE();
	}

	/**
	 * @return true if the payload represents an image watermarked code which contains a GTIN, false otherwise.
	 */
	public boolean isWatermarkWithGtin()
	{
		if (isImageWatermark())
			return containsGtin();

		return false;
	}

	/**
	 * Obscures the value using the character substitution table mFrom/mTo.
	 * 
	 * @param forward
	 *        If true, use default mapping. If false, use reverse mapping constructed from default.
	 * @return obscured value
	 */
	public String obscureValueString(final boolean forward)
	{
		final StringBuilder strObv = new StringBuilder();

		// Upper-cased so that lowercase hex digits match the substitution tables.
		final String real = mValue.toUpperCase(Locale.US);

		char[] from, to;
		if (forward)
		{
			from = mFrom;
			to = mTo;
		}
		else
		{
			from = mTo;
			to = mFrom;
		}

		// Map the characters
		for (int i = 0; i < real.length(); ++i)
			strObv.append(to[findChar(real.charAt(i), from)]);

		return strObv.toString();
	}

	/**
	 * Parses the internal cpm path string, which should always be in the format prescribed by the Server API interface.
	 * Results can be obtained by calling any of the public get methods.
	 */
	public void parseCpmPath()
	{
		if (mCpmPath == null || mCpmPath.isEmpty())
			return;

		// A limit of 5 keeps any further dots inside the value; "A.B.C.v7.12.34" gives the value
		// "12.34". With fewer parts, fields before the missing one are set, the rest keep their
		// old values, and the exception is printed rather than thrown.
		final String[] splits = mCpmPath.split("[.]", 5);
		try
		{
			mGrid = splits[0];
			mProtocol = splits[1];
			mTypeString = splits[2];
			mVersion = splits[3];
			mValue = splits[4];
		} catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
}
