/*
 * Request failure subtype that can carry an optional message.
 */
package com.garrevel.os.exceptions;

public class RequestTimeoutException extends RequestException {
	public RequestTimeoutException() {
		super();
	}
	
	public RequestTimeoutException(String msg) {
		super(msg);
	}
}
