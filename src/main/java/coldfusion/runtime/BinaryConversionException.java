package coldfusion.runtime;

/**
 * A value of a type that cannot be turned into binary data.
 */
public class BinaryConversionException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public BinaryConversionException(Class type) {
        super("Cannot convert a value of type " + type.getName() + " to binary");
    }
}
