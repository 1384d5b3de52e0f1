package coldfusion.wddx;

/**
 * A WDDX packet that cannot be turned back into objects.
 */
public class WddxDeserializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public WddxDeserializationException() {
        super();
    }

    /**
     * Handler throws it wrapped in a SAXException, and deserialize unwraps it again.
     */
    public WddxDeserializationException(String message) {
        super(message);
    }
}
