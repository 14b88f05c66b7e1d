/*
 * Request failure subtype that can carry an optional message.
 */
package com.garrevel.os.exceptions;

public class BadRequestException extends RequestException {
	public BadRequestException() {
		super();
	}
	
	public BadRequestException(String msg) {
		super(msg);
	}
}
