/*
 * Checks how DeviceNameParser turns an advertised Bluetooth name into a model key. The cases cover
 * the separator cut, the YS prefix, MIWD names and missing input.
 */
package com.melnovel.melnovel.core.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The model key a meter's advertised name gives; Platforms.getPlatform and Products.checksFor pick
 * the platform and the offered measurements by it.
 */
public class DeviceNameParserTest {

    @Test
    public void theModelIsTheNameBeforeTheFirstSeparator() {
        // Underscore, space and hyphen each end the model.
        assertEquals("E5200YC", DeviceNameParser.parse("E5200YC_0A1B"));
        assertEquals("Y906", DeviceNameParser.parse("Y906 0A1B"));
        assertEquals("WBP", DeviceNameParser.parse("WBP-0A1B"));
        assertEquals("Inyoung", DeviceNameParser.parse("Inyoung"));
    }

    @Test
    public void aYsPrefixIsSkippedForTheSecondSegment() {
        // "YS" followed by separators gives the model from the text after them. "YS2" doesn't
        // count as that prefix, and "YS-" has nothing after it, so it gives "".
        assertEquals("Y610B", DeviceNameParser.parse("YS__Y610B-01"));
        assertEquals("YS2", DeviceNameParser.parse("YS2-01"));
        assertEquals("", DeviceNameParser.parse("YS-"));
    }

    @Test
    public void aMiwdNameKeepsOnlyItsLeadingLetters() {
        // A digit ends a MIWD name, while lowercase letters are kept until the hyphen.
        assertEquals("MIWD", DeviceNameParser.parse("MIWD01A"));
        assertEquals("MIWDabc", DeviceNameParser.parse("MIWDabc-1"));
    }

    @Test
    public void aMissingNameGivesAnEmptyModel() {
        // Null and empty names both give "", not null.
        assertEquals("", DeviceNameParser.parse(null));
        assertEquals("", DeviceNameParser.parse(""));
    }
}
