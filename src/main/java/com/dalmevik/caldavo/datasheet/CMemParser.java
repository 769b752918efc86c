/*
 * Reads and writes little-endian integers, 16.16 fixed-point and float values, and NUL-terminated
 * ISO-8859-1 or UTF-16LE strings in a caller-supplied byte array, using one shared cursor. Each
 * sequential read or write starts at the cursor and moves it past what it handled, so calls must
 * follow the field order of the layout. The overloads that take an explicit position patch earlier
 * bytes without moving the cursor. readUint32, readInt32 and the string readers stop at the
 * array's end, while the other accessors depend on the array bounds.
 */
package com.dalmevik.caldavo.datasheet;

import java.io.UnsupportedEncodingException;

public class CMemParser {
	
	/**
	 * Scale for 16.16 fixed-point: 1.5 is stored as the int 98304 (1.5 × 65536) and read back by
	 * dividing by the same factor.
	 */
	public static final float FIXED32_OFFSET = 65536F;

	public CMemParser(byte[] data)
	{
		this(data, 0);
	}
	
	/**
	 * The array is used in place, not copied, so writes land in the caller's array; offset becomes
	 * the starting cursor.
	 */
	public CMemParser(byte[] data, int offset)
	{
		this.data = data;
		this.position = offset;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
	
	public int getPosition()
	{
		return this.position;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	public int getLength()
	{
		return this.data.length;
	}
	
	public void writeUint8(int value)
	{
		// Only the low 8 bits are kept, so 0x1FF writes 0xFF.
		this.data[position++] = (byte)(value & 0x000000ff);
	}
	
	/**
	 * Low byte first: 0x1234 writes 0x34 then 0x12, and bits above 16 are dropped.
	 */
	public void writeUint16(int value)
	{	
		this.data[position++] = (byte)(value & 0x000000ff);
		this.data[position++] = (byte)((value&0x0000ff00)>>>8);
	}
	
	/**
	 * Writes at the given index and leaves the cursor alone, so a length can be patched in after
	 * the data it describes has been written.
	 */
	public void writeUint16(int value, int position)
	{
		this.data[position] = (byte)(value & 0x000000ff);
		this.data[position+1] = (byte)((value&0x0000ff00)>>>8);
	}
	
	/**
	 * Takes a long so unsigned 32-bit values such as checksums fit; the four low bytes are written
	 * low byte first.
	 */
	public void writeUint32(long value)
	{
		this.data[position++] = (byte)(value & 0x000000ff);
		this.data[position++] = (byte)((value&0x0000ff00)>>>8);
		this.data[position++] = (byte)((value & 0x00ff0000)>>>16);
		this.data[position++] = (byte)((value & 0xff000000)>>>24);
	}

	public void writeUint32(long value, int position)
	{
		this.data[position] = (byte)(value & 0x000000ff);
		this.data[position+1] = (byte)((value&0x0000ff00)>>>8);
		this.data[position+2] = (byte)((value & 0x00ff0000)>>>16);
		this.data[position+3] = (byte)((value & 0xff000000)>>>24);
	}

	/**
	 * Writes the two's-complement bits of value low byte first, so -1 becomes ff ff ff ff.
	 */
	public void writeInt32(int value)
	{
		for(int i=0; i<4; i++)
		{
			this.data[position++] = (byte)(value>>>(i*8));
		}
	}
	
	public void writeFixed32(double value)
	{
		// Rounds to the nearest 1/65536, so 0.25 is stored as 16384.
		writeInt32((int)(Math.round(value*FIXED32_OFFSET)));
	}
	
	public void writeFloat32(double value)
	{
		// Narrows to float first, then stores its IEEE 754 bit pattern.
		writeInt32(Float.floatToRawIntBits((float)value));
	}
	
	public void writeAsciiString(String value)
	{
		try {
			byte[] asciiBytes = value.getBytes("ISO-8859-1");
			// The copy throws IndexOutOfBoundsException when the bytes do not fit after the
			// cursor.
			System.arraycopy(asciiBytes, 0, data, this.position, asciiBytes.length);
			int end = this.position + asciiBytes.length;
			// the terminator is always counted, even when it does not fit
			this.position = end + 1;
			// Writing a two-character string at position 8 of a 10-byte array leaves the cursor at
			// 11 and writes no terminator.
			if(end < data.length)
				data[end] = 0;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public void writeUtf16String(String value)
	{
		try {
			// Two bytes per UTF-16 code unit, low byte first, with no byte-order mark.
			byte[] utf16Bytes = value.getBytes("UTF-16LE");
			System.arraycopy(utf16Bytes, 0, data, this.position, utf16Bytes.length);
			int end = this.position + utf16Bytes.length;
			// the terminator is always counted, even when it does not fit
			this.position = end + 2;
			// The two terminator bytes are written only when both fit.
			if(end + 1 < data.length)
			{
				data[end + 1] = 0;
				data[end] = 0;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public int writeBuffer(byte[] buffer)
	{
		// The returned count is capped at the whole array's length, not at the space left after
		// the cursor.
		int length = Math.min(buffer.length, data.length);
		System.arraycopy(buffer, 0, data, this.position, buffer.length);
		this.position += length;
		return length;
	}
	
	public short readUint8()
	{
		// The result is a short so that 0xFF reads as 255 instead of -1.
		return (short)(data[position++]&0x000000ff);
	}
	
	public int readUint16()
	{
		// Java evaluates the left operand first, so the first byte read is the low one: 34 12
		// gives 0x1234.
		return (data[position++]&0x000000ff)+
				((data[position++]&0x000000ff)<<8);
	}
	
	public long readUint32()
	{
		long value = 0;
		for(int i=0; i<4; i++)
		{
			// Bytes past the array's end count as zero, but the cursor still moves by four.
			if(i+position >= data.length)
				break;
			// The long mask keeps the top byte from sign-extending, so ff ff ff ff reads as
			// 4294967295.
			value |= (data[i+position]&0x000000ffL)<<(i*8);
		}
		position += 4;
		return value;
	}
	
	public int readInt32()
	{
		int value = 0;
		for(int i=0; i<4; i++)
		{
			if(i+position >= data.length)
				break;
			// The int shift lets the top byte set the sign, so ff ff ff ff reads as -1.
			value |= (data[i+position]&0x000000ff)<<(i*8);
		}
		position += 4;
		return value;
	}
	
	public float readFixed32()
	{
		return readInt32()/FIXED32_OFFSET;
	}
	
	public float readFloat32()
	{
		return Float.intBitsToFloat(readInt32());
	}
	
	public String readAsciiString()
	{
		int startPosition = this.position;
		// This first byte is read without a bounds check, so the cursor must be inside the array.
		byte c = data[this.position];
		while(c!=0)
		{
			this.position++;
			// If no NUL is found before the end, the string runs to the array's last byte.
			if (position >= data.length)
				break;
			c = data[this.position];
		}
		try
		{
			// The post-increment steps over the NUL so the cursor lands on the next field. For two
			// non-zero bytes then 00 at position 0, this returns two characters and leaves the
			// cursor at 3.
			return new String(data, startPosition, this.position++ - startPosition, "ISO-8859-1");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public String readUtf16String()
	{
		int startPosition = position;
		int unit;
		// Reads whole code units until a zero unit or the array's end; a zero unit is consumed.
		while( (unit = readUint16()) != 0 && position < data.length)
			;
		
		// When the loop stopped at the array's end instead of a terminator, adding two lets the
		// length below still include the last unit.
		if(unit != 0)
			position+= 2;
		
		try
		{
			// Minus 2 leaves out the terminator: one unit plus 00 00 from position 0 puts the
			// cursor at 4 and decodes two bytes.
			return new String(data, startPosition, position-startPosition-2, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public int readBuffer(byte[] buffer)
	{
		// Fills the whole buffer unless data is smaller, and throws if that many bytes do not
		// remain after the cursor.
		int length = Math.min(buffer.length, data.length);
		System.arraycopy(data, position, buffer, 0, length);
		position += length;
		return length;
	}
	
	public String toHexString()
	{
		return toHexString(0, data.length);
	}
	
	public String toHexString(int index, int length)
	{
		if(length == 0 || data.length == 0)
			return "";
		
		StringBuffer sb = new StringBuffer();
		
		// index + length must stay within the array.
		for(int i=index; i<index+length; i++)
		{
			if(i>index) sb.append(" ");
			// %02x prints a byte's unsigned value as two digits, so -1 shows as ff.
			sb.append(String.format("%02x", data[i]));
		}
		
		return sb.toString();
	}
	
	public static String toHexString(byte[] data)
	{
		CMemParser cmp = new CMemParser(data);
		return cmp.toHexString();
	}
	
	private byte[] data;
	private int position;
}
