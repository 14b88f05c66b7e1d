/*
 * A checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.garrevel.os.messaging.exception;

public class MsgReceivingException extends Exception {

}
