/*
 * Checked base type that the request failure subtypes here extend.
 */
package com.garrevel.os.exceptions;

public class RequestException extends Exception {

	public RequestException() {
		super();
	}
	
	public RequestException(String msg) {
		super(msg);
	}
	
}
