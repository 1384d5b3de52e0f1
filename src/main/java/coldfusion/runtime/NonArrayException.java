package coldfusion.runtime;

/**
 * A value used as an array that is none.
 */
public class NonArrayException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public NonArrayException(Class type) {
        super("A value of type " + type.getName() + " is not an array");
    }
}
