package coldfusion.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML object as the runtime hands it around: a DOM node (a document, element or other node)
 * together with the case-sensitivity used when names are looked up in it.
 */
public class XmlNodeList {
    private final Node node;
    /**
     * XmlProcessor.search reads this directly to give its results the same case-sensitivity.
     */
    protected boolean isCaseSensitive;

    public XmlNodeList(Node node, boolean caseSensitive) {
        this.node = node;
        this.isCaseSensitive = caseSensitive;
    }

    public Node getFirstNode() {
        // May be a Document, an Element or any other node; callers check the type.
        return node;
    }

    /**
     * The node as XML text; a document keeps its XML declaration. Other nodes give their value.
     */
    @Override
    public String toString() {
        try {
            if (node instanceof Element)
                return XmlFunctions.serializeToString((Element) node);
            if (node instanceof Document) {
                StringWriter writer = new StringWriter();
                new XMLSerializer(writer, new OutputFormat()).serialize((Document) node);
                return writer.toString();
            }
        } catch (IOException e) {
            // toString cannot throw a checked exception, so the IOException is wrapped in an
            // unchecked one.
            throw new XmlIOException(e);
        }
        // Attributes, text and other nodes give their value rather than markup.
        return XmlFunctions.getValue(node);
    }
}
