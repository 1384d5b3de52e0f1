package coldfusion.xml;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A struct view over an XML object: the Xml* keys (XmlChildren, XmlNodes, XmlAttributes, XmlName,
 * XmlText, XmlValue, XmlType, XmlComment) are read live from the node, ignoring case. Other keys
 * give null.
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
        String name = String.valueOf(key);
        if ("XmlName".equalsIgnoreCase(name))
            return XmlFunctions.getName(node);
        if ("XmlValue".equalsIgnoreCase(name))
            return XmlFunctions.getValue(node);
        if ("XmlType".equalsIgnoreCase(name))
            return XmlFunctions.getType(node);
        if ("XmlComment".equalsIgnoreCase(name))
            return XmlFunctions.getComment(node);
        if ("XmlNodes".equalsIgnoreCase(name))
            return XmlFunctions.getNodes(node);
        if (node instanceof Element) {
            Element elem = (Element) node;
            if ("XmlChildren".equalsIgnoreCase(name))
                return XmlFunctions.getChildren(elem);
            if ("XmlText".equalsIgnoreCase(name))
                return XmlFunctions.getText(elem);
            if ("XmlAttributes".equalsIgnoreCase(name))
                return new XmlAttrMap(elem, elem.getAttributes(), xml.isCaseSensitive);
        }
        return null;
    }
}
