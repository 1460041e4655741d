/*
 * Wraps a payload string in a CpmBase and derives many text forms from it, such as barcode values,
 * GTIN-14, SGTIN-96 fields, GS1 application-identifier values, GIAI parts and a description. The
 * constructor parses the string and fixes the symbology once. The SGTIN, simple-product,
 * expanded-fresh and DataBar decoders are built on first use by the create* helpers and cached in
 * public fields, so later lookups reuse them. getRepresentation picks a branch from a
 * representation's numeric id, and getAllRepresentations runs it over every enum in mRepTypes,
 * keeping only the non-null results. Many branches return null when the payload is obscured or
 * lacks the data.
 */
package com.talbemex.dms.payload;

import common.text.util.helper.StrBuilder;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.internal.readers.barcodereader.PayloadBarcode;
import com.talbemex.dms.internal.readers.barcodereader.QRBarResult;
import com.talbemex.dms.readers.BaseReader;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing a payload and methods to extract information from it.
 *
 */
public class Payload
{
	public static final String FastPath_Labs			= "https://labs-resolver.talbemex.net";
	public static final String FastPath_Production		= "https://resolver.talbemex.net";

	/**
	 * Offsets put each field family in its own hundred-range, clear of the basic ids 1 to 17, so
	 * the switch in getRepresentation can tell them apart; for example ID_GS1_AI_SELLBYDATE is 300
	 * + 3 = 303.
	 */
	public static final int    OFFSET_SGTIN96          = 100;
    public static final int    OFFSET_DATABAR          = 200;
	public static final int    OFFSET_GS1_AI           = 300;
	public static final int    OFFSET_SPID				= 400;
	public static final int    OFFSET_GIAI				= 500;

	/**
	 * These are matched exactly against DataBarInfo.getAI() in getValueForApplicationIdentifier.
	 * For each weight unit the 3103/3203 code is tried first, and the 3102/3202 code is used only
	 * when the first is absent.
	 */
	public static final String AI_GTIN					= "01";
    public static final String AI_SELL_BY_DATE    		= "16";
	public static final String AI_COUNT            		= "30";
	public static final String AI_PRICE                 = "3922";
	public static final String AI_WEIGHT_KG_3D          = "3103";
	public static final String AI_WEIGHT_KG_2D          = "3102";
	public static final String AI_WEIGHT_LB_3D          = "3203";
	public static final String AI_WEIGHT_LB_2D          = "3202";

	/**
	 * getGIAIValue pads a GIAI to 17 characters, and the representations split it into an
	 * 8-character company prefix and the remaining 17 - 8 = 9 characters of asset id.
	 */
	public static final int GIAI_LENGTH					= 17;
	public static final int GIAI_COMPANY_LENGTH			= 8;
	public static final int GIAI_ASSET_LENGTH			= GIAI_LENGTH - GIAI_COMPANY_LENGTH;

