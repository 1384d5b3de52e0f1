package coldfusion.wddx;

/**
 * Character data that an element of the given name cannot hold.
 */
public class BadCharacterDataException extends WddxDeserializationException {
    private static final long serialVersionUID = 1L;

    public BadCharacterDataException(String element) {
        super("Bad character data in " + element);
    }
}
