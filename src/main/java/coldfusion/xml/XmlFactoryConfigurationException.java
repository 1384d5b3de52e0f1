package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when no XML factory of the requested kind can be created.
 */
public class XmlFactoryConfigurationException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public XmlFactoryConfigurationException(String component) {
        // component "DOM" gives "The XML DOM factory could not be created."
        super("The XML " + component + " factory could not be created.");
    }
}