	public static final int     ID_UPC_A					= 1;
	public static final int     ID_UPC_E					= 2;
	public static final int     ID_EAN_13               	= 3;
	public static final int     ID_EAN_8               		= 4;
	public static final int     ID_CODE_39              	= 5;
	public static final int     ID_CODE_128             	= 6;
	public static final int     ID_DATABAR					= 7;
    public static final int     ID_QRCODE               	= 8;
    public static final int     ID_GTIN_14              	= 9;
    public static final int     ID_IMAGE_TALBEMEX       	= 10;
    public static final int     ID_AUDIO_TALBEMEX       	= 11;
    public static final int     ID_DESCRIPTION          	= 12;
    public static final int     ID_UNSTRUCTURED         	= 13;
    public static final int     ID_IMAGE_RECOGNITION    	= 14;
    public static final int     ID_VARIABLE_MEASURE     	= 15;
    public static final int     ID_GIAI                 	= 16;
    public static final int     ID_ITF                  	= 17;
    public static final int     ID_DATABAR_FORMATTED_LIST   = (OFFSET_DATABAR + 0);
    public static final int     ID_SGTIN96_STD_FORMAT   	= (OFFSET_SGTIN96 + 0);
	public static final int     ID_SGTIN96_COMPANY			= (OFFSET_SGTIN96 + 2);
	public static final int     ID_SGTIN96_SERIAL			= (OFFSET_SGTIN96 + 1);
	public static final int     ID_SGTIN96_REFERENCE		= (OFFSET_SGTIN96 + 3);
	public static final int     ID_SGTIN96_INDICATOR		= (OFFSET_SGTIN96 + 4);
	public static final int     ID_SGTIN96_FILTERVALUE		= (OFFSET_SGTIN96 + 5);
	public static final int     ID_SPID_EXTRA_DATA			= (OFFSET_SPID + 0);
	public static final int     ID_GS1_AI_PRICE             = (OFFSET_GS1_AI + 0);
	public static final int     ID_GS1_AI_WEIGHT_LB         = (OFFSET_GS1_AI + 1);
	public static final int     ID_GS1_AI_WEIGHT_KG         = (OFFSET_GS1_AI + 2);
	public static final int     ID_GS1_AI_SELLBYDATE        = (OFFSET_GS1_AI + 3);
	public static final int     ID_GS1_AI_ITEMCOUNT         = (OFFSET_GS1_AI + 4);
	public static final int     ID_GIAI_COMPANYPREFIX		= (OFFSET_GIAI + 0);
	public static final int     ID_GIAI_ASSETID				= (OFFSET_GIAI + 1);


	/**
	 * getRepresentation branches on getId, so ids must stay unique across every enum listed in
	 * mRepTypes, or two representations would land in the same case.
	 */
	public interface Representation
	{
		int		getId();
		String	getName();
	}

	public enum BasicRepresentation implements Representation
	{
		Image_Talbemex		("Image_Talbemex",		ID_IMAGE_TALBEMEX),
		Audio_Talbemex   	("Audio_Talbemex",		ID_AUDIO_TALBEMEX),
		UPC_A              	("UPC_A",               ID_UPC_A),
		UPC_E              	("UPC_E",               ID_UPC_E),
		EAN_13             	("EAN_13",              ID_EAN_13),
		EAN_8              	("EAN_8",               ID_EAN_8),
		Code_39            	("Code_39",             ID_CODE_39),
		Code_128           	("Code_128",            ID_CODE_128),
		DataBar           	("DataBar",            	ID_DATABAR),
		QRCode             	("QRCode",              ID_QRCODE),
		GTIN_14            	("GTIN-14",             ID_GTIN_14),
		VariableMeasure   	("Variable Measure",    ID_VARIABLE_MEASURE),
		Unstructured_Data 	("Unstructured Data",   ID_UNSTRUCTURED),
		Description       	("Description",         ID_DESCRIPTION),
		ImageRecognition     ("ImageRecognition",ID_IMAGE_RECOGNITION),
		GIAI 				("GIAI", 				ID_GIAI),
		ITF 				("ITF", 				ID_ITF)
		;


		public final String mName;
		public final int    mId;

		private BasicRepresentation(String name, int id) {
			mName   = name;
			mId     = id;
		}

		@Override
		public int getId()
		{
			return mId;
		}

		@Override
		public String getName() {
			return mName;
		}
	}

	/**
	 * getName joins a literal prefix and the field, so GS1_AI_Price reports "GS1_AI.Price".
	 */
	public enum GS1_AI_Representation implements Representation
	{
		GS1_AI_Price			("Price", ID_GS1_AI_PRICE),
		GS1_AI_WeightLb         ("Weight_Lb", ID_GS1_AI_WEIGHT_LB),
		GS1_AI_WeightKg         ("Weight_Kg", ID_GS1_AI_WEIGHT_KG),
		GS1_AI_SellByDate       ("SellByDate", ID_GS1_AI_SELLBYDATE),
		GS1_AI_ItemCount        ("ItemCount", ID_GS1_AI_ITEMCOUNT),
		;
		public final String     mBaseName;
		public final String     mField;
		public final int        mId;

		GS1_AI_Representation(String field, int id) {
			mBaseName = "GS1_AI";
			mField  = field;
			mId     = id;
		}

		@Override
		public int getId()
		{
			return mId;
		}

