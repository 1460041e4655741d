/*
 * Represents one decoded barcode: its text, the name of the decoder that produced it, and a
 * BaseReader symbology taken from an int mask. parseJson builds one from a native JSON entry,
 * where the code is hex text that unHex turns into a UTF-8 string. toBarcodeFormat maps the mask
 * to the first matching ImageSymbology.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.readers.BaseReader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QRBarResult
{

    public static final String TAG_Type = "type";
    public static final String TAG_Decoder = "decoder";
    public static final String TAG_Code = "code";

    public String mCode;
    public String mReader;
    public BaseReader.Symbology mFormat;

    /**
     * With this constructor mReader stays null.
     */
    public QRBarResult(int symbologyMask, String code)
    {
        mCode = code;
        mFormat = toBarcodeFormat(symbologyMask);
    }

    public QRBarResult(int symbologyMask, String code, String reader)
    {
        mCode = code;
        mFormat = toBarcodeFormat(symbologyMask);
        mReader = reader;
    }

    /**
     * Any missing key, or a type that is not an int, makes this log the error and return null,
     * which NativeQRBarData then skips.
     */
    public static QRBarResult parseJson(JSONObject jsonobj)
    {
        QRBarResult barcodeResult = null;

        try
        {
            String code = unHex(jsonobj.getString(TAG_Code));
            String decoder = jsonobj.getString(TAG_Decoder);
            int type = jsonobj.getInt(TAG_Type);

            barcodeResult = new QRBarResult(type, code, decoder);

        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
            barcodeResult = null;
        }


        return barcodeResult;
    }

    /**
     * Scans ImageSymbology.values() in declaration order and returns the first constant whose
     * withinMask accepts the mask, so when several match, the one declared earliest wins. When
     * none match, the result is UndefinedSymbology.Undefined.
     */
    private BaseReader.Symbology toBarcodeFormat(int symbology)
    {
        BaseReader.Symbology format = BaseReader.UndefinedSymbology.Undefined;

        for (BaseReader.ImageSymbology imageSymbology : BaseReader.ImageSymbology.values())
        {
            if (imageSymbology.withinMask(symbology))
            {
                format = imageSymbology;
                break;
            }
        }

        return format;
    }

    public BaseReader.Symbology getBarcodeSymbology()
    {
        return mFormat;
    }

    public String getCode()
    {
        return mCode;
    }

    public String getReader()
    {
        return mReader;
    }

    /**
     * Needs an even number of characters, since each step reads charAt(i + 1); an odd length
     * throws StringIndexOutOfBoundsException on the last step. For example, "4142" gives the bytes
     * 0x41 and 0x42 and so the string "AB".
     */
    public static String unHex(String arg)
    {
        int len = arg.length();
        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
        {
            // The first digit is the high nibble and the second the low one; for '4' and '1' this
            // is (4 << 4) + 1 = 65.
            bytes[i / 2] = (byte) ((Character.digit(arg.charAt(i), 16) << 4) + (Character.digit(arg.charAt(i + 1), 16)));
        }

        String out = "";
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch should not run; if
            // it did, the result would be the empty string.
            out = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }

        return out;
    }
}
