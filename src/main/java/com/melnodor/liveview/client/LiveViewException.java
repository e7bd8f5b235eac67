/*
 * Carries a LiveViewExceptionType beside the message and cause passed to StreamBaseException, so
 * callers can branch on the kind of error. The two-argument constructor leaves the cause null.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.StreamBaseException;

/**
 * An error of the LiveView server or client, tagged with its LiveViewExceptionType.
 */
public class LiveViewException extends StreamBaseException {
	private static final long serialVersionUID = 1L;

	private final LiveViewExceptionType errorType;

	public LiveViewException(LiveViewExceptionType errorType, String message, Throwable cause) {
		super(message, cause);
		this.errorType = errorType;
	}

	public LiveViewException(LiveViewExceptionType errorType, String message) {
		this(errorType, message, null);
	}

	public LiveViewExceptionType getErrorType() {
		return errorType;
	}
}