		@Override
		public String getName()
		{
			return StrBuilder.builder("GS1_AI.").append(mField).toString();
		}
	}


	public enum DataBarRepresentation implements Representation
	{
		DataBar_Formatted_List	("FormattedList", ID_DATABAR_FORMATTED_LIST)
		;
		public final String        mBaseName;
		public final String        mField;
		public final int           mId;

		DataBarRepresentation(String field, int id) {
			mBaseName = "DataBar";
			mField  = field;
			mId     = id;
		}

		@Override
		public int getId()
		{
			return mId;
		}

		@Override
		public String getName()
		{
			return StrBuilder.builder("DataBar.").append(mField).toString();
		}

	}

	public enum Sgtin96Representation implements Representation
	{
		SGTIN96_Std_Format		("Std_Format", ID_SGTIN96_STD_FORMAT),
		SGTIN96_CompanyPrefix	("CompanyPrefix", ID_SGTIN96_COMPANY),
		SGTIN96_SerialNumber    ("SerialNumber", ID_SGTIN96_SERIAL),
		SGTIN96_ItemReference   ("ItemReference", ID_SGTIN96_REFERENCE),
		SGTIN96_Indicator       ("IndicatorDigit", ID_SGTIN96_INDICATOR),
		SGTIN_96_FilterValue	("FilterValue", ID_SGTIN96_FILTERVALUE)
		;

		public final String     mBaseName;
		public final String     mField;
		public final int        mId;

		Sgtin96Representation(String field, int id) {
			mBaseName = "SGTIN_96";
			mField  = field;
			mId     = id;
		}

		@Override
		public int getId()
		{
			return mId;
		}

		@Override
		public String getName()
		{
			return StrBuilder.builder("SGTIN_96.").append(mField).toString();
		}
	}

	public enum SimpleProductIDRepresentation implements Representation
	{
		SPID_ExtraData	("ExtraData", ID_SPID_EXTRA_DATA)
		;
		public final String     mBaseName;
		public final String     mField;
		public final int        mId;

		SimpleProductIDRepresentation(String field, int id) {
			mBaseName = "SPID";
			mField  = field;
			mId     = id;
		}

		@Override
		public int getId()
		{
			return mId;
		}

		@Override
		public String getName()
		{
			return StrBuilder.builder("SPID.").append(mField).toString();
		}
	}

	public enum GIAIFieldRepresentation implements Representation
	{
		GIAI_CompanyPrefix	("Company Prefix", ID_GIAI_COMPANYPREFIX),
		GIAI_AssetID		("Asset ID", ID_GIAI_ASSETID)
		;
		public final String     mBaseName;
		public final String     mField;
		public final int        mId;

		GIAIFieldRepresentation(String field, int id) {
			mBaseName = "GIAI";
			mField  = field;
			mId     = id;
		}

		@Override
		public int getId()
		{
			return mId;
		}

		@Override
		public String getName()
		{
			return StrBuilder.builder("GIAI.").append(mField).toString();
		}
	}


	/**
	 * getAllRepresentations iterates only this table, so a new representation enum must be added
	 * here to appear in its map.
	 */
	public static final Representation[][] mRepTypes =
	{
		BasicRepresentation.values(),
		Sgtin96Representation.values(),
        DataBarRepresentation.values(),
        GS1_AI_Representation.values(),
		SimpleProductIDRepresentation.values(),
		GIAIFieldRepresentation.values()
	};

	/**
	 * getVariableMeasure tests a GTIN-14 for these leading digits to tell variable-measure items
	 * from fixed ones.
	 */
	public static final String			VMN_PREFIX_UPC_A = "002";
	public static final String			VMN_PREFIX_EAN_13 = "02";

	/**
	 * The decoder fields below stay null until a create* helper fills them. A decoder that finds
	 * nothing leaves its field null, so the next create* call parses the path again.
	 */
	public CpmBase						mCpm;
	public SgtinInfo					mSgtin;
    public SimpleProductInfo			mSimpleInfo;
    public List<DataBarInfo>			mDatabar;
    public ExpandedFreshInfo			mExpandedFresh;
	public BaseReader.Symbology			mSymbology;

