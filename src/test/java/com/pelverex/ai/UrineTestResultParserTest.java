/*
 * Checks UrineTestResultParser's two static lookups, which map an analyte key and the meter's
 * integer code, both given as strings, to display text. describeValue picks a label table by key:
 * graded tables with or without a ± step, measured-value tables for sg and ph, or default grades
 * for other keys, and it gives back the code text itself when the code lies outside the table or
 * is not an integer. lookupRange gives a concentration string only for keys that have a range
 * table and null otherwise.
 */
package com.pelverex.ai;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The urine meter's coded readings turned into the grades and values the result screen shows. */
@RunWith(AppRunner.class)
public class UrineTestResultParserTest {

    @Test
    public void gradedAnalytesUseTheirOwnLabelTables() {
        // Tables with a "±" step at code 1 and tables that start positives at code 1.
        assertEquals("弱阳 (±)", UrineTestResultParser.describeValue("leu", "1"));
        // pro uses the ± table: code 5 is 4+.
        assertEquals("阳性 (4+)", UrineTestResultParser.describeValue("pro", "5"));
        // nit starts positives at code 1, so 1 is already 1+.
        assertEquals("阳性 (1+)", UrineTestResultParser.describeValue("nit", "1"));
        // ubg also starts positives at code 1: code 4 is 4+.
        assertEquals("阳性 (4+)", UrineTestResultParser.describeValue("ubg", "4"));
        assertEquals("弱阳 (±)", UrineTestResultParser.describeValue("vc", "1"));
        assertEquals("阳性 (2+)", UrineTestResultParser.describeValue("bil", "2"));
        // bld uses the ± table: code 4 is 3+.
        assertEquals("阳性 (3+)", UrineTestResultParser.describeValue("bld", "4"));
        assertEquals("阴性", UrineTestResultParser.describeValue("ket", "0"));
    }

    @Test
    public void gravityAndAcidityShowTheirMeasuredValues() {
        // Gravity codes 0 and 6 give 1.000 and 1.030, always written with three decimals.
        assertEquals("1.000", UrineTestResultParser.describeValue("sg", "0"));
        assertEquals("1.030", UrineTestResultParser.describeValue("sg", "6"));
        // Acidity codes 0 and 7 give 5.0 and 9.0, written with one decimal.
        assertEquals("5.0", UrineTestResultParser.describeValue("ph", "0"));
        assertEquals("9.0", UrineTestResultParser.describeValue("ph", "7"));
    }

    @Test
    public void codesPastATableShowTheNumber() {
        // Codes beyond a table, including negative ones, come back as the number itself, not as
        // null.
        assertEquals("9", UrineTestResultParser.describeValue("sg", "9"));
        assertEquals("8", UrineTestResultParser.describeValue("ph", "8"));
        assertEquals("5", UrineTestResultParser.describeValue("nit", "5"));
        assertEquals("-1", UrineTestResultParser.describeValue("leu", "-1"));
    }

    @Test
    public void otherAnalytesUseTheSimpleGrades() {
        // The default grades are negative for 0 and "n+" for 1 to 4.
        assertEquals("阴性", UrineTestResultParser.describeValue("glu", "0"));
        assertEquals("2+", UrineTestResultParser.describeValue("glu", "2"));
        assertEquals("4+", UrineTestResultParser.describeValue("ma", "4"));
        // 5 is past the default grades, so it comes back as "5".
        assertEquals("5", UrineTestResultParser.describeValue("glu", "5"));
    }

    @Test
    public void aCodeThatIsNoIntegerComesBackUnchanged() {
        // Neither "1.5" nor " 2" parses as an integer, so both come back as given; the space is
        // not trimmed. A null code gives null.
        assertEquals("1.5", UrineTestResultParser.describeValue("glu", "1.5"));
        assertEquals(" 2", UrineTestResultParser.describeValue("leu", " 2"));
        assertNull(UrineTestResultParser.describeValue("sg", null));
    }

    @Test
    public void concentrationsComeFromTheRangeTables() {
        assertEquals("8.8", UrineTestResultParser.lookupRange("cr", "2"));
        // The lowest ma range is the open bound "<10".
        assertEquals("<10", UrineTestResultParser.lookupRange("ma", "0"));
        assertEquals("10.0", UrineTestResultParser.lookupRange("ca", "4"));
        assertEquals("8.0", UrineTestResultParser.lookupRange("ket", "4"));
    }

    @Test
    public void aConcentrationOutsideItsTableOrWithoutOneIsNull() {
        // The ket table ends at code 4, so 5 gives null.
        assertNull(UrineTestResultParser.lookupRange("ket", "5"));
        assertNull(UrineTestResultParser.lookupRange("ca", "-1"));
        // leu has no range table at all.
        assertNull(UrineTestResultParser.lookupRange("leu", "1"));
        // Unlike describeValue, a code that is not an integer, or null, gives null here rather
        // than coming back unchanged.
        assertNull(UrineTestResultParser.lookupRange("ma", "x"));
        assertNull(UrineTestResultParser.lookupRange("ma", null));
    }
}
