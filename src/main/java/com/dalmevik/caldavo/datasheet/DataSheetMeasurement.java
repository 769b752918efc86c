/*
 * Reads and writes one measurement record of a data sheet in a binary layout through CMemParser.
 * load consumes the fields in a fixed order: id, name, units, a type byte, a length-prefixed type
 * descriptor handed to typeInfo, a visibility byte whose meaning depends on the owning sheet's
 * major version, then accuracy, precision, display format and four range values. The range values
 * and accuracy are stored as fixed-point or as 32-bit floats depending on the sheet's
 * storeFloatAsFixed flag. save writes the same order back and returns the byte count, and both
 * wrap any exception in DataSheetException.
 */
package com.dalmevik.caldavo.datasheet;

public class DataSheetMeasurement {
	public int id;
	public String name;
	public String units;
	public boolean visible;
	public boolean visInternal;
	public boolean visLocalDefault;
	public boolean visDefault;
	public boolean visLocalVisible;
	public boolean visDigitalDisplay;
	public boolean visOffsetZero;
	public boolean visZeroOnRead;
	public String localName;
	public String shortName;
	public String localShortName;
	public String localUnits;

	public int typeDescriptorLen;
	public short type;
	public double accuracy; 
	public short precision;
	public short displayFormat;
	public double minimumValue;
	public double maximumValue;
	public double typicalMinimum; 
	public double typicalMaximum;
	
	/**
	 * The descriptor gets this measurement so it can reach ds.storeFloatAsFixed when it reads or
	 * writes its parameters.
	 */
	public DataSheetTypeDescriptor typeInfo = new DataSheetTypeDescriptor(this);
	public DataSheet ds;
	
	public DataSheetMeasurement(DataSheet owningDataSheet) {
		ds = owningDataSheet;
	}
	
	/**
	 * msg must be positioned at the start of a record, and each read advances it. The format step
	 * reads ds.storeFloatAsFixed, so the owning sheet must be set.
	 */
	void load(CMemParser msg) throws DataSheetException {
		try {
			id = msg.readUint16();
			name = msg.readAsciiString();
			units = msg.readAsciiString();
			
			type = msg.readUint8();
			typeDescriptorLen = msg.readUint8();
			// The descriptor is read into its own buffer and parsed by typeInfo with a separate
			// parser. Its length byte limits it to 0..255 bytes, and a descriptor shorter than its
			// type needs fails inside Load and is wrapped here.
			byte [] data = new byte[typeDescriptorLen];
			msg.readBuffer(data);
			typeInfo.Load(type, data);

			// Version 0 and version 2 and later use the same visibility flags
			if ((ds != null) && ((ds.getMajorVersion() >= 2) || (ds.getMajorVersion() == 0))) {
				// Bits: 0x01 visible, 0x02 internal, 0x04 default, 0x08 digital display, 0x10 local
				// visible, 0x20 local default, 0x40 zero on read, 0x80 offset zero. For example,
				// 0x45 sets visible, visDefault and visZeroOnRead.
				short visValue = msg.readUint8();
				visible = (visValue & 0x01) != 0;
				visInternal = (visValue & 0x02) != 0;
				visDefault = (visValue & 0x04) != 0;
				visDigitalDisplay = (visValue & 0x08) != 0;
				visLocalVisible = (visValue & 0x10) != 0;
				visLocalDefault = (visValue & 0x20) != 0;
				visZeroOnRead = (visValue & 0x40) != 0;
				visOffsetZero = (visValue & 0x80) != 0;
			} else {
				// For other versions a single byte only says visible or not. visDefault follows it
				// and digital display is forced on, while the local, zero-on-read and offset-zero
				// flags keep whatever values they already hold.
				short visValue = msg.readUint8();
				 visible = visValue != 0;
				 visInternal = false;
				 visDefault = visible;
				 visDigitalDisplay = true;
			}
			// The same flag also sets the format of the descriptor parameters, so one sheet uses a
			// single number format throughout.
			if (ds.storeFloatAsFixed) {
				accuracy = msg.readFixed32();
				precision = msg.readUint8();
				displayFormat = msg.readUint8();
				minimumValue = msg.readFixed32();
				maximumValue = msg.readFixed32();
				typicalMinimum = msg.readFixed32();
				typicalMaximum = msg.readFixed32();
			} else {
				accuracy = msg.readFloat32();
				precision = msg.readUint8();
				displayFormat = msg.readUint8();
				minimumValue = msg.readFloat32();
				maximumValue = msg.readFloat32();
				typicalMinimum = msg.readFloat32();
				typicalMaximum = msg.readFloat32();
			} 
		} catch (Exception e) {
			throw new DataSheetException(e);
		}
	}
	/**
	 * Writes into buffer starting at startPos, so the buffer must have room for the whole record.
	 * The descriptor length is recomputed first so that the length byte matches what typeInfo.save
	 * fills.
	 */
	int save(byte[] buffer, int startPos) throws DataSheetException {
		try {
			CMemParser msg = new CMemParser(buffer);
			msg.setPosition(startPos);
			msg.writeUint16(id);
			msg.writeAsciiString(name);
			msg.writeAsciiString(units);
			msg.writeUint8(type);
			// For example, type 3 gives 18: a 2-byte reference plus four 4-byte parameters.
			typeDescriptorLen = typeInfo.getRequiredLen(type);
			msg.writeUint8(typeDescriptorLen);
			byte [] data = new byte[typeDescriptorLen];
			typeInfo.save(type, data);
			msg.writeBuffer(data);
			
			// Version 0 and version 2 and later use the same visibility flags
			if ((ds != null) && ((ds.getMajorVersion() >= 2) || (ds.getMajorVersion() == 0))) {
				// Uses the same bits as load. Each bit is added at most once, so the sum stays
				// within 0..255.
				int visValue = (visible ? 0x01 : 0) +
						(visInternal ? 0x02 : 0) +
						(visDefault ? 0x04 : 0) +
						(visDigitalDisplay ? 0x08 : 0) +
						(visLocalVisible ? 0x10 : 0) +
						(visLocalDefault ? 0x20 : 0) +
						(visZeroOnRead ? 0x40 : 0) +
						(visOffsetZero      ? 0x80 : 0);
				msg.writeUint8(visValue);
			} else {
				// Only visible is kept here as 0 or 1, so the other flags do not survive a save
				// and reload in this version.
				short visValue = (short)(visible ? 1 : 0);
				msg.writeUint8(visValue);
			}
			if (ds.storeFloatAsFixed) {
				msg.writeFixed32(accuracy);
				msg.writeUint8(precision);
				msg.writeUint8(displayFormat);
				msg.writeFixed32(minimumValue);
				msg.writeFixed32(maximumValue);
				msg.writeFixed32(typicalMinimum);
				msg.writeFixed32(typicalMaximum);
			} else {
				msg.writeFloat32(accuracy);
				System.err.println(String.format("%f->%d[%s]", accuracy, msg.getPosition(), msg.toHexString(0, msg.getPosition())));
				msg.writeUint8(precision);
				msg.writeUint8(displayFormat);
				msg.writeFloat32(minimumValue);
				msg.writeFloat32(maximumValue);
				msg.writeFloat32(typicalMinimum);
				msg.writeFloat32(typicalMaximum);
			} 
			
			// The caller can add this count to startPos to write the next record.
			return msg.getPosition() - startPos;
		} catch (Exception e) {
			throw new DataSheetException(e);
		}
	}

}
