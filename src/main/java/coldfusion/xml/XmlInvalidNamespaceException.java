package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when a qualified name and namespace URI do not fit together.
 */
public class XmlInvalidNamespaceException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public XmlInvalidNamespaceException(String qualifiedName, String namespaceURI) {
        // Both values are quoted as given; a null URI reads as "null".
        super("The name \"" + qualifiedName + "\" is not valid in the namespace \"" + namespaceURI + "\".");
    }
}
