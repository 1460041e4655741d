/*
 * Checks that Payload turns a dotted payload path into its representations. Each test builds
 * Payload objects from path strings and reads values back, either from the whole map returned by
 * getAllRepresentations or one at a time through getRepresentation, keyed by Payload's nested
 * representation enums. The cases cover watermark versions 7, 8 and 9 with their subtypes,
 * obscured paths reported as SmartLabel, and DataBar element strings in bracketed and raw form. A
 * representation that does not apply to a payload is expected to be absent, so it gives null
 * rather than an exception.
 */
package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talbemex.dms.payload.Payload.BasicRepresentation;
import com.talbemex.dms.payload.Payload.GIAIFieldRepresentation;
import com.talbemex.dms.payload.Payload.GS1_AI_Representation;
import com.talbemex.dms.payload.Payload.Sgtin96Representation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    @Test
    public void watermarkGivesItsGtinForms() {
        // The v7 path yields one GTIN, read back in four forms that differ only in leading zeros:
        // GTIN-14 has 14 digits, EAN-13 drops one zero to give 13, and UPC-A drops two to give 12.
        Payload payload = new Payload("GC41.KE.WOM1.v7.00000002DFDC1C39");

        // The map holds only the forms that apply to this payload, which is why containsKey is
        // false for the SGTIN-96 key on a v7 path.
        Map<Payload.Representation, String> all = payload.getAllRepresentations();
        assertEquals("00012345678905", all.get(BasicRepresentation.GTIN_14));
        assertEquals("012345678905", all.get(BasicRepresentation.UPC_A));
        assertEquals("0012345678905", all.get(BasicRepresentation.EAN_13));
        // The Description entry is the symbology name, then a colon and a space, then the GTIN-14.
        assertEquals("Image Talbemex: 00012345678905", all.get(BasicRepresentation.Description));
        assertFalse(all.containsKey(Sgtin96Representation.SGTIN96_Std_Format));

        // v8 subtype 1 is a GIAI: hex 0xBC614E = 12345678, 17 digits split 8/9
        Payload giai = new Payload("GC41.KE.WOM1.v8.0400000000BC614E");
        // The GIAI is zero-padded to 17 digits, so 12345678 becomes 00000000012345678; the asset
        // ID is the last nine of those digits, 012345678, after the first eight.
        assertEquals("00000000012345678", giai.getRepresentation(BasicRepresentation.GIAI));
        assertEquals("012345678", giai.getRepresentation(GIAIFieldRepresentation.GIAI_AssetID));
        assertEquals("1", giai.getSubType());

        // an obscured (SmartLabel) v8 value has no readable subtype and gives no GTIN
        Payload smartLabel = new Payload("GC41.KE.WOM1.v8R.1C6A9D2574B1CE80");
        assertEquals("SmartLabel", smartLabel.getSymbology().getName());
        // A plain map lookup is used here, and a missing key also gives null, just as
        // getRepresentation does.
        assertNull(smartLabel.getAllRepresentations().get(BasicRepresentation.GTIN_14));
    }

    @Test
    public void dataBarElementStringGivesItsAIs() {
        // The bracketed form puts each GS1 application identifier in parentheses before its value:
        // 01 is the GTIN, 3103 a net weight in kilograms with three decimals, 16 a sell-by date as
        // YYMMDD, 30 a variable item count and 3922 a price with two decimals.
        Payload bracketed = new Payload("Barcode.DATABAR.Default.v1.(01)09501101530003(3103)001250(16)261231(30)12(3922)499");
        assertEquals("09501101530003", bracketed.getRepresentation(BasicRepresentation.GTIN_14));
        assertEquals("001250", bracketed.getRepresentation(GS1_AI_Representation.GS1_AI_WeightKg));
        assertEquals("261231", bracketed.getRepresentation(GS1_AI_Representation.GS1_AI_SellByDate));
        assertEquals("12", bracketed.getRepresentation(GS1_AI_Representation.GS1_AI_ItemCount));
        assertEquals("499", bracketed.getRepresentation(GS1_AI_Representation.GS1_AI_Price));
        // The formatted list rebuilds the bracketed string from the parsed AIs; here it equals the
        // input exactly.
        assertEquals("(01)09501101530003(3103)001250(16)261231(30)12(3922)499",
                bracketed.getRepresentation(Payload.DataBarRepresentation.DataBar_Formatted_List));

        // raw with a GS after the variable-length count; a 2-decimal weight is given 3 decimals
        Payload raw = new Payload("Barcode.DATABAR.Default.v1.0109501101530003301\u001d3202001250");
        assertEquals("1", raw.getRepresentation(GS1_AI_Representation.GS1_AI_ItemCount));
        assertEquals("012500", raw.getRepresentation(GS1_AI_Representation.GS1_AI_WeightLb));

        // DataBar Omnidirectional carries only the GTIN
        assertEquals("09501101530003", new Payload("Barcode.DATABAR.Default.v1.09501101530003").getRepresentation(BasicRepresentation.GTIN_14));
    }

    @Test
    public void eachV9HelperAnswersOnlyItsSubtype() {
        // subtype 0: SGTIN-96 urn:epc:id:sgtin:0614141.812345.6789, filter 1
        Payload sgtin = new Payload("GC41.KE.WOM1.v9.003034257BF7194E4000001A85");
        // In the URI, 0614141 is the company prefix, 812345 the item reference and 6789 the
        // serial. The GTIN-14 moves the reference's leading 8 to the front, then puts the prefix,
        // then the rest of the reference (12345), then check digit 8: 8 0614141 12345 8.
        assertEquals("urn:epc:id:sgtin:0614141.812345.6789", sgtin.getRepresentation(Sgtin96Representation.SGTIN96_Std_Format));
        assertEquals("80614141123458", sgtin.getRepresentation(BasicRepresentation.GTIN_14));
        assertEquals("1", sgtin.getRepresentation(Sgtin96Representation.SGTIN_96_FilterValue));
        // A helper that belongs to a different subtype answers null instead of throwing.
        assertNull(sgtin.getRepresentation(Payload.SimpleProductIDRepresentation.SPID_ExtraData));

        // subtype 1: simple product, GTIN of UPC-A 012345000058 = UPC-E 01234558, extra data "123"
        Payload product = new Payload("GC41.KE.WOM1.v9.01000123450000582123");
        // UPC-A 012345000058 is padded with two leading zeros to 14 digits, and UPC-E gives the
        // same code in its 8-digit compressed form.
        assertEquals("00012345000058", product.getRepresentation(BasicRepresentation.GTIN_14));
        assertEquals("01234558", product.getRepresentation(BasicRepresentation.UPC_E));
        assertEquals("123", product.getRepresentation(Payload.SimpleProductIDRepresentation.SPID_ExtraData));
        assertNull(product.getRepresentation(Sgtin96Representation.SGTIN96_Std_Format));

        // subtype 2: expanded fresh, its DataBar "(01)09501101530003(3103)001250"
        Payload fresh = new Payload("GC41.KE.WOM1.v9.02283031293039353031313031353330303033283331303329303031323530");
        // The DataBar string carried inside the path is parsed the same way as a DATABAR path, so
        // the AI values match the bracketed case above.
        assertEquals("09501101530003", fresh.getRepresentation(BasicRepresentation.GTIN_14));
        assertEquals("001250", fresh.getRepresentation(GS1_AI_Representation.GS1_AI_WeightKg));
        assertNull(fresh.getRepresentation(Sgtin96Representation.SGTIN96_Std_Format));

        // expanded fresh with an empty DataBar string has no AI values
        Payload empty = new Payload("GC41.KE.WOM1.v9.02");
        assertNull(empty.getRepresentation(GS1_AI_Representation.GS1_AI_Price));
        assertNull(empty.getRepresentation(Payload.DataBarRepresentation.DataBar_Formatted_List));
    }
}
