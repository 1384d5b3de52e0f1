package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when a name is not a legal XML element name.
 */
public class XmlInvalidIdentifierException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public XmlInvalidIdentifierException(String name) {
        // The name is quoted as given; a null name reads as "null".
        super("\"" + name + "\" is not a valid XML identifier.");
    }
}
