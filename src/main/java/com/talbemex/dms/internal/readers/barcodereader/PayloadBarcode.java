/*
 * Turns a decoder result into the CPM path string handed to CpmBase: the symbology becomes a
 * protocol word and the decoded text is appended as it is. The mapping in toProtocol never fails;
 * an unknown symbology yields "UNDEFINED".
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.readers.BaseReader;

/**
 * The CPM path of a decoded barcode: "Barcode.&lt;PROTOCOL&gt;.Default.v1.&lt;decoded text&gt;", where
 * PROTOCOL names the symbology as Payload and CpmBase test it (UPCA, UPCE, EAN13, EAN8, CODE39,
 * CODE128, DATABAR, QRCODE, ITF_GTIN_14, ITF_VARIABLE).
 */
public class PayloadBarcode extends CpmBase
{
    public PayloadBarcode(QRBarResult result)
    {
        // toProtocol is static because nothing on the instance may run before super; the code is
        // not escaped, so dots in it add path segments.
        super(BarcodeGrid + "." + toProtocol(result.getBarcodeSymbology()) + ".Default.v1." + result.getCode());
    }

    private static String toProtocol(BaseReader.Symbology symbology)
    {
        if (symbology == BaseReader.ImageSymbology.Image_1D_UPCA) return "UPCA";
        if (symbology == BaseReader.ImageSymbology.Image_1D_UPCE) return "UPCE";
        if (symbology == BaseReader.ImageSymbology.Image_1D_EAN13) return "EAN13";
        if (symbology == BaseReader.ImageSymbology.Image_1D_EAN8) return "EAN8";
        if (symbology == BaseReader.ImageSymbology.Image_1D_Code39) return "CODE39";
        if (symbology == BaseReader.ImageSymbology.Image_1D_Code128) return "CODE128";
        // Both DataBar forms share one protocol word.
        if (symbology == BaseReader.ImageSymbology.Image_1D_DataBar
                || symbology == BaseReader.ImageSymbology.Image_1D_DataBar_Expanded) return "DATABAR";
        if (symbology == BaseReader.ImageSymbology.Image_QRCode) return "QRCODE";
        if (symbology == BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14) return "ITF_GTIN_14";
        if (symbology == BaseReader.ImageSymbology.Image_1D_ITF_Variable) return "ITF_VARIABLE";
        // Also reached for a null symbology, since every test uses ==.
        return "UNDEFINED";
    }
}
