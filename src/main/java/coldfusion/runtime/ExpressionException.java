package coldfusion.runtime;

/**
 * An error in evaluating or converting a value.
 */
public class ExpressionException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public ExpressionException() {
        super();
    }

    public ExpressionException(String message) {
        super(message);
    }
}
