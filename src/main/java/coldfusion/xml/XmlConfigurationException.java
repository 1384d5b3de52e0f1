package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when an XML parser or builder cannot be configured.
 */
public class XmlConfigurationException extends ApplicationException {
    private static final long serialVersionUID = 1L;

    public XmlConfigurationException(String component, String detail) {
        // component "parser" gives "The XML parser could not be configured: " followed by the
        // detail.
        super("The XML " + component + " could not be configured: " + detail);
    }
}
