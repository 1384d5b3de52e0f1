package coldfusion.runtime;

/**
 * Text that is no boolean value.
 */
public class BooleanStringConversionException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public BooleanStringConversionException(String value) {
        super("Cannot convert \"" + value + "\" to a boolean");
    }
}
