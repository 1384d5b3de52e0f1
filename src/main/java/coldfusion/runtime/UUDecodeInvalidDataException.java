package coldfusion.runtime;

/**
 * Raised by UUEncDec.decode when a line's length character is beyond the 45-byte line limit.
 */
public class UUDecodeInvalidDataException extends ApplicationException {
    private static final long serialVersionUID = 1L;
}
