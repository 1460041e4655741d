package stub.sdk;

import com.talbemex.dms.payload.SgtinInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;

/**
 * Stands in for sgtinHelper of the vendor's libUtils.so. For a v9 value of subtype 0 (see V9) the
 * data is the 24 hex digits of an SGTIN-96 EPC, decoded by the public GS1 EPC Tag Data Standard
 * (header 0x30, filter, partition, company prefix, indicator + item reference, serial); null for
 * other subtypes or another header.
 */
@Implements(value = SgtinInfo.class, isInAndroidSdk = false)
public class ShadowSgtinInfo {
    /** company prefix bits and digits per partition value */
    private static final int[][] PARTITION = {{40, 12}, {37, 11}, {34, 10}, {30, 9}, {27, 8}, {24, 7}, {20, 6}};

    @Implementation
    protected static String sgtinHelper(String cpmString) {
        String data = V9.data(cpmString, 0);
        if (data == null || !data.matches("[0-9A-Fa-f]{24}")) {
            return null;
        }
        BigInteger epc = new BigInteger(data, 16);
        int partition = epc.shiftRight(82).intValue() & 7;
        if (epc.shiftRight(88).intValue() != 0x30 || partition > 6) {
            return null;
        }
        int filter = epc.shiftRight(85).intValue() & 7;
        int companyBits = PARTITION[partition][0], companyDigits = PARTITION[partition][1];
        int itemBits = 44 - companyBits, itemDigits = 13 - companyDigits;
        String company = String.format("%0" + companyDigits + "d", epc.shiftRight(38 + itemBits).and(mask(companyBits)).longValue());
        String item = String.format("%0" + itemDigits + "d", epc.shiftRight(38).and(mask(itemBits)).longValue());
        String serial = epc.and(mask(38)).toString();
        String gtin13 = item.charAt(0) + company + item.substring(1);
        try {
            return new JSONObject()
                    .put("gtin14", gtin13 + Gs1.checkDigit(gtin13))
                    .put("sgtin", "urn:epc:id:sgtin:" + company + "." + item + "." + serial)
                    .put("indicatorDigit", item.substring(0, 1))
                    .put("companyPrefix", company)
                    .put("itemReference", item.substring(1))
                    .put("serialNumber", serial)
                    .put("filterValue", Integer.toString(filter))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger mask(int bits) {
        return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
    }
}
