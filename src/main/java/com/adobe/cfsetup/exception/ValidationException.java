/*
 * Unchecked exception that carries only a message.
 */
package com.adobe.cfsetup.exception;

public class ValidationException extends RuntimeException {

	public ValidationException(String message) {
        super(message);
    }
}
