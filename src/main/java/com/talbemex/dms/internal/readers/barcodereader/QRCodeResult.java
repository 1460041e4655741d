/*
 * Wraps a decoded code string, passing it to QRCodeResolver and keeping its own copy in mCode. It
 * can also report whether any character of that copy takes more than one byte in UTF-8.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.imported.utils.QRCodeResolver;

import java.io.UnsupportedEncodingException;

public class QRCodeResult extends QRCodeResolver
{
    public String mCode;
    public QRCodeResult(String code)
    {
        super(code);
        mCode = code;
    }

    // Returns true when the character encodes to a single UTF-8 byte
    private boolean isSingleByte(char c) throws UnsupportedEncodingException
    {

        boolean isSingleByte = false;
        byte[] utf8Bytes  = Character.toString(c).getBytes("UTF-8");
        if (utf8Bytes.length == 1)
            isSingleByte = true;

        return isSingleByte;
    }

    /**
     * Encodes each char by itself and stops at the first one that needs more than one byte. For
     * example, "AB" gives false and "Aé" gives true, because é takes two bytes; an empty string
     * gives false.
     */
    public boolean containsMultiByte()
    {
        boolean bContainsMultiByte = false;

        for (char ch : mCode.toCharArray())
        {
            try
            {
                bContainsMultiByte =  !isSingleByte(ch);
                if (bContainsMultiByte == true)
                    break;
            }
            catch (UnsupportedEncodingException exc)
            {
                // An encoding failure ends the scan and returns the value from the last char
                // checked.
                break;
            }

        }
        return bContainsMultiByte;
    }

    public String getCode()
    {
        return mCode;
    }


}
