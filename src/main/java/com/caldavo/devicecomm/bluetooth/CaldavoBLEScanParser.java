package com.caldavo.devicecomm.bluetooth;

import android.util.Log;

import com.caldavo.devicecomm.android.BufferUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class extracts all relevant information from the advertisement data 
 *
 */

public class CaldavoBLEScanParser {
	
	private static final String TAG = "CaldavoBLEScanParser";

	public static final String ADAM_NAME = "ADAM";

	public static final String OHAUS_NAME = "OHBT_";
	
	public static final String POLAR_NAME = "Polar";
	public static final String PS550 = "550 Interface";
	public static final String SPECTROMETER_NAME = "Spectrometer";
	
	private static final int CaldavoUSBVendorID = 0x0945;
	private static final int CaldavoBLESmartCart = 0x0405;
	
	private final static int  RED_SMART_CART  = 1;
	private final static int  BLUE_SMART_CART = 2;

	
	private static final int BLEType_ShortLocalName  = 0x8;
	private static final int BLEType_CompleteLocalName = 0x9;
	private static final int BLEType_TxPowerLevel  = 0xA;
	
	
	public final class SRElement {
		int mLength;            // data length of this element
		int mBLEDataType;       // the type of this data element
		byte[] mData;           // the actual data
		
		public SRElement( int length, int dataType, byte[] data){
			mLength = length;
			mBLEDataType = dataType;
			mData = Arrays.copyOfRange(data, 0, mLength);
		}
	}
	
	public static CaldavoBLEScanParser sInstance = null;
	public static CaldavoBLEScanParser GetInstance( ) {
		if (sInstance == null) { 
			sInstance = new CaldavoBLEScanParser();
		}
		return sInstance;
	}
	
	
	
	public ArrayList <SRElement> ParseScanRecords(byte[] scanRecord){
		
		// The advertising data is made up of a series of elements (AD structures).
		// Each element starts with a length byte covering the type byte plus any following data,
		// immediately followed by a byte indicating the type of that structure, then the data.
		
		ArrayList <SRElement> srl = new ArrayList<SRElement>();
		
		int index=0;
		int recordLength = scanRecord.length;  
		
		while (index < (recordLength-2) ) {
			int elementLength = scanRecord[index] &0xFF;
			int elementType = scanRecord[index + 1] & 0xFF;
			
			// BLEData is not valid if type is 0x00 or the length does not cover the type byte; such an element is skipped.
			if ( elementType != 0 && elementLength > 0 ) { 
				int dataLength = elementLength -1;  // BLE len includes the type byte, so decrement by 1 to get the number of bytes of data which follow it
				
				byte[] dataBytes = Arrays.copyOfRange(scanRecord, index + 2, index + 2 + dataLength);
				
				// add the element to the element list
				SRElement element = new SRElement(dataLength, elementType, dataBytes);
				srl.add(element);
			}
			
			// move past the length byte and everything it covers
			index += elementLength + 1;
			if (index >= recordLength || scanRecord[index] == 0 ) {
				// hit a terminating null, bail out of this loop
				break;
			}
		}
		
		return srl;
	}
	
	public String ParseListForName(ArrayList<SRElement> elementList ){
		String parsedName = new String();
		for (SRElement i:elementList) {
			if ( i.mBLEDataType == BLEType_CompleteLocalName ) {
				parsedName = new String( i.mData,  0, i.mLength, Charset.forName("Utf-8"));
				return parsedName;
			}
		}
		for (SRElement i:elementList) {
			if ( i.mBLEDataType == BLEType_ShortLocalName) {
				parsedName = new String( i.mData,  0, i.mLength, Charset.forName("Utf-8"));
				break;
			}
		}
		return parsedName;
	}
	
