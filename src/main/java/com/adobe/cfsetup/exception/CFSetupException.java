/*
 * Unchecked exception for setup failures, built from a message, a cause, or both.
 */
package com.adobe.cfsetup.exception;

public class CFSetupException extends RuntimeException {

    public CFSetupException(String message) {
        super(message);
    }

    public CFSetupException(Throwable th) {
        super(th);
    }
    
    public CFSetupException(String message,Throwable th) {
        super(message, th);
    }
}
