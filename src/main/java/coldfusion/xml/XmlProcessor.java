package coldfusion.xml;

import coldfusion.runtime.Array;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.apache.xerces.jaxp.DocBuilderHelper;
import org.apache.xerces.util.SecurityManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses XML text into XML objects (Xerces DOM) and runs XPath searches over them with Saxon.
 * Parser options are read from a map: ALLOWEXTERNALENTITIES (boolean, default false) and
 * ENTITYEXPANSIONLIMIT (number).
 */
public class XmlProcessor {
    private static final String SECURITY_MANAGER = "http://apache.org/xml/properties/security-manager";
    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    /** The security manager (entity expansion limits) used unless options ask for another. */
    public static final SecurityManager xmlSecurityManager = new SecurityManager();

    /** DOM builder attributes for parsing against an XML Schema. */
    public static final Hashtable<String, Object> domDefaultValidationAttributes = new Hashtable<>();

    /** DOM builder attributes for plain, non-validating parsing. */
    private static final Hashtable<String, Object> domDefaultAttributes = new Hashtable<>();

    /**
     * One processor shared by every search; false asks for no licensed features.
     */
    private static final Processor processor = new Processor(false);

    static {
        // Both attribute sets hold the same shared manager.
        domDefaultAttributes.put(SECURITY_MANAGER, xmlSecurityManager);
        domDefaultValidationAttributes.put(SECURITY_MANAGER, xmlSecurityManager);
        // Only the validation set selects W3C XML Schema.
        domDefaultValidationAttributes.put(JAXP_SCHEMA_LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    /**
     * The XML text as a parser input; a leading byte order mark is dropped.
     */
    public static InputSource getInputSource(String xmlStr) {
        // Left in, the mark would sit before the XML declaration and stop the parse.
        if (xmlStr.startsWith("\uFEFF"))
            xmlStr = xmlStr.substring(1);
        return new InputSource(new StringReader(xmlStr));
    }

    /**
     * Option names match ignoring case, so "allowExternalEntities" counts too; the first match
     * wins.
     */
    private static Object getOption(Map options, String name) {
        if (options == null)
            return null;
        for (Object key : options.keySet()) {
            if (name.equalsIgnoreCase(String.valueOf(key)))
                return options.get(key);
        }
        return null;
    }

    public static boolean getAllowXXE(Map options) {
        Object value = getOption(options, "ALLOWEXTERNALENTITIES");
        // Off when missing; only the text "true" in any case, or Boolean.TRUE, turns it on.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * The shared manager, or a new one when the options set an entity expansion limit.
     */
    public static SecurityManager getXMLSecurityManager(Map options) {
        // A limit gets its own manager, so the shared one is never changed.
        Object limit = getOption(options, "ENTITYEXPANSIONLIMIT");
        if (limit == null)
            return xmlSecurityManager;
        SecurityManager manager = new SecurityManager();
        // A number or numeric text; 1000.9 gives 1000, and non-numeric text throws
        // NumberFormatException.
        manager.setEntityExpansionLimit((int) Double.parseDouble(String.valueOf(limit)));
        return manager;
    }

    /**
     * Applies the parser options to a SAX reader; without options the reader stays as it is.
     */
    public static void addParserPropertiesFromOptions(XMLReader parser, XmlEntityResolver resolver, Map options)
            throws SAXException {
        // Without options, not even the security manager is set on the reader.
        if (options == null)
            return;
        // Set whenever options are given, even if they hold only ALLOWEXTERNALENTITIES.
        parser.setProperty(SECURITY_MANAGER, getXMLSecurityManager(options));
        if (!getAllowXXE(options)) {
            // The resolver is turned off as well, so an entity the parser still asks for resolves
            // to empty content.
            resolver.setAllowXXE(false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
    }

    /**
     * Parses XML text without validation; external entities and DTDs are not loaded.
     */
    public static XmlNodeList parse(String xmlStr, boolean caseSensitive) {
        XmlEntityResolver resolver = new XmlEntityResolver();
        // parse takes no options, so external entities are always refused here.
        resolver.setAllowXXE(false);
        try {
            // domDefaultAttributes brings the shared security manager.
            DocumentBuilder builder = DocBuilderHelper.getDocumentBuilder(domDefaultAttributes, null, false);
            // As a DefaultHandler, the resolver ignores warnings and recoverable errors, and
            // rethrows fatal ones.
            builder.setErrorHandler(resolver);
            builder.setEntityResolver(resolver);
            Document doc = builder.parse(getInputSource(xmlStr));
            return new XmlNodeList(doc, caseSensitive);
        } catch (SAXException e) {
            // Only the message is kept; the SAXException itself is dropped.
            throw new XmlProcessException("Parsing", e.getMessage());
        } catch (IOException e) {
            throw new XmlIOException(e);
        }
    }

    /**
     * Evaluates an XPath expression with the XML object's node as context. Unprefixed element
     * names in the expression are in the root element's default namespace, and the prefixes the
     * root element declares can be used. params is not used (callers pass null).
     *
     * @return an Array of the resulting items: nodes as XmlNodeList, other values as strings
     */
    public static Object search(XmlNodeList xml, String xpath, Map params) {
        Node node = xml.getFirstNode();
        // A Document has no owner document, so it is used itself.
        Document doc = node instanceof Document ? (Document) node : node.getOwnerDocument();
        try {
            XPathCompiler compiler = processor.newXPathCompiler();
            // A document without a root element gets no namespace declarations.
            if (doc != null && doc.getDocumentElement() != null)
                declareNamespaces(compiler, doc.getDocumentElement());
            XPathSelector selector = compiler.compile(xpath).load();
            // The DOM is wrapped, not copied, so getExternalNode below hands back the caller's own
            // nodes.
            selector.setContextItem(processor.newDocumentBuilder().wrap(node));
            Array array = new Array();
            for (XdmItem item : selector.evaluate()) {
                if (item instanceof XdmNode)
                    array.add(new XmlNodeList((Node) ((XdmNode) item).getExternalNode(), xml.isCaseSensitive));
                else
                    array.add(item.getStringValue());
            }
            return array;
        } catch (SaxonApiException e) {
            throw new XmlProcessException("Searching", e.getMessage());
        }
    }

    private static void declareNamespaces(XPathCompiler compiler, Element root) {
        NamedNodeMap attrs = root.getAttributes();
        // Only declarations on the root element are read; ones on descendants are not.
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = attr.getName();
            if (name.equals("xmlns"))
                compiler.declareNamespace("", attr.getValue());
            else if (name.startsWith("xmlns:"))
                compiler.declareNamespace(name.substring(6), attr.getValue());
        }
    }
}