	/**
	 * findSymbology reads mCpm, so the parse must come first.
	 */
	public Payload(String payloadString)
	{
		mCpm = new CpmBase(payloadString);
		mSymbology = findSymbology();
	}

	/**
	 * Drops the first character and appends '0', which keeps the length and adds one implied
	 * decimal place. For example, "001250" read with two decimals (12.50) becomes "012500" read
	 * with three (12.500). A null or empty input makes substring throw, and the catch turns that
	 * into a null result.
	 */
	private String convertWeight2DTo3D(String weight2D)
	{
		String weight3D = null;

		try {
			weight3D = weight2D.substring(1) + '0';
		} catch (Exception e) {
			e.printStackTrace();
		}

        return weight3D;
	}

    /**
     * Returns true when a DataBar element list is available. A list already set, for example by
     * createExpandedFresh, is kept and not parsed again.
     */
    private boolean createDataBar()
    {
        boolean exists = false;

        if (mDatabar == null) {
            mDatabar = DataBarInfo.getDataBarInfo(mCpm.getCpmPath());
        }
        if (mDatabar != null) {
            exists = true;
        }
        return exists;
    }

    /**
     * Returns true whenever an expanded-fresh record is cached or was just parsed, and false only
     * when parsing yields null. When the record carries DataBar text, that text is wrapped as a
     * DataBar barcode result and its path is parsed, so mDatabar holds the record's
     * application-identifier elements.
     */
    private boolean createExpandedFresh()
    {
        boolean availableData = true;
        if (mExpandedFresh == null) {
            mExpandedFresh = ExpandedFreshInfo.getExpandedFreshInfo(mCpm.getCpmPath());
            if (mExpandedFresh != null) {
                String databarData = mExpandedFresh.getDataBar();

                if ((databarData != null) && (databarData.length() != 0)) {
                    QRBarResult barResult = new QRBarResult(BaseReader.ImageSymbology.Image_1D_DataBar.getBitmaskValue(), databarData);
                    PayloadBarcode payload = new PayloadBarcode(barResult);
                    mDatabar = DataBarInfo.getDataBarInfo(payload.getCpmPath());
                }
            } else {
                availableData = false;
            }
        }

        return availableData;
    }

	/**
	 * Follows the same lazy pattern as createSimpleProduct: it returns true only when SGTIN data
	 * is cached or was just parsed from the payload path.
	 */
	private boolean createSgtin()
	{
		if (mSgtin == null) {
			mSgtin = SgtinInfo.getSgtinInfo(mCpm.getCpmPath());
		}
		if (mSgtin == null) {
			return false;
		}
		return true;
	}

    private boolean createSimpleProduct()
    {
        if (mSimpleInfo == null) {
            mSimpleInfo = SimpleProductInfo.getSimpleProductInfo(mCpm.getCpmPath());
        }
        if (mSimpleInfo == null) {
            return false;
        }
        return true;
    }

	/**
	 * The order of tests sets priority: an obscured payload is always reported as SmartLabel,
	 * ahead of watermark, recognition, QR, audio and 1D. Audio without "AFRE" in the protocol
	 * stays Undefined and does not fall through to the 1D checks. For 1D codes the protocol is
	 * matched by substring in the order shown, and a protocol matching none stays Undefined.
	 */
	private BaseReader.Symbology findSymbology() {
		BaseReader.Symbology symbology = BaseReader.UndefinedSymbology.Undefined;

		if (mCpm.isObscured()) {
		    symbology = BaseReader.ImageSymbology.Image_SmartLabel;
        } else {
          if (mCpm.isImageWatermark()) {
              symbology = BaseReader.ImageSymbology.Image_Talbemex;
          } else if (mCpm.isImageRecognition()) {
              symbology = BaseReader.ImageSymbology.Image_Recognition;
          } else if (mCpm.isQRCode()) {
              symbology = BaseReader.ImageSymbology.Image_QRCode;
          } else if (mCpm.isAudio()) {
              if (mCpm.getProtocol().contains("AFRE")) {
                  symbology = BaseReader.AudioSymbology.Audio_Talbemex;
              }
          } else if (mCpm.is1DBarCode()) {
              String protocol = mCpm.getProtocol();
              if (protocol.contains("UPCA")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_UPCA;
              } else if (protocol.contains("UPCE")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_UPCE;
              } else if (protocol.contains("EAN8")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_EAN8;
              } else if (protocol.contains("EAN13")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_EAN13;
              } else if (protocol.contains("CODE39")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_Code39;
              } else if (protocol.contains("CODE128")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_Code128;
              } else if (protocol.contains("DATABAR")) {
                  symbology = BaseReader.ImageSymbology.Image_1D_DataBar;
              } else if (protocol.contains("ITF_GTIN_14")) {
                    symbology = BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14;
              } else if (protocol.contains("ITF_VARIABLE")) {
                    symbology = BaseReader.ImageSymbology.Image_1D_ITF_Variable;
              }
          }
        }

		return symbology;
	}

