package com.caldavo.devicecomm.android;

public class BufferUtils {

    public static void putUint8(byte[] buffer, int byteOffset, long value)
    {
        buffer[byteOffset+0] = (byte)(value & 0xff);
    }

    /**
     * Big-endian: 0x1234 becomes 0x12 then 0x34. Bits above 16 are dropped. The buffer needs 2
     * bytes from byteOffset.
     */
    public static void putUint16(byte[] buffer, int byteOffset, long value)
    {
        buffer[byteOffset+0] = (byte)((value & 0xff00L) >>> 8);
        buffer[byteOffset+1] = (byte)(value & 0xffL);
    }

    public static void putUint32(byte[] buffer, int byteOffset, long value)
    {
        // Big-endian: 0x0A0B0C0D becomes 0A 0B 0C 0D. Bits above 32 are dropped. The buffer needs
        // 4 bytes from byteOffset.
        buffer[byteOffset+0] = (byte)((value & 0xff000000L) >>> 24);
        buffer[byteOffset+1] = (byte)((value & 0xff0000L) >>> 16);
        buffer[byteOffset+2] = (byte)((value & 0xff00L) >>> 8);
        buffer[byteOffset+3] = (byte)(value & 0xffL);
    }


    /** Formats bytes as space separated hex values.
     *
     * @param bytes bytes to format
     * @return hex string, "null" for a null array
     */
    public static String getHexString(byte[] bytes) {
        return getHexString(bytes, 0, bytes == null ? 0 : bytes.length);
    }

    /**
     * offset + length must stay within the array. Negative bytes format unsigned, so {0x0a, -1}
     * gives "0a ff".
     */
    public static String getHexString(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return "null";
        } else if (length == 0 || bytes.length == 0) {
            return "";
        } else {
            StringBuffer hex = new StringBuffer();
            for (int i = offset; i < offset + length; i++) {
                if (i > offset) {
                    hex.append(" ");
                }
                hex.append(String.format("%02x", bytes[i]));
            }
            return hex.toString();
        }
    }

    /**
     * Convenience function to read a 16-bit integer (as C unsigned 16-bit) from a byte array.
     * Returns an int because Java has no unsigned types. Presumes big-endian format.
     */
    public static int readInt16Big(byte[] data, int offset) {
        // The 0xFF masks undo sign extension: bytes FF FF give 65535, not -1. Bytes 12 34 give
        // 0x1234 (4660).
        return ((data[offset] & 0xFF) << 8) + (data[offset+1] & 0xFF);
    }

    /**
     * Convenience function to read a 16-bit integer (as C unsigned 16-bit) from a byte array.
     * Returns an int because Java has no unsigned types. Presumes little-endian format.
     */
    public static int readInt16Little(byte[] data, int offset) {
        // Low byte first: bytes 34 12 give 0x1234 (4660).
        return ((data[offset+1] & 0xFF) << 8) + (data[offset] & 0xFF);
    }

}
