/*
 * Decodes and encodes the type-specific descriptor bytes of a measurement, with the layout chosen
 * by the type id. Load resets the counts, then fills the input references, raw size, macro type,
 * equation or calibration flags, and finally reads numParams parameters as fixed-point or float
 * according to the owning sheet. getRequiredLen sizes the buffer for save from the current
 * numInputs, numParams and equation, and save writes the same layout back. The arrays hold at most
 * 16 inputs and 16 parameters.
 */
package com.dalmevik.caldavo.datasheet;

public class DataSheetTypeDescriptor {
	public int inputId[] = new int[16];
	public double params[] = new double[16];
	public int rawDataSize;
	public String equation;
	public int macroType;
	public int numInputs;
	public int numParams;
	public int descType;
	public boolean userCalEnterDataIn1;
	public boolean userCalEnterValue1;
	public boolean userCalEnterDataIn2;
	public boolean userCalEnterValue2;

	public DataSheetMeasurement measurement;
	DataSheetTypeDescriptor(DataSheetMeasurement m) {
		measurement = m;
	}
	public DataSheetMeasurement inputMeasurement;
	/**
	 * The counts are cleared first so that types without inputs or parameters (0, 1, 2 and 6)
	 * leave them at zero. Type 0 reads no bytes and takes a fixed raw size of 4.
	 */
	void Load(int typeId, byte[] data) {
		CMemParser msg = new CMemParser(data);
		numInputs = 0;
		numParams = 0;
		descType = typeId;
		switch(typeId) {
			case 0: {
				rawDataSize = 4;
				break;
			}
			case 1:
			case 2: {
				rawDataSize = msg.readUint8();
				break;
			}
			case 3:
			case 7: {
				numInputs = 1;
				inputId[0] = msg.readUint16();
				if (typeId == 7) {
					short calInfo = msg.readUint8();
					userCalEnterDataIn1 = (calInfo & 0x01) != 0;
					userCalEnterValue1 = (calInfo & 0x02) != 0;
					userCalEnterDataIn2 = (calInfo & 0x04) != 0;
					userCalEnterValue2 = (calInfo & 0x08) != 0;
				}
				numParams = 4;
				break;
			}
			case 4: {
				numInputs = 1;
				inputId[0] = msg.readUint16();
				macroType = msg.readUint8();
				// Each macro type fixes how many parameters follow the 3 header bytes. For
				// example, macro 15 reads four, and any unlisted macro reads none.
				switch(macroType) {
					case 1:
						numParams = 1;
						break;
					case 2:
						numParams = 2;
						break;
					case 3:
						numParams = 1;
						break;
					case 4:
						numParams = 2;
						break;
					case 5:
						numParams = 1;
						break;
					case 6:
						numParams = 0;
						break;
					case 7:
						numParams = 2;
						break;
					case 13:
						numParams = 1;
						break;
					case 14:
						numParams = 1;
						break;
					case 15:
						numParams = 4;
						break;
						default:
						numParams = 0;
				}
				break;
			}
			case 5: {
				numInputs = 1;
				inputId[0] = msg.readUint16();
				// The remaining bytes hold the 4-byte parameters
				numParams = Math.min((data.length - 2) / 4, params.length);
				break;
			}
			case 6: {
				equation = msg.readAsciiString();
				break;
			}
			case 8: {
				numInputs = msg.readUint8();
				for (int i=0; i < numInputs; i++) {
					// Ids past the sixteenth are not read.
					if (i >= 16) break;
					inputId[i] = msg.readUint16();
				}
				macroType = msg.readUint8();
				if (macroType == 8) {
					numParams = 4;
				} else {
					numParams = 0;
				}
				break;
			}
		}
		// Parameters follow the type header in every layout. For type 7 they start after 2
		// reference bytes and 1 flag byte.
		for (int i=0; i < numParams; i++) {
			if (measurement.ds.storeFloatAsFixed) {
				params[i] = msg.readFixed32();				
			} else {
				params[i] = msg.readFloat32();				
			}
		}		
	}
	/**
	 * data should be sized by getRequiredLen for the same type. Type 0 writes only parameters, and
	 * there are none after Load.
	 */
	void save(int typeId, byte[] data) {
		CMemParser msg = new CMemParser(data);
		int i;
		switch(typeId) {
			case 1:
			case 2: {
				msg.writeUint8(rawDataSize);
				break;
			}
			case 3:
			case 7: {
				msg.writeUint16(inputId[0]);
				if (typeId == 7) {
					// Same bit layout as Load, so the flags round-trip.
					char calInfo = (char) ((userCalEnterDataIn1 ? 0x01 : 0) |
										   (userCalEnterValue1  ? 0x02 : 0) |
										   (userCalEnterDataIn2 ? 0x04 : 0) |
				    					   (userCalEnterValue2  ? 0x08 : 0)); 
					msg.writeUint8(calInfo);
				}
				break;
			}
			case 4: {
				msg.writeUint16(inputId[0]);
				msg.writeUint8(macroType);
				break;
			}
			case 5: {
				msg.writeUint16(inputId[0]);
				break;
			}
			case 6: {
				msg.writeAsciiString(equation);
				break;
			}
			case 8: {
				msg.writeUint8(numInputs);
				for (i=0; i < numInputs; i++) {
					if (i >= 16) break;
					msg.writeUint16(inputId[i]);
				}
				msg.writeUint8(macroType);
				break;
			}
		}
		for (i=0; i < numParams; i++) {
			if (measurement.ds.storeFloatAsFixed) {
				msg.writeFixed32(params[i]);				
			} else {
				msg.writeFloat32(params[i]);				
			}
		}
	}

	/**
	 * Types 3 and 7 always count four parameters, while the other types use numParams. Type 6
	 * counts the equation text plus one byte, so "abc" gives 4. Type 8 with 3 inputs and macro 8
	 * gives 1 + 6 + 1 + 16 = 24. Unknown types give 0.
	 */
	int getRequiredLen(int typeId) {
		int totalLen = 0;
		switch(typeId) {
			case 0: {
				break;
			}
			case 1:
			case 2: {
				totalLen += 1;
				break;
			}
			case 3: {
				totalLen += 2;	//Reference
				totalLen += 4 * 4;	//Four parameters
				break;
			}
			case 7:{
				totalLen += 2;  //Reference
				totalLen += 1;  //Calibration flags (entered values)
				totalLen += 4 * 4;	//Four parameters
				break;
			}
			case 4: {
				totalLen += 2;	//Reference
				totalLen += 1;	//Macro Id
				totalLen += numParams * 4;
				break;
			}
			case 5: {
				totalLen += 2;	//Reference
				totalLen += numParams * 4;
				break;
			}
			case 6: {
				totalLen = equation.length() + 1;
				break;
			}
			case 8: {
				totalLen += 1;	//numInputs
				totalLen += numInputs * 2;
				totalLen += 1;	//macro type
				totalLen += numParams * 4;
				break;
			}
		}
		
		return totalLen;
	}

}
