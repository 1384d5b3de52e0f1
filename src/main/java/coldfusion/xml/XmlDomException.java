package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Wraps a DOM error that has no more specific exception.
 */
public class XmlDomException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public XmlDomException(String message) {
        // The message is passed through unchanged.
        super(message);
    }
}