	public int ParseListForTxPower(ArrayList<SRElement> elementList ){
		for (SRElement i:elementList) {
			if ( i.mBLEDataType == BLEType_TxPowerLevel && i.mLength > 0 ) {
				return i.mData[0];   // signed dBm
			}
		}
		return -1;
	}
	
	
	public void DumpList(String devName, ArrayList <SRElement> srl){
		Log.v(TAG," ");
		Log.v(TAG,"----- BLE Scan Record Contents  for "+ devName+ "-------------------------------------");
		int iRow = 0;
		String sDataElement;
		for (SRElement i:srl) {
			sDataElement = BufferUtils.getHexString(i.mData);
			
			Log.v(TAG, String.format( "[%02d]: Type=0x%02x Length=0x%02x : %s", iRow, i.mBLEDataType, i.mLength, sDataElement ) );
			iRow++;
		}
		Log.v(TAG,"    ");
	}
	
	
	/* 
	 * Extract a unique ID from the last 6 hex digits of the Bluetooth address,
	 * reading from the end and skipping separators.
	 */
	public int ExtractUniqueIDFromMacAddr(String BTAddress){
		int uniqueID = 0;
		int hexDigit;
		int digitCount = 0;
		int numDigits = 6;  // 6 hex digits = 16^6 = 16 million possibilities
		
		for (int startPos = BTAddress.length() - 1; digitCount < numDigits && startPos > 0 ; startPos-- ) {
			int codePoint = BTAddress.codePointAt(startPos);
			if (codePoint >= 0x30 && codePoint <= 0x39 ) {
				hexDigit = codePoint - 0x30;
			} else if (codePoint >= 0x41 && codePoint <= 0x46 ) {
				hexDigit = codePoint - 0x37;
			} else if (codePoint >= 0x61 && codePoint <= 0x66 ) {
				hexDigit = codePoint - 0x57;
			} else {
				hexDigit = -1;
			}
			
			if (hexDigit >= 0) {
				uniqueID |= (hexDigit << ( digitCount * 4 ) );
				digitCount++;
			}	
		}
		return ( uniqueID % 1000000 ); // mod it by 1 million to keep it to at most 6 decimal digits
	}
	
	/* 
	 * Extract a unique number from the decimal digits around the dash in the caldavo device name.
	 * returns -1 if the name is not a Caldavo name or the digits could not be read.
	 * -1 will be ignored by the calling code.
	 */
	public int ExtractUniqueIDFromDevName(String devName){
		int uniqueID = -1;
		int decimalDigit;
		
		int dash = devName.indexOf('-');
		int angleBracket = devName.indexOf('>');
		
		if (!IsCaldavoName(devName) || dash < 3 || angleBracket < (dash+3)) {
			return uniqueID;
		}
		
		uniqueID = 0;
		int startPos = dash - 3;
		int endPos = dash + 3;
		for (int i = startPos ; i <= endPos; i++ ) {
			if (i == dash){
				continue; // do nothing, this character is the dash
			}
			int codePoint = devName.codePointAt(i);
			if (codePoint >= 0x30 && codePoint <= 0x39 ) {
				decimalDigit = codePoint - 0x30;
			} else {
				// not a decimal digit, something is wrong in the device name.
				return -1;
			}
			
			if ( decimalDigit >= 0 ){
				uniqueID = (uniqueID * 10) + decimalDigit;
			}
		}
		
	    return uniqueID;
		
	}
	
	
	
	public boolean IsCaldavoName(String devName) {
		// Looking for the pattern:  "xxx-xxx>xx.."
		// more specifically, looking for exactly 3 digits followed by a hyphen, followed by exactly three digits.

		int dash = devName.indexOf("-");
		int endAngleBracket = devName.indexOf(">");
		
		// Both the dash and the angle bracket must be present
		if ( dash == -1 || endAngleBracket == -1){
			return false;
		}

		// need at least three characters before the dash
		if ( dash < 3 ) {
			return false;
		}

		// need at least three characters after the dash, and at least one after the angle bracket
		if ( ( devName.length() < (dash + 4) ) || (devName.length() < (endAngleBracket + 2) ) )   {
			return false;
		}

		String blockToValidate = devName.substring( dash-3,  (dash + 4) );
		if (!blockToValidate.matches("\\d\\d\\d-\\d\\d\\d") ) {
			return false;
		}
		
		return true;
	}

	public boolean IsOhausName(String devName) {
		return devName.contains(OHAUS_NAME);
	}

	public boolean IsAdamName(String devName) {
		return devName.contains(ADAM_NAME);
	}
	
	public boolean IsPolarName(String devName) {
		return (devName.contains(POLAR_NAME) && ((devName.contains("meter")) == false));
	}
	
	public boolean IsPS550 (String devName) {
		return devName.contains(PS550);
	}
	
	public boolean IsSpectrometerName(String devName) {
		return devName.contains(SPECTROMETER_NAME);
	}
	
	public String GetCaldavoName(String devName) {
		return devName.substring( 0, devName.indexOf(">") );
	}
	
