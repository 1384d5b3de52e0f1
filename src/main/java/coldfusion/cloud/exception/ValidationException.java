/*
 * Unchecked exception for a failed validation, built from a message and, optionally, the cause it
 * wraps.
 */
package coldfusion.cloud.exception;

public class ValidationException extends RuntimeException {

    public ValidationException(String exceptionMessage){
        super(exceptionMessage);
    }

    public ValidationException(String exceptionMessage, Throwable ex){
        super(exceptionMessage,ex);
    }
}
