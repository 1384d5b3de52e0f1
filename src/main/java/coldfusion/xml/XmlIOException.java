package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Wraps an I/O or parser set-up failure while reading an XML document.
 */
public class XmlIOException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public XmlIOException(Exception cause) {
        // The cause is kept, with its message and stack trace.
        super(cause);
    }
}
