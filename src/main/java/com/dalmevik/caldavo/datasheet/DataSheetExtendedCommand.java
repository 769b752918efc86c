/*
 * Command byte and data length of one 18-byte extended command record.
 */
package com.dalmevik.caldavo.datasheet;

class DataSheetExtendedCommand {
	short commandByte;
	short dataLength;
}
