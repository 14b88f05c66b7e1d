/*
 * A checked exception that carries a detail message supplied by the caller.
 */
package com.garrevel.os.messaging.exception;

public class MsgPublishingException extends Exception {

	/**
	 * Passes the message to Exception, so getMessage returns it.
	 */
	public MsgPublishingException(String msg) {
		super(msg);
	}
	
}