	/**
	 * A resolvable payload gets a base path built from its path and obscured flag. Any other
	 * payload asks the simulated resolver and uses the content of its first content item.
	 */
	private String getFastPath() {
		String resolved = null;

		if (ResolveUtils.isResolvable(this)) {
			resolved = ResolveUtils.buildFastPathBasePath(mCpm.getCpmPath(), mCpm.isObscured());
		} else {
			resolved = ResolveUtils.simulateResolver(this).getContentData().getContentItems().get(0).getContent();
		}

		return resolved;
	}

	/**
	 * The version 8, subtype 1 value is read as hexadecimal and rewritten in decimal. For example
	 * "FF" becomes "255", which is then padded to 17 characters. A decimal form longer than 17
	 * digits yields null, and a missing value also yields null.
	 */
	private String getGIAIValue() {
		String payloadString = null;
		
		String serialValue = mCpm.getValueForVersionAndSubtype(8, 1);

		if(serialValue != null) {
			BigInteger serialBigInt = new BigInteger(serialValue, 16);
			payloadString =  serialBigInt.toString();
            if (payloadString.length() > GIAI_LENGTH) {
                payloadString = null;
            } else {
                payloadString = StringUtils.padToLength(payloadString, GIAI_LENGTH);
            }
		}
		return payloadString;
	}

    /**
     * Sources are tried in a fixed order: SGTIN, expanded fresh, the DataBar AI "01", simple
     * product, then the raw barcode value padded to 14 for GTIN-bearing kinds. The first source
     * that parses wins. Each create* call also caches its decoder as a side effect, and obscured
     * payloads always give null.
     */
    private String getGtin14() {
        String gtin14 = null;

        if (mCpm.isObscured()) {
            return gtin14;
        }
        if (createSgtin()) {
            gtin14 = mSgtin.getGtin14();
        } else if (createExpandedFresh()) {
            gtin14 = mExpandedFresh.getGtin14();
        } else if (createDataBar()) {
            gtin14 = getValueForApplicationIdentifier(AI_GTIN);
        } else if (createSimpleProduct()) {
            gtin14 = mSimpleInfo.getGtin14();
        } else if (mCpm.isWatermarkWithGtin() || mCpm.isValidUPCA() || mCpm.isValidEAN13() || mCpm.isImageRecognitionWithGtin() || mCpm.isCodeITF_GTIN()) {
            gtin14 = StringUtils.padToLength(mCpm.getBarcodeValue(), 14);
        }

        return gtin14;
    }

	/**
	 * A UPC-E-encoded payload gives null, so it never reports a UPC-A or EAN-13 value.
	 */
	private String getUPCAorEAN13fromGtin14()
	{
		String value = getGtin14();
		
		if (value != null && mCpm.isEncodedUPCE()) {
			value = null;
		}
	
		return value;
	}
	
    /**
     * A GTIN-14 starting with "002" or "02" has its first three characters dropped. For example,
     * "00212345678905" gives "12345678905". Any other GTIN, or none at all, gives null.
     */
    private String getVariableMeasure()
	{
        String variableMeasure = null;

		if (mCpm.isObscured()) {
            return variableMeasure;
        }
        String gtin14 = getGtin14();

        if (gtin14 != null) {
            if (gtin14.startsWith(VMN_PREFIX_UPC_A) || gtin14.startsWith(VMN_PREFIX_EAN_13)) {
                variableMeasure = gtin14.substring(3);
            }
        } else {
            variableMeasure = gtin14;
        }

        return variableMeasure;
	}

