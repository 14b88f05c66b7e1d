/*
 * A checked exception type that adds no fields or constructors, so callers must catch or declare
 * it.
 */
package com.garrevel.os.messaging.exception;

public class MsgProcessingException extends Exception {

}
