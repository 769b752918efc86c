/*
 * Round-trips a three-measurement data sheet through save and load in a 1024-byte buffer. It
 * compares the listed header fields, the icon, the extended commands, every public measurement
 * field, the type descriptors and the link from the macro measurement to its input. Ids 1234 and
 * 20500 cover the fixed-point and float encodings, and a one-character version checks that the
 * extended block still loads. A short UTF-16 read checks a terminator at the array end. The second
 * test flips bytes in the saved image or raises the used count, and expects load to throw
 * DataSheetException with the matching error code.
 */
package com.dalmevik.caldavo.datasheet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DataSheetTest {

    @Test
    public void aSavedSheetLoadsBackEqual() throws Exception {
        for (int id : new int[] {1234, 20500}) { // fixed-point, then float
            DataSheet sheet = sheet(id, "2.10");
            byte[] buffer = new byte[1024];
            // save returns the bytes written, which must equal the loaded sheet's dataSheetUsed
            // plus extDataSize, the base block and extended block together.
            int size = sheet.save(buffer);
            DataSheet loaded = new DataSheet();
            loaded.load(buffer);

            assertEquals(id, loaded.id);
            // Fields are read by reflection, so each must stay public under these names; the field
            // name becomes the assertion message.
            for (String field : new String[] {"maxDataSheet", "classCode", "version", "modelNumber", "measurementCount",
                    "name", "minimumRate", "maximumRate", "defaultRate", "latency", "warmUp", "languageID",
                    "extendedCommandCount", "localName", "storeFloatAsFixed"})
                assertEquals(field, DataSheet.class.getField(field).get(sheet), DataSheet.class.getField(field).get(loaded));
            assertArrayEquals(sheet.icon, loaded.icon);
            assertEquals(size, loaded.dataSheetUsed + loaded.extDataSize);
            for (int i = 0; i < 2; i++) {
                assertEquals(sheet.extendedCommands.get(i).commandByte, loaded.extendedCommands.get(i).commandByte);
                assertEquals(sheet.extendedCommands.get(i).dataLength, loaded.extendedCommands.get(i).dataLength);
            }
            for (int i = 0; i < 3; i++) {
                DataSheetMeasurement m = sheet.measurements.get(i), l = loaded.measurements.get(i);
                // Compares every public field of each measurement except the owning sheet and the
                // type descriptor, which are checked separately below.
                for (java.lang.reflect.Field field : DataSheetMeasurement.class.getFields())
                    if (field.getType() != DataSheet.class && field.getType() != DataSheetTypeDescriptor.class)
                        assertEquals(field.getName(), field.get(m), field.get(l));
                DataSheetTypeDescriptor t = m.typeInfo, u = l.typeInfo;
                assertEquals(t.inputId[0], u.inputId[0]);
                // Delta 0 demands exact equality of the stored parameters: here 1.5 and -273.25
                // for the macro and 0.125 for the calibration.
                assertArrayEquals(t.params, u.params, 0);
                assertEquals(t.rawDataSize, u.rawDataSize);
                assertEquals(t.macroType, u.macroType);
                assertEquals(t.numParams, u.numParams);
                assertEquals(t.userCalEnterValue1, u.userCalEnterValue1);
                assertEquals(t.userCalEnterDataIn2, u.userCalEnterDataIn2);
            }
            // The macro (id 1) is linked to its input, the raw measurement (id 3).
            assertSame(loaded.measurements.get(2), loaded.measurements.get(0).typeInfo.inputMeasurement);
        }

        // A NUL-padded version still reads as major version 2, so the extended block is loaded.
        DataSheet sheet = sheet(1234, "2");
        // Only the version and two strings are checked here; the other fields were covered by the
        // loop above.
        byte[] buffer = new byte[1024];
        sheet.save(buffer);
        DataSheet loaded = new DataSheet();
        loaded.load(buffer);
        assertEquals("2", loaded.version);
        assertEquals("Temp", loaded.localName);
        assertEquals("T2", loaded.measurements.get(1).shortName);

        // A UTF-16 string whose terminator ends the array reads without it.
        CMemParser utf16 = new CMemParser(new byte[] {'T', 0, 0, 0});
        assertEquals("T", utf16.readUtf16String());
        // The position advances past all four bytes, so the two-byte terminator is consumed even
        // though it ends the array.
        assertEquals(4, utf16.getPosition());
    }

    @Test
    public void aDamagedSheetRaisesItsErrorCode() throws Exception {
        DataSheet sheet = sheet(1234, "2.10");
        byte[] saved = new byte[1024];
        int size = sheet.save(saved);
        // Reads the base block's used-byte count as a little-endian 16-bit value from bytes 4 and
        // 5; the base checksum sits in the last four bytes of that count.
        int used = (saved[4] & 0xff) | (saved[5] & 0xff) << 8;

        byte[] data = saved.clone();
        data[60] ^= 1; // the name, in the base block
        assertError(DataSheetException.ErrorCode.DSErrBadChecksum, data);
        data = saved.clone();
        data[size - 8] ^= 1; // the last command, in the extended block
        assertError(DataSheetException.ErrorCode.DSErrBadChecksum, data);

        data = saved.clone();
        data[4]++; // used-count one too many, base checksum made right again
        // Recomputes the checksum over bytes 0 to used - 4, which includes the raised byte 4, and
        // stores it at used - 4, so load passes the checksum check and fails on the count instead.
        new CMemParser(data).writeUint32(DataSheet.ComputeChecksum(data, 0, used - 4), used - 4);
        assertError(DataSheetException.ErrorCode.DSErrIllegalDataSheetCount, data);
    }

    /**
     * Passes only when load throws DataSheetException with this code; a successful load fails with
     * "loaded", and any other exception propagates.
     */
    private static void assertError(DataSheetException.ErrorCode code, byte[] data) {
        try {
            new DataSheet().load(data);
            fail("loaded");
        } catch (DataSheetException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Builds the sheet under test with three measurements, two extended commands, and icon bytes 0
     * and 31 set.
     */
    private static DataSheet sheet(int id, String version) {
        DataSheet ds = new DataSheet();
        ds.id = id;
        ds.maxDataSheet = 1024;
        ds.extDataSize = 5; // any size over 4 asks save for the extended block
        ds.classCode = 7;
        ds.version = version;
        ds.modelNumber = "PS-2201";
        ds.icon[0] = 9;
        ds.icon[31] = (byte) 0xf0;
        ds.name = "Temperature";
        ds.minimumRate = 100;
        ds.maximumRate = 100000;
        ds.defaultRate = 2000;
        ds.latency = 3;
        ds.warmUp = 70000;
        ds.languageID = 0x409;
        ds.localName = "Temp";
        ds.measurementCount = 3;

        // The macro, id 1, takes measurement 3 as its input and applies a linear conversion with
        // two parameters.
        DataSheetMeasurement macro = measurement(ds, 1, 4, "Calc");
        macro.typeInfo.inputId[0] = 3;
        macro.typeInfo.macroType = DataSheet.CALDAVO_USB_MACRO_LINEAR_CONVERSION;
        macro.typeInfo.numParams = 2;
        macro.typeInfo.params[0] = 1.5;
        macro.typeInfo.params[1] = -273.25;
        macro.visible = macro.visLocalVisible = macro.visOffsetZero = true;

        // A user calibration with four parameters, only the last non-zero, and both user-entry
        // flags set, so the boolean descriptor fields round-trip as true.
        DataSheetMeasurement cal = measurement(ds, 2, DataSheet.CALDAVO_USB_USER_CALIBRATION, "T2");
        cal.typeInfo.inputId[0] = 3;
        cal.typeInfo.numParams = 4;
        cal.typeInfo.params[3] = 0.125;
        cal.typeInfo.userCalEnterValue1 = cal.typeInfo.userCalEnterDataIn2 = true;
        cal.visDefault = cal.visLocalDefault = cal.visZeroOnRead = true;

        DataSheetMeasurement raw = measurement(ds, 3, 1, "Raw");
        raw.typeInfo.rawDataSize = 2;
        raw.visInternal = raw.visDigitalDisplay = true;

        // Added out of id order (2, 3, 1). After load, index 0 is the macro and index 1 is the
        // "T2" calibration. The index-by-index loop above also expects the saved sheet's list in
        // that order after save.
        ds.measurements.add(cal);
        ds.measurements.add(raw);
        ds.measurements.add(macro);

        // Command bytes 0x80 and 0x81 with data lengths 4 and 5.
        ds.extendedCommandCount = 2;
        for (int i = 0; i < 2; i++) {
            DataSheetExtendedCommand command = new DataSheetExtendedCommand();
            command.commandByte = (short) (0x80 + i);
            command.dataLength = (short) (4 + i);
            ds.extendedCommands.add(command);
        }
        return ds;
    }

    /**
     * Gives each measurement per-id text in its string fields, so a string read into the wrong
     * measurement fails the comparison.
     */
    private static DataSheetMeasurement measurement(DataSheet ds, int id, int type, String shortName) {
        DataSheetMeasurement m = new DataSheetMeasurement(ds);
        m.id = id;
        m.type = (short) type;
        m.name = "Measurement " + id;
        m.units = "°C"; // outside ASCII
        m.shortName = shortName;
        m.localName = "Mesure " + id;
        m.localUnits = "C";
        m.localShortName = "M" + id;
        m.accuracy = 0.5;
        m.precision = 2;
        m.displayFormat = DataSheet.CALDAVO_USB_DISPLAY_DIGITS;
        m.minimumValue = -40;
        m.maximumValue = 125.75;
        m.typicalMinimum = 0;
        m.typicalMaximum = 100;
        return m;
    }
}
