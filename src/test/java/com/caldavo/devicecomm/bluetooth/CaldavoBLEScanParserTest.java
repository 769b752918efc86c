package com.caldavo.devicecomm.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.UUID;

public class CaldavoBLEScanParserTest {

    @Test
    public void namesAndIdsFollowTheirRules() {
        CaldavoBLEScanParser parser = CaldavoBLEScanParser.GetInstance();

        // Three digits, a dash, three digits, then '>' and at least one code character.
        assertTrue(parser.IsCaldavoName("Xyz123-456>5"));
        assertFalse(parser.IsCaldavoName("Xyz123-456>"));
        assertFalse(parser.IsCaldavoName("Xyz123-456"));
        assertFalse(parser.IsCaldavoName("Xy12-456>5"));
        assertFalse(parser.IsCaldavoName("Xyz12a-456>5"));

        // The name's six digits must equal the MAC's last six hex digits, taken modulo a million.
        assertEquals(123456, parser.ExtractUniqueIDFromDevName("Xyz123-456>51"));
        assertEquals(-1, parser.ExtractUniqueIDFromDevName("OHBT_Scout"));
        assertEquals(123456, parser.ExtractUniqueIDFromMacAddr("00:11:22:01:e2:40"));
        assertEquals(777215, parser.ExtractUniqueIDFromMacAddr("00:11:22:FF:FF:FF"));

        // Interface ids: named makers first, else the code digit + 1024 with flag bits 4-5 moved to bits 6-7.
        assertEquals(18, parser.GetCaldavoIfaceID("OHBT_Scout"));
        assertEquals(29, parser.GetCaldavoIfaceID("ADAM CBK 4"));
        assertEquals(24, parser.GetCaldavoIfaceID("Polar H10 9A1B2C3D"));
        assertFalse(parser.IsPolarName("Polar Flowmeter"));
        assertEquals(20, parser.GetCaldavoIfaceID("Spectrometer 7"));
        assertEquals(1024 + 26, parser.GetCaldavoIfaceID("Xyz123-456>A"));
        assertEquals(1024 + 10 + 128, parser.GetCaldavoIfaceID("Xyz123-456>Ka"));
        assertEquals(1024 + 63 + 64, parser.GetCaldavoIfaceID("Xyz123-456>#Z"));

        // The flags digit: bit 0 logged data unless bit 3, bit 1 logging, bit 2 the blue smart cart.
        assertTrue(parser.GetHasLoggedData("Xyz123-456>51"));
        assertFalse(parser.GetHasLoggedData("Xyz123-456>59"));
        assertTrue(parser.GetIsLogging("Xyz123-456>52"));
        assertEquals(2, parser.GetIfaceSubType("Xyz123-456>54"));
        assertEquals(0, parser.GetIfaceSubType("Xyz123-456>64"));

        // A complete local name wins over a shortened one wherever it stands; TX power is signed dBm.
        byte[] record = {3, 0x08, 'A', 'B', 2, 0x0A, (byte) 0xF8, 4, 0x09, 'X', 'Y', 'Z', 0, 0};
        assertEquals("XYZ", parser.ParseListForName(parser.ParseScanRecords(record)));
        assertEquals(-8, parser.ParseListForTxPower(parser.ParseScanRecords(record)));
        assertEquals("AB", parser.ParseListForName(parser.ParseScanRecords(new byte[] {3, 0x08, 'A', 'B', 0})));

        // Characteristic ids: 16-bit UUIDs of the Bluetooth base, 0x4A5C UUIDs as 0x4A00hhll.
        assertEquals(0x2A37, CaldavoBLEDevice.GetUuidHash(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")));
        assertEquals(0x4A000702, CaldavoBLEDevice.GetUuidHash(UUID.fromString("4a5c0007-0002-0000-0000-000000000000")));
    }
}
