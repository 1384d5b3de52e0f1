package coldfusion.xml;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A struct view over an XML object: the key XmlChildren (any case) gives the live element
 * children of an element. Other keys give null.
 */
public class XmlNodeMap extends HashMap {
    private static final long serialVersionUID = 1L;
    private final XmlNodeList xml;

    public XmlNodeMap(XmlNodeList xml) {
        this.xml = xml;
    }

    @Override
    public Object get(Object key) {
        Node node = xml.getFirstNode();
        // The key goes through String.valueOf, so a null key gives "null" and no match; a Document
        // or other non-element node gives null.
        if ("XmlChildren".equalsIgnoreCase(String.valueOf(key)) && node instanceof Element)
            return XmlFunctions.getChildren((Element) node);
        return null;
    }
}
