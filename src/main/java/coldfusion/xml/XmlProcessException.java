package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when an XML document cannot be parsed, searched or transformed.
 */
public class XmlProcessException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * @param operation what was being done, e.g. "Parsing"
     * @param detail the underlying message
     */
    public XmlProcessException(String operation, String detail) {
        // operation is inserted as written: "Parsing" gives "An error occurred while Parsing an
        // XML document: " followed by the detail.
        super("An error occurred while " + operation + " an XML document: " + detail);
    }
}