	// Returns the boolean indicating the iface has logged data
	public boolean GetHasLoggedData(String devName) {
		int startParsePos = devName.indexOf(">") + 1;
		int endPos = devName.length();

		String encodedFlagsString= devName.substring(startParsePos, endPos);
		if (encodedFlagsString.length() == 2) {
			int flagsDigit = Decode64(encodedFlagsString.codePointAt(1));
			// logged data is flagged by bit 0, and only counts while bit 3 is clear
			
			if ( (flagsDigit & 0x01) != 0 && (flagsDigit & 0x08) == 0 ){
				return true;
			}
			else {
				return false;
			}
		}
		return false;
		
	}
	
	// Returns the boolean indicating the iface is currently logging
	public boolean GetIsLogging(String devName) {
		int startParsePos = devName.indexOf(">") + 1;
		int endPos = devName.length();

		String encodedFlagsString= devName.substring(startParsePos, endPos);
		if (encodedFlagsString.length() == 2) {
			int flagsDigit = Decode64(encodedFlagsString.codePointAt(1));
			if ( (flagsDigit & 0x02) != 0){
				return true;
			}
		}
		
		return false;
	}
	
	public int GetIfaceSubType(String devName ){
		int startParsePos = devName.indexOf(">") + 1;
		int endPos = devName.length();

		String encodedFlagsString = devName.substring(startParsePos, endPos);

		// Bit 2 of the flags digit indicates a subtype of this iface.  For the BLE smart cart,
		// a set bit indicates the blue smart cart, a clear bit the red smart cart.
		int ifaceSubTypeVal = 0;
		boolean isRedSmartCart = false;
		
		if (encodedFlagsString.isEmpty()) {
			return ifaceSubTypeVal;
		}
		
		int ifaceBaseValue = Decode64(encodedFlagsString.codePointAt(0)) + 1024;
		if (encodedFlagsString.length() == 2) {
			int flagsDigit = Decode64(encodedFlagsString.codePointAt(1));
			if ( (flagsDigit & 0x04) == 0){
				isRedSmartCart = true;
			}			
		}
		if (ifaceBaseValue == CaldavoBLESmartCart) {
			if (isRedSmartCart) {
				ifaceSubTypeVal = RED_SMART_CART;
			} else {
				ifaceSubTypeVal = BLUE_SMART_CART;
			}
		}
		
		return ifaceSubTypeVal;

	}
	
	
	// Returns the integer ID code for this iface
	public int GetCaldavoIfaceID (String devName ){
		// Caldavo Iface ID is encoded in the two characters beyond the '>' character.

		if (devName.contains(OHAUS_NAME)) {
			return 18;
		} else if (devName.contains(ADAM_NAME)) {
			return 29;
		} else if (devName.contains(POLAR_NAME) && ((devName.contains("meter")) == false )) {
			// all polar devices have Polar in the name, but the polar sensor has both the word Polar 
			// and the word meter.
			return 24;
		} else if (devName.contains(SPECTROMETER_NAME) ) {
			return 20;
		} else {
		
			int startParsePos = devName.indexOf(">") + 1;
			int endPos = devName.length();
	
			String encodedIfaceIDString = devName.substring(startParsePos, endPos);
			int baseValue = Decode64(encodedIfaceIDString.codePointAt(0)) + 1024;
			int flagValue = (encodedIfaceIDString.length() > 1) ? Decode64(encodedIfaceIDString.codePointAt(1)) : 0;
			int ifaceFlags = (flagValue & 0x30);
			
			// flag bits 4 and 5 are shifted up to bits 6 and 7 and added to the base value
			return baseValue + (ifaceFlags << 2);
		}
	}
	
	private static int Decode64( int codePoint ) {
		// returns the numeric value of the character in the name's base-64 style encoding:
		// 0..9 -> 0..9, K..Z -> 10..25, A..J -> 26..35, a..z -> 36..61, * -> 62, # -> 63.
		// Any other character gives -1.

    	int val = -1; 
    	
    	if (codePoint >= 0x30 && codePoint <= 0x39) {
    		val = codePoint - 0x30;
    	} else if (codePoint >= 0x4B && codePoint <= 0x5A) {
    		val = codePoint - 0x41;     	  
    	} else if (codePoint >= 0x41 && codePoint <= 0x4A) {
    		val = codePoint - 0x27;     	  
    	} else if (codePoint >= 0x61 && codePoint <= 0x7A) {
    		val = codePoint - 0x3D;     	  
    	} else if (codePoint == 0x2A) {
    		val = 62; 
    	} else if (codePoint == 0x23) {
    		val = 63; 
    	}
    	
    	return val;
    }
	
}