	/**
	 * A path that already starts with "http:" or "https:" is returned as is. Otherwise one
	 * trailing slash is cut from the server before the two are joined, so server "host/" and path
	 * "/p" give "host/p".
	 */
	public String buildFastPathForServer(String server) {

		String resolved = getFastPath();

		if (!resolved.startsWith("http:") && !resolved.startsWith("https:")) {
			if (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}

			resolved = StrBuilder.concat(server, resolved);
		}

        return resolved;
	}

	/**
	 * Two payloads match when their cpm paths compare equal, and a null argument gives false. This
	 * overloads rather than overrides equals(Object), so it is reached only when the argument's
	 * static type is Payload.
	 */
	public boolean equals(Payload payload)
	{
		boolean isEqual = false;

		if (payload != null) {

			int result = mCpm.getCpmPath().compareTo(payload.mCpm.getCpmPath());
			if (result == 0) {
				isEqual = true;
			}

		}
		return isEqual;
	}

    /**
     * Every representation is evaluated, which also fills the decoder caches. Keys are the enum
     * constants themselves, and Description is always present because that case always builds a
     * string.
     */
    public Map<Representation, String> getAllRepresentations()
    {
        Map<Representation, String> reps = new HashMap<>();

        for (Representation[] repType : mRepTypes) {
            for (Representation rep : repType) {
                String value = getRepresentation(rep);
                if (value != null) {
                    reps.put(rep, value);
                }
            }
        }
        return reps;
    }

	public String getPayloadString()
	{
		return mCpm.getCpmPath();
	}

	public String getBaseValue()
	{
		return mCpm.getValue();
	}

	public String getGrid()
	{
		return mCpm.getGrid();
	}

	public String getProtocol()
	{
		return mCpm.getProtocol();
	}

	/**
	 * The subtype as a string, or null when the payload has none.
	 */
	public String getSubType()
	{
		// A subtype of -1 is the marker for "none".
		int subtype = mCpm.getSubType();
		return (subtype != -1) ? Integer.toString(subtype) : null;
	}

	public String getType()
	{
		return mCpm.getTypeString();
	}

	public String getValueForVersionAndSubType(int version, int subtype)
	{
		return mCpm.getValueForVersionAndSubtype(version, subtype);
	}

	public String getVersion()
	{
		return mCpm.getVersion();
	}

