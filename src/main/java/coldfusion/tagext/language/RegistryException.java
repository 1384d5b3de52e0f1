package coldfusion.tagext.language;

import coldfusion.runtime.ApplicationException;

/**
 * A failed operation on the registry store.
 */
public class RegistryException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(Throwable cause) {
        super(cause);
    }
}
