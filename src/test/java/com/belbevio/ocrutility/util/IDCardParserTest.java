/*
 * Drives IDCardParser through both kinds of text it accepts: a two-line bovine tag, rebuilt as MAR
 * plus tag plus farm code, and an identity card read after its title line. fixBovineTagOCR is
 * checked alone for how it repairs misread characters by their place in the tag layout, and text
 * matching neither shape must give null.
 */
package com.belbevio.ocrutility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belbevio.ocrutility.model.MRZData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardParserTest {

    @Test
    public void twoLineBovineTagBecomesMarTagAndFarm() {
        MRZData tag = IDCardParser.parseIdCardText("12 AB 34567\n0123\n");
        assertEquals("MAR12AB345670123", tag.getBovineId());
        assertNull(tag.getDocumentNumber());
        // Letters read for digits and digits read for letters, in each part of the tag.
        assertEquals("MAR01BB345670120", IDCardParser.parseIdCardText("O1 8B 34S67\n0l2O").getBovineId());
    }

    @Test
    public void ocrFixesFollowTheTagLayout() {
        // A letter pair found before the digits is moved back into layout order, so "OB08" becomes
        // "08OB", then B read in the digit run becomes 8.
        assertEquals("MAR08OB84567", IDCardParser.fixBovineTagOCR("MAROB08B4567"));
        assertEquals("MAR15IS10855", IDCardParser.fixBovineTagOCR("N4RIS15lOBS5"));
        assertEquals("MAR12AB", IDCardParser.fixBovineTagOCR("M8R12AB"));
        // Without a MAR-like prefix the text is returned unchanged.
        assertEquals("FR12AB34567", IDCardParser.fixBovineTagOCR("FR12AB34567"));
        assertEquals("MAR12", IDCardParser.fixBovineTagOCR("MAR12"));
    }

    @Test
    public void idCardTextAfterTheMarkerGivesNamesAndNumber() {
        MRZData card = IDCardParser.parseIdCardText("ROYAUME DU MAROC\nCARTE NATIONALE D'IDENTITE\n"
                + "AHMED\nBENNANI\nNe le 01.02.1990\nBK123456\n");
        assertEquals("AHMED", card.getFirstName());
        assertEquals("BENNANI", card.getLastName());
        assertEquals("BK123456", card.getDocumentNumber());
        assertNull(card.getBovineId());
    }

    @Test
    public void otherTextGivesNull() {
        assertNull(IDCardParser.parseIdCardText("AHMED\nBENNANI\nBK123456"));
        assertNull(IDCardParser.parseIdCardText("CARTE NATIONALE D'IDENTITE\nAHMED\nBK123456"));
        // The second line must be a farm code of digits, so plain words reject the whole text.
        assertNull(IDCardParser.parseIdCardText("12AB34567\nnot a farm code"));
        assertNull(IDCardParser.parseIdCardText(""));
    }
}