	/**
	 * Unknown ids fall to the default case and return null.
	 */
	public String getRepresentation(Representation rep)
	{
		String returnString = null;

		switch (rep.getId()) {
			// The GTIN-14 must have 14 characters and start with "00", and both zeros are
			// stripped; for example "00012345678905" becomes "012345678905".
			case ID_UPC_A:
				returnString = getUPCAorEAN13fromGtin14();
				if (returnString != null) {
					if (returnString.length() == 14) {
						if (!returnString.substring(0, 2).equals("00")) {
							returnString = null;
						} else {
							returnString = returnString.substring(2);
						}
					} else {
						returnString = null;
					}
				}
				break;
			// A valid, unobscured UPC-E reads the barcode directly, padded to 8. Otherwise the
			// value falls back to simple-product data.
			case ID_UPC_E:

				if (mCpm.isValidUPCE() && !mCpm.isObscured()) {
					returnString = StringUtils.padToLength(mCpm.getBarcodeValue(), 8);
				} else {
					if (createSimpleProduct()) {
						returnString = mSimpleInfo.getUpcE();
					}
				}
				break;
			// The GTIN-14 needs 14 characters and a leading "0", which is dropped. A UPC-A GTIN
			// such as "00012345678905" therefore also gives EAN-13 "0012345678905".
			case ID_EAN_13:
				returnString = getUPCAorEAN13fromGtin14();
				if (returnString != null) {
					if (returnString.length() == 14) {
						if (returnString.substring(0, 1).equals("0")) {
							returnString = returnString.substring(1);
						} else {
							returnString = null;
						}
					} else {
						returnString = null;
					}
				}
				break;
			// For a watermark with GTIN the first six characters are dropped, so a 14-character
			// value leaves the last 8.
			case ID_EAN_8:
				if (mCpm.isValidEAN8() && !mCpm.isObscured()) {
					if (mCpm.isWatermarkWithGtin()) {
						returnString = mCpm.getBarcodeValue().substring(6);
					} else {
						returnString = StringUtils.padToLength(mCpm.getBarcodeValue(), 8);
					}
				}
				break;
			case ID_CODE_39:
				if (mCpm.isCode39() && !mCpm.isObscured()) {
					returnString = mCpm.getBarcodeValue();
				}
				break;
			case ID_CODE_128:
				if (mCpm.isCode128() && !mCpm.isObscured()) {
					returnString = mCpm.getBarcodeValue();
				}
				break;
			case ID_DATABAR:
				if (mCpm.isDataBar() && !mCpm.isObscured()) {
					returnString = mCpm.getBarcodeValue();
				} else {
					if (createExpandedFresh()) {
						returnString = mExpandedFresh.getDataBar();
					}
				}
				break;
			case ID_QRCODE:
				if (mCpm.isQRCode() && !mCpm.isObscured()) {
					returnString = mCpm.getValue();
				}
				break;
			case ID_GTIN_14:
                returnString = getGtin14();
				break;
			case ID_IMAGE_TALBEMEX:
				if (mCpm.isImageWatermark() && !mCpm.isObscured()) {
					returnString = mCpm.getCpmPath();
				}
				break;
			case ID_AUDIO_TALBEMEX:
				if  (mCpm.isAudio()) {
					returnString = mCpm.getCpmPath();
				}
				break;
			case ID_VARIABLE_MEASURE:
                returnString = getVariableMeasure();
				break;
			// The ITF/QR test runs after the Code 39/128 test and overwrites its result if both
			// hold.
			case ID_UNSTRUCTURED:
				if (mCpm.isCode39() || mCpm.isCode128()) {
					returnString = mCpm.getBarcodeValue();
				}
				if (mCpm.isCodeITF() || mCpm.isQRCode()) {
					returnString = mCpm.getValue();
				}
				break;
			case ID_GIAI:
                returnString = getGIAIValue();
				break;
			case ID_ITF:
				if(mCpm.isCodeITF()) {
					returnString = mCpm.getValue();
				}
				break;
			case ID_IMAGE_RECOGNITION:
				if(mCpm.isImageRecognition()) {
					returnString =  mCpm.getCpmPath();
				}
				break;
			// The result is the symbology name, ": " and a value picked by payload kind, so a
			// payload matching no branch gives just the prefix. An empty product-watermark barcode
			// falls back to the GTIN-14.
			case ID_DESCRIPTION: {
				StringBuilder builder = new StringBuilder(mSymbology.getName());
				builder.append(": ");

				if (mCpm.isAudio() || mCpm.isMobileWatermark() || mCpm.isImageRecognition()) {
					returnString = mCpm.getCpmPath();
					builder.append(returnString);
				} else if (mCpm.isGiai()) {
					returnString = mCpm.getValueForVersionAndSubtype(8, 1);
					builder.append(returnString);
				} else if (mCpm.isProductWatermark()) {
					returnString = mCpm.getBarcodeValue();
					if (returnString.isEmpty()) {
						returnString = getGtin14();
					}
					builder.append(returnString);
				} else if (mCpm.is1DBarCode()) {
					returnString = mCpm.getBarcodeValue();
					builder.append(returnString);
				} else if (mCpm.isQRCode()) {
					returnString = mCpm.getValue();
					builder.append(returnString);
				}
				returnString = builder.toString();
			} break;
			case ID_SGTIN96_STD_FORMAT:
				if (createSgtin()) {
					returnString = mSgtin.getSgtin();
				}
				break;
			case ID_SGTIN96_COMPANY:
				if (createSgtin()) {
					returnString = mSgtin.getCompanyPrefix();
				}
				break;
			case ID_SGTIN96_SERIAL:
				if (createSgtin()) {
					returnString = mSgtin.getSerialNumber();
				}
				break;
			case ID_SGTIN96_REFERENCE:
				if (createSgtin()) {
					returnString = mSgtin.getItemReference();
				}
				break;
			case ID_SGTIN96_INDICATOR:
				if (createSgtin()) {
					returnString = mSgtin.getIndicatorDigit();
				}
				break;
			case ID_SGTIN96_FILTERVALUE:
				if (createSgtin()) {
					returnString = mSgtin.getFilterValueAsString();
				}
				break;
			// The null check is needed because createExpandedFresh can return true without a
			// DataBar list, when its record had no DataBar text.
			case ID_DATABAR_FORMATTED_LIST:
                if ((createExpandedFresh() || createDataBar()) && mDatabar != null) {
                    returnString = DataBarInfo.getFormatted(mDatabar);
                }
				break;
            case ID_SPID_EXTRA_DATA: {
                if (createSimpleProduct()) {
                    returnString = mSimpleInfo.getExtraData();
                }
            }
            break;
			// The company prefix is the first 8 characters of the padded 17-character GIAI, and
			// the asset id below is the remaining 9.
			case ID_GIAI_COMPANYPREFIX:
                returnString = getGIAIValue();
				if (returnString != null) {
					returnString = returnString.substring(0, GIAI_COMPANY_LENGTH);
				}
				break;
			case ID_GIAI_ASSETID:
                returnString = getGIAIValue();
				if(returnString != null) {
					returnString = returnString.substring(GIAI_COMPANY_LENGTH);
				}
				break;
			case ID_GS1_AI_PRICE: {
                if (createExpandedFresh() || createDataBar()) {
					returnString = getValueForApplicationIdentifier(AI_PRICE);
                }
            } break;
			// This break leaves the switch with null when neither decoder has data. Otherwise the
			// 3-decimal code is tried first, and a 2-decimal value is converted to 3 decimals.
			case ID_GS1_AI_WEIGHT_LB: {

                if (!createExpandedFresh() && !createDataBar()) {
                    break;
                }

                returnString = getValueForApplicationIdentifier(AI_WEIGHT_LB_3D);

                if (returnString == null) {
					returnString = getValueForApplicationIdentifier(AI_WEIGHT_LB_2D);
					if (returnString != null) {
						returnString = convertWeight2DTo3D(returnString);
					}
				}
            } break;
			case ID_GS1_AI_WEIGHT_KG: {

                if (!createExpandedFresh() && !createDataBar()) {
                    break;
                }
                returnString = getValueForApplicationIdentifier(AI_WEIGHT_KG_3D);

                if (returnString == null) {
					returnString = getValueForApplicationIdentifier(AI_WEIGHT_KG_2D);
					if (returnString != null) {
						returnString = convertWeight2DTo3D(returnString);
					}
				}
            } break;
			case ID_GS1_AI_SELLBYDATE: {
                if (createExpandedFresh() || createDataBar()) {
					returnString = getValueForApplicationIdentifier(AI_SELL_BY_DATE);
                }
            } break;
			case ID_GS1_AI_ITEMCOUNT: {
                if (createExpandedFresh() || createDataBar()) {
					returnString = getValueForApplicationIdentifier(AI_COUNT);
                }
            } break;
			default: {
				// do nothing if rep not found
			} break;
		}

		return returnString;
	}

	public BaseReader.Symbology getSymbology() {
		return mSymbology;
	}

	/**
	 * Obscured payloads give null. Otherwise the DataBar elements are scanned in order and the
	 * first whose AI equals the identifier wins. The `||` skips createDataBar when an
	 * expanded-fresh record exists, which is why mDatabar is checked for null.
	 */
	public String getValueForApplicationIdentifier(String identifier) {
		String value = null;

		if (mCpm.isObscured()) {
			return value;
		}
		if ((createExpandedFresh() || createDataBar()) && mDatabar != null) {
			for (DataBarInfo info : mDatabar) {
				if (info.getAI().compareTo(identifier) == 0) {
					value = info.getValue();
					break;
				}
			}
		}

		return value;
	}
}
