/*
 * Attaches an ErrorCode to each data sheet failure. The code-only constructor uses the code's name
 * as its message, and wrapping another exception records DSErrParseError with that exception as
 * the cause.
 */
package com.dalmevik.caldavo.datasheet;

public class DataSheetException extends Exception {
	private static final long serialVersionUID = -2111933026975551186L;

	public enum ErrorCode
	{
		DSErrBase,
		DSErrBadMeasurementCount,
		DSErrParseError,
		DSErrNoChecksum,
		DSErrBadChecksum,
		DSErrIllegalDataSheetCount,
		DSErrLast 
	};
	
	public DataSheetException(ErrorCode errorCode)
	{
		super(errorCode.name());
		this.errorCode = errorCode;
	}
	
	public DataSheetException(Exception e)
	{
		super("Unexpected error", e);
		errorCode = ErrorCode.DSErrParseError;
	}
	
	public ErrorCode getErrorCode()
	{
		return this.errorCode;
	}

	// member vars
	private ErrorCode errorCode;
}
