/*
 * Checked exception with the four usual constructors: no arguments, a message, a cause, or both.
 */
package com.dalmevik.sparksandboxui;

public class FileAdapterException extends Exception {

	public FileAdapterException() {
	}

	public FileAdapterException(String detailMessage) {
		super(detailMessage);
	}

	public FileAdapterException(Throwable throwable) {
		super(throwable);
	}

	public FileAdapterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
