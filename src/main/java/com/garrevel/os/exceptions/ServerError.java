/*
 * Request failure subtype that has only the implicit no-argument constructor.
 */
package com.garrevel.os.exceptions;

public class ServerError extends RequestException {

}
