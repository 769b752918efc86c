/*
 * Parses and rebuilds a sensor data sheet laid out as a fixed header, a run of measurement records
 * and a 32-bit checksum. For major version 2 or later with an extended size above four, a tagged
 * extended block with its own checksum follows. load walks the bytes with one CMemParser cursor
 * and fills the public fields. It then sorts measurements by id, checks both checksums and the
 * used byte count, and links certain macros to their input measurement. save writes the same
 * layout in the same order and back-patches the used count, extended size and checksums once their
 * values are known. Errors become DataSheetException, and unexpected runtime errors are wrapped
 * with the parse-error code.
 */
package com.dalmevik.caldavo.datasheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataSheet {
	
	public static final int	SUPPORTS_PROBE_VALIDITY_DETECTION = 0x40;

	public static final int	USER_CAL_ENTER_DATA_IN_1 = 0x01;
	public static final int	USER_CAL_ENTER_VALUE_1   = 0x02;
	public static final int	USER_CAL_ENTER_DATA_IN_2 = 0x04;
	public static final int	USER_CAL_ENTER_VALUE_2   = 0x08;	

	public static final int ExtTagSensorCommands = 1;
	public static final int ExtTagLocalStrings   = 2;
	public static final int ExtTagShortStrings   = 3;
	public static final int ExtTagLast           = 4;
	
	public static final int MAX_MACRO_INPUT_MEASUREMENTS = 16;
	
	public static final int CALDAVO_USB_DIRECT_VALUE = 0;
	public static final int CALDAVO_USB_RAW_ANALOG = 0x00000001;
	public static final int CALDAVO_USB_RAW_DIGITAL = 0x00000002;
	public static final int CALDAVO_USB_SIMPLE_CALIBRATION = 3;
	public static final int CALDAVO_USB_TABLE_CALIBRATION = 5;
	public static final int CALDAVO_USB_USER_CALIBRATION = 7;
	public static final int CALDAVO_USB_ELECTRODE = 2;
	public static final int CALDAVO_USB_RAW_TWOS_COMP = 9;
	public static final int CALDAVO_USB_ULTRASONIC = 1;
	public static final int CALDAVO_USB_DIGITAL_EVENT_MACRO = 10;
	public static final int CALDAVO_USB_PENDULUM_PERIOD = 15;
	public static final int CALDAVO_USB_PENDULUM_VELOCITY = 16;
	public static final int CALDAVO_USB_TIME_IN_GATE = 13;
	public static final int CALDAVO_USB_TIME_BETWEEN_GATES = 14;
	public static final int CALDAVO_USB_DIGITAL_STATE = 12;
	
	public static final int CALDAVO_USB_MACRO_NONE = 0;
	public static final int CALDAVO_USB_MACRO_SMOOTH = 1;
	public static final int CALDAVO_USB_MACRO_RATE = 2;
	public static final int CALDAVO_USB_MACRO_USOUND_POSITION = 3;
	public static final int CALDAVO_USB_MACRO_CALCULATION = 4;
	public static final int CALDAVO_USB_MACRO_ROTARY_POSITION = 4;
	public static final int CALDAVO_USB_MACRO_DERIVATIVE = 5;
	public static final int CALDAVO_USB_MACRO_ABSORBANCE = 6;
	public static final int CALDAVO_USB_EQUATION_CALCULATION = 6;
	public static final int CALDAVO_USB_MACRO_LINEAR_CONVERSION = 7;
	public static final int CALDAVO_USB_N_INPUT_MACRO_CALCULATION = 8;
	public static final int CALDAVO_USB_MACRO_TWO_INPUT_COMBINATION = 8;	/* combine two inputs */
	public static final int CALDAVO_USB_MACRO_TWO_INPUT_VECTOR_SUM = 9;
	public static final int CALDAVO_USB_MACRO_THREE_INPUT_VECTOR_SUM = 10;
	public static final int CALDAVO_USB_MACRO_EQUATION = 11;
	public static final int CALDAVO_USB_MACRO_CONSTANT = 11;
	public static final int CALDAVO_USB_MACRO_AMPLITUDE = 12;
	public static final int CALDAVO_USB_MACRO_TEMPERATURE = 13;
	public static final int CALDAVO_USB_MACRO_CI_TEMPERATURE = 14;
	public static final int CALDAVO_USB_MACRO_PERIOD = 15;
	
	public static final int CALDAVO_USB_DISPLAY_NONE = 0;
	public static final int CALDAVO_USB_DISPLAY_DIGITS = 1;
	public static final int CALDAVO_USB_DISPLAY_GRAPH = 2;
	public static final int CALDAVO_USB_DISPLAY_TABLE = 3;
	public static final int CALDAVO_USB_DISPLAY_METER = 4;
	
	/**
	 * Orders measurements by ascending id; load and save both sort with it, so records are written
	 * in id order.
	 */
	private static final Comparator<DataSheetMeasurement> dsmIdComparator = new Comparator<DataSheetMeasurement>(){
		@Override
		public int compare(DataSheetMeasurement arg0, DataSheetMeasurement arg1) {
			if(arg0.id > arg1.id)
				return 1;
			else if(arg0.id < arg1.id)
				return -1;
			else
				return 0;
		}
	};

	public int id;
	public int maxDataSheet;
	/**
	 * Byte count of the main section including its checksum; load requires it to equal the cursor
	 * after the checksum, and save patches the copy in the output at byte offset 4.
	 */
	public int dataSheetUsed;
	/**
	 * Size of the extended block including its trailing 4-byte checksum; a value of 4 or less
	 * means no block is read or written.
	 */
	public int extDataSize;
	public int classCode;
	public String version;
	public String modelNumber;
	/**
	 * The loops index measurements up to this count rather than the list size, so the two must
	 * agree.
	 */
	public int measurementCount;
	public byte[] icon = new byte[32];
	public String name;
	public long minimumRate;
	public long maximumRate;
	public long defaultRate;
	public long latency;
	public long warmUp;
	public ArrayList<DataSheetMeasurement> measurements = new ArrayList<DataSheetMeasurement>();
	public long checksum;
	public int languageID;
	public int subLanguageID;
	public int extendedCommandCount;
	public String localName;
	
	public ArrayList<DataSheetExtendedCommand> extendedCommands = new ArrayList<DataSheetExtendedCommand>();
	
	/**
	 * Set from id by both load and save: ids 20000–20999 and 30000–30999 give false, and every
	 * other id gives true.
	 */
	public boolean storeFloatAsFixed;
	
	public void load(byte[] data) throws DataSheetException
	{
		try
		{
			CMemParser cmp = new CMemParser(data);
			
			this.id = cmp.readUint16();
			// For example, id 20500 sets false and id 21000 sets true.
			if (((id >= 20000) && (id < 21000)) || ((id >= 30000) && (id < 31000)))
				storeFloatAsFixed = false;
			else
				storeFloatAsFixed = true;
			this.maxDataSheet = cmp.readUint16();
			this.dataSheetUsed = cmp.readUint16();
			this.extDataSize = cmp.readUint16();
			this.classCode = cmp.readUint16();
			// Version and model are fixed-width fields; each string ends at its first NUL.
			byte[] field = new byte[4];
			cmp.readBuffer(field);
			// A fresh parser over the copy stops at the first NUL; if there is none, the whole
			// field becomes the string.
			this.version = new CMemParser(field).readAsciiString();
			field = new byte[10];
			cmp.readBuffer(field);
			this.modelNumber = new CMemParser(field).readAsciiString();
			this.measurementCount = cmp.readUint16();
			cmp.readBuffer(icon);
			// The name has variable length and ends at its NUL, so every later offset depends on
			// it.
			this.name = cmp.readAsciiString();
			this.minimumRate = cmp.readUint32();
			this.maximumRate = cmp.readUint32();
			this.defaultRate = cmp.readUint32();
			this.latency = cmp.readUint32();
			this.warmUp = cmp.readUint32();
			
			// Each measurement reads its own record from the shared parser, which moves the cursor
			// on to the next record.
			for (int i = 0; i < measurementCount; i++) {
				DataSheetMeasurement measurement = new DataSheetMeasurement(this);
				measurement.load(cmp);
				measurements.add(measurement);
			}
			
			// Sorting happens after reading, so the list order need not match the byte order.
			Collections.sort(measurements, dsmIdComparator);
			
			this.checksum = cmp.readUint32();
			// The checksum covers byte 0 up to, but not including, its own four bytes.
			long checkResult = ComputeChecksum(data, 0, cmp.getPosition() - 4);
			
			if(checksum != checkResult) {
				System.err.println("Checksum error: found " + checkResult + " expected " + checksum);
				throw new DataSheetException(DataSheetException.ErrorCode.DSErrBadChecksum);
			}
			else if(dataSheetUsed != cmp.getPosition()) {
				System.err.println("Datasheet error: used " + data.length + " expected " + dataSheetUsed);
				throw new DataSheetException(DataSheetException.ErrorCode.DSErrIllegalDataSheetCount);
			}
			else if( this.getMajorVersion() >= 2 && extDataSize > 4 )
			{
				loadExt(cmp);
			}
			
			// Run last so that input ids are matched against the full, sorted list.
			ResolveMacroInputs();
		}
		catch(DataSheetException e)
		{
			// Rethrown unchanged so its specific code is not replaced by the generic parse-error
			// wrap below.
			throw e;
		}
		catch(Exception e)
		{
			// some other parsing error, map it to something
			throw new DataSheetException(e);
		}
	}
	
	private void loadExt(CMemParser cmp) throws DataSheetException
	{
		try
		{
			// Start of the extended block, which is also where its checksum range begins.
			int startOffset = cmp.getPosition();
			
			// the extended block ends with a 4 byte checksum
			int endPosition = cmp.getPosition() + extDataSize - 4;
			
			// Each record is a one-byte tag, a two-byte length and then len bytes of body.
			while(cmp.getPosition() < endPosition) {
				int tag = cmp.readUint8();
				int len = cmp.readUint16();
				int position = cmp.getPosition();
				switch(tag)
				{
					case ExtTagSensorCommands:
					{
						// Each command takes 18 bytes: a command byte, a data-length byte and 16
						// bytes that are read and discarded. A len of 40 gives 2 commands, and the
						// 4 leftover bytes are skipped by the realignment below.
						extendedCommandCount = len/18;
						extendedCommands = new ArrayList<DataSheetExtendedCommand>(extendedCommandCount);
						for(int i=0; cmp.getPosition()<position+len && i<extendedCommandCount; i++) {
							DataSheetExtendedCommand comm = new DataSheetExtendedCommand();
							comm.commandByte = cmp.readUint8();
							comm.dataLength = cmp.readUint8();
							cmp.readBuffer(new byte[16]);
							extendedCommands.add(comm);
						}
					}
					break;
					case ExtTagLocalStrings:
					{
						// The body starts with a language id and the sheet's local name, then
						// repeats an id and three UTF-16 strings per measurement.
						languageID = cmp.readUint16();
						localName = cmp.readUtf16String();
						while(cmp.getPosition() < position + len) {
							int id = cmp.readUint16();
							DataSheetMeasurement m = FindMeasurement(id);
							if(m != null) {
								m.localName = cmp.readUtf16String();
								m.localUnits = cmp.readUtf16String();
								m.localShortName = cmp.readUtf16String();
							} else {
								// an unknown id's three strings are skipped
								for(int i=0; i<3; i++) cmp.readUtf16String();
							}
						}
					}
					break;
					case ExtTagShortStrings:
					{
						// Pairs of id and one ASCII short name repeat until the record's length is
						// used up.
						while(cmp.getPosition() < position + len) {
							int id = cmp.readUint16();
							DataSheetMeasurement m = FindMeasurement(id);
							if(m != null)
								m.shortName = cmp.readAsciiString();
							else
								cmp.readAsciiString();
						}
					}
					break;
					default:
					{
						// Unknown tags are skipped whole by their declared length.
						cmp.setPosition(position + len);
					}
					break;
				}
				
				// A record that reads too little or too much is realigned to its declared end, so
				// the offset error does not carry into the records after it.
				if(cmp.getPosition()!=position+len)
				{
					System.err.println("Datasheet warning: used " + (position+len) + " expected " + cmp.getPosition());
					cmp.setPosition(position+len);
				}
			}
			// Reached once the cursor meets endPosition; the four bytes after the records hold the
			// extended checksum.
			checksum = cmp.readUint32();
			// Covers the extended records only, up to the extended checksum.
			long checkResult = ComputeChecksum(cmp.getData(), startOffset, cmp.getPosition()-4-startOffset);
			if(checksum != checkResult) {
				System.err.println("Checksum error: found " + checkResult + " expected " + checksum);
				throw new DataSheetException(DataSheetException.ErrorCode.DSErrBadChecksum);
			}
		}
		catch(DataSheetException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// some other parsing error, map it to something
			throw new DataSheetException(e);
		}
	}
	
	public int save(byte[] data) throws DataSheetException
	{
		try
		{
			CMemParser cmp = new CMemParser(data);
			if (((id >= 20000) && (id < 21000)) || ((id >= 30000) && (id < 31000)))
				storeFloatAsFixed = false;
			else
				storeFloatAsFixed = true;
			cmp.writeUint16(this.id);
			cmp.writeUint16(this.maxDataSheet);
			cmp.writeUint16(this.dataSheetUsed);
			cmp.writeUint16(this.extDataSize);
			cmp.writeUint16(this.classCode);
			// version takes 4 bytes and modelNumber 10 whatever the string length; resetting the
			// cursor to mark + width skips past whatever the terminator write left. A 3-character
			// version fills exactly 3 bytes plus a NUL.
			int mark = cmp.getPosition();
			cmp.writeAsciiString(this.version);
			cmp.setPosition(mark+4);
			mark = cmp.getPosition();
			cmp.writeAsciiString(this.modelNumber);
			cmp.setPosition(mark+10);
			cmp.writeUint16(this.measurementCount);
			mark = cmp.getPosition();
			cmp.writeBuffer(this.icon);
			// The icon always takes 32 bytes, the same width load reads.
			cmp.setPosition(mark+32);
			cmp.writeAsciiString(this.name);
			cmp.writeUint32(this.minimumRate);
			cmp.writeUint32(this.maximumRate);
			cmp.writeUint32(this.defaultRate);
			cmp.writeUint32(this.latency);
			cmp.writeUint32(this.warmUp);

			Collections.sort(measurements, dsmIdComparator);
			// Each measurement writes at mark into the same array and returns its size, which
			// moves the shared cursor past it.
			for (int i = 0; measurements != null && i < measurementCount; i++) {
				mark = cmp.getPosition();
				int size = measurements.get(i).save(data, mark);
				cmp.setPosition(mark+size);
			}

			// Back-patches the used count at offset 4 as the cursor plus the checksum's four
			// bytes.
			cmp.writeUint16(cmp.getPosition() + 4, 4);
			mark = cmp.getPosition();
			// A zero reserves the checksum slot; the real sum is filled in at the end.
			cmp.writeUint32(0);
			
			if(this.getMajorVersion() >= 2 && this.extDataSize > 4)
			{
				saveExt(cmp);
			}
			
			// Computed last because saveExt rewrites the extended size at offset 6, which lies
			// inside this checksum's range.
			cmp.writeUint32(ComputeChecksum(cmp.getData(), 0, mark), mark);
			
			// Total bytes written, including the extended block when present.
			return cmp.getPosition();
		}
		catch(DataSheetException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			// some other parsing error, map it to something
			throw new DataSheetException(e);
		}
	}
	
	private void saveExt(CMemParser cmp) throws DataSheetException
	{
		try
		{
			int startOffset = cmp.getPosition();
			int mark;
			
			//	write short names
			cmp.writeUint8(ExtTagShortStrings);
			// Each record length is first written as zero and patched once its body is known; the
			// length leaves out its own two bytes, hence the minus 2.
			mark = cmp.getPosition();
			cmp.writeUint16(0);
			for(int i=0; i<measurementCount; i++) {
				if (measurements.get(i) != null) {
					cmp.writeUint16(measurements.get(i).id);
					cmp.writeAsciiString(measurements.get(i).shortName);
				}
			}
			cmp.writeUint16(cmp.getPosition() - mark - 2, mark);
			
			//	write local names
			cmp.writeUint8(ExtTagLocalStrings);
			mark = cmp.getPosition();
			cmp.writeUint16(0);
			cmp.writeUint16(languageID);
			cmp.writeUtf16String(localName);
			for(int i=0; i<measurementCount; i++) {
				if (measurements.get(i) != null) {
					cmp.writeUint16(measurements.get(i).id);
					cmp.writeUtf16String(measurements.get(i).localName);
					cmp.writeUtf16String(measurements.get(i).localUnits);
					cmp.writeUtf16String(measurements.get(i).localShortName);
				}
			}
			cmp.writeUint16(cmp.getPosition() - mark - 2, mark);

			//	write extended commands
			if(extendedCommands != null && extendedCommandCount > 0) {
				cmp.writeUint8(ExtTagSensorCommands);
				mark = cmp.getPosition();
				cmp.writeUint16(0);
				// Writes 18 bytes per command with the 16 payload bytes zeroed, matching the
				// 18-byte stride load expects.
				for(int i=0; i<extendedCommandCount; i++) {
					cmp.writeUint8(extendedCommands.get(i).commandByte);
					cmp.writeUint8(extendedCommands.get(i).dataLength);
					cmp.writeBuffer(new byte[16]);
				}
				cmp.writeUint16(cmp.getPosition() - mark - 2, mark);
			}
			
			mark = cmp.getPosition();
			// The extended size at offset 6 counts the records plus the 4-byte checksum, so 50
			// bytes of records give 54.
			cmp.writeUint16(mark - startOffset + 4, 6);
			// Covers only the extended records, as loadExt checks.
			cmp.writeUint32(ComputeChecksum(cmp.getData(), startOffset, cmp.getPosition()-startOffset));
		}
		catch(Exception e)
		{
			//	wrap any failure in a DataSheetException
			throw new DataSheetException(e);
		}
	}
	
	void CopyCalibrationValues(DataSheet sensor)
	{
		//	placeholder	
	}
	
	int GetCalibrations(ArrayList<DataSheetTypeDescriptor> calibrations)
	{
		//	placeholder
		return 0;
	}
	
	boolean IsExtCommandSupported(byte commandId)
	{
		return false;
	}
	
	/**
	 * For ultrasonic-position, linear-conversion, rotary-position and derivative macros, points
	 * typeInfo.inputMeasurement at the measurement whose id equals the first input id; otherwise,
	 * or when no id matches, it stays null. ROTARY_POSITION shares the value 4 with CALCULATION,
	 * so calculation macros are linked too.
	 */
	void ResolveMacroInputs()
	{
		for (int i = 0; i < measurementCount; i++)
		{
			DataSheetMeasurement measurement = measurements.get(i);
			measurement.typeInfo.inputMeasurement = null;
			if (measurement != null)
			{
				DataSheetMeasurement inputMeasurement;
				int inputId;
				
				if((measurement.type == DataSheet.CALDAVO_USB_MACRO_USOUND_POSITION) ||
						(measurement.type == DataSheet.CALDAVO_USB_MACRO_LINEAR_CONVERSION) ||
						(measurement.type == CALDAVO_USB_MACRO_ROTARY_POSITION) ||
						(measurement.type == CALDAVO_USB_MACRO_DERIVATIVE))
				{
					inputId = measurement.typeInfo.inputId[0];
					// Linear scan in which the first match wins when ids repeat.
					for (int j = 0; j < measurementCount; j++)
					{
						inputMeasurement = measurements.get(j);
						if ((inputMeasurement != null) && (inputMeasurement.id == inputId))
						{
							measurement.typeInfo.inputMeasurement = inputMeasurement;
							break;
						}
					}
				}						
			}
		}
	}

	/**
	 * Linear search over the first measurementCount entries; it returns the first entry with that
	 * id, or null when none matches.
	 */
	DataSheetMeasurement FindMeasurement(int id)
	{
		for (int i = 0; i < measurementCount; i++)
		{
			DataSheetMeasurement measurement = measurements.get(i);
			if(measurement != null && measurement.id == id)
				return measurement;
		}
		return null;
	}
	
	/**
	 * Takes the text before the first dot, so "2.10" gives 2; a null or non-numeric version gives
	 * 0.
	 */
	public int getMajorVersion()
	{
		try
		{
			String[] subVersion = version.split("[.]");
			return Integer.parseInt(subVersion[0]);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Takes the second dot-separated part, so "2.10" gives 10, while "2" gives 0 because there is
	 * no second part.
	 */
	public int getMinorVersion()
	{
		try
		{
			String[] subVersion = version.split("[.]");
			return Integer.parseInt(subVersion[1]);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * Computes the complemented 32-bit sum of a byte range, treating the bytes as unsigned.
	 * @param data - the array on which to compute the checksum
	 * @param offset - start point for the checksum bytes
	 * @param count - number of checksum bytes
	 * @return the checksum as an unsigned 32-bit value
	 */
	static long ComputeChecksum(byte[] data, int offset, int count)
	{
		long checksum = 0;
		for (int i = offset; i < offset + count; i++)
		{
			long b = data[i];
			checksum+=b;
			if(b<0) {
				// b has been signed and is getting sign extended here
				checksum+=256;
			}
		}
		// fold an overflow past 32 bits back into the sum before complementing
        long carry = checksum > 4294967295L ? checksum - 4294967295L : checksum;
		// For example, bytes 01 02 sum to 3, which is returned as 0xfffffffc.
		return 0xffffffffL & ~carry;
	}
}
