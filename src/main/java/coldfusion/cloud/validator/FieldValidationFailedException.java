/*
 * Unchecked exception that validators throw when a field value fails, optionally wrapping the
 * underlying cause.
 */
package coldfusion.cloud.validator;

public class FieldValidationFailedException extends RuntimeException {

    public FieldValidationFailedException(String message) {
        super(message);
    }

    public FieldValidationFailedException(String message, Throwable th) {
        super(message, th);
    }
}
