package coldfusion.xml;

import coldfusion.runtime.Cast;
import coldfusion.util.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>
 * Implements a handful of functions for manipulating XML objects.
 * </p>
 */
public class XmlFunctions 
{

	/**
	 * returns a newly constructed Document.
	 * 
	 * @return the newly constructed Document object.
	 */
	
	public static Document documentNew()
	{
            try
            {
	        DocumentBuilderFactory f = XMLUtils.createSecureDocumentBuilderFactory();
		DocumentBuilder b = f.newDocumentBuilder();
		return b.newDocument();
            }
            catch (ParserConfigurationException e) 
            {
            	throw new XmlConfigurationException("Parser", e.getMessage());
            }
	}
	
	/**
	 * The caseSensitive flag is kept on the wrapper and governs later name matching, such as in
	 * getNthChildIndex.
	 */
	public static XmlNodeList XmlDocumentNew(boolean caseSensitive)
	{
		Document doc = documentNew();
		return new XmlNodeList(doc, caseSensitive);
	}
	
	/**
	 * Returns null when the wrapper does not hold a Document.
	 */
	public static XmlNodeList XmlElementNew(XmlNodeList docObj, String name)
	{	
		XmlNodeList retVal = null;
		if(docObj.getFirstNode() instanceof Document)
		{
			Document doc = (Document)docObj.getFirstNode();
			int index = name.indexOf(':');
			// A prefix at position 0, as in ":a", is not treated as a prefix and falls through to
			// createElement.
			if(index > 0)
			{
				String prefix = name.substring(0, index);
				Element elem = doc.getDocumentElement();
				String uri = null;
				if(elem != null)
				{	
					NamedNodeMap NodeMap = elem.getAttributes();
					Node node = NodeMap.getNamedItem("xmlns:" + prefix);
					if(node != null)
					{
						uri = node.getNodeValue();
					}
				}
				// Only a prefix declared on the root element is resolved; without it the element
				// is created with the plain qualified name and no namespace.
				if(uri != null)
				{
					return XmlElementNew(docObj, uri, name);
				}
			}
			try
			{
				return new XmlNodeList(doc.createElement(name), false);
			}
			catch(DOMException domE)
			{
				throw new XmlInvalidIdentifierException(name);
			}
		}
		return retVal;
	}
	
	public static XmlNodeList XmlElementNew(XmlNodeList docObj, String namespaceURI, String qualifiedName)
	{
        XmlNodeList retVal = null;
		
		if(docObj.getFirstNode() instanceof Document)
		{
			Document doc = (Document)docObj.getFirstNode();
			try
			{
				// The xmlns attribute is also written explicitly, because createElementNS records
				// the namespace but adds no declaration attribute.
				Element element = doc.createElementNS(namespaceURI, qualifiedName);
				setNamespaceURI(element, namespaceURI, qualifiedName);
				retVal = new XmlNodeList(element, false);
			}
			catch(DOMException domE)
			{
				// The DOM codes are mapped to the caller-facing exceptions; any other code becomes
				// a generic XmlDomException.
				switch(domE.code)
				{
					case DOMException.INVALID_CHARACTER_ERR:
						throw new XmlInvalidIdentifierException(qualifiedName);
					case DOMException.NAMESPACE_ERR:
						throw new XmlInvalidNamespaceException(qualifiedName, namespaceURI);
                                        default:
                                                throw new XmlDomException(domE.getMessage());
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Removes every direct child of either type. The next sibling is read before removal, since a
	 * removed node no longer links to its old siblings. Pass the same type twice to remove a
	 * single type.
	 */
	public static void removeNodes(Node node, int nodeType1, int nodeType2)
	{
		Node lastChild = node.getFirstChild();
		Node sibling;
		while (lastChild != null) 
		{
			sibling = lastChild.getNextSibling();
			if (lastChild.getNodeType() == nodeType1 || lastChild.getNodeType() == nodeType2)
			{
				node.removeChild(lastChild);
			} 
			lastChild = sibling;
		}
	}
	
	/**
	 * Concatenates the values of direct children of the two types in document order; nested
	 * descendants are not included. With no matches the result is "".
	 */
	private static String getConcatString(Node node, int type1, int type2) 
	{
		StringBuffer text = new StringBuffer();
		NodeList list = node.getChildNodes();
		int i;
		for (i = 0; i < list.getLength(); i++) 
		{
			Node chldNode = list.item(i);
			int nodeType = chldNode.getNodeType();
			if (nodeType == type1 || nodeType == type2) 
			{
				text.append(chldNode.getNodeValue());
			}
		}
		return new String(text);
	}

	/**
	 * Returns a String which represents the type of the specified node object.
	 * The returned string can be any one of the following strings:
	 * "ELEMENT", "ATTRIBUTE", "TEXT", "CDATA", "ENTITYREF", "ENTITY", "PI",
	 * "COMMENT", "DOCUMENT", "DOCTYPE", "FRAGMENT", "NOTATION", or "" for an unknown type.
	 *
	 * @param node The Node which will have its type returned.
	 * @return A string representation of the node's type.
	 */
	public static String getType(Node node) 
	{
		return nodeTypeToStr(node.getNodeType());
	}

	/**
	 * Returns the name of this Node.
	 * The name of a Node depends on its type.
	 *
	 * @param node The node whose name will be returned.
	 * @return A string representation of the node's name.
	 */
	public static String getName(Node node)
	{
		return nullToStr(node.getNodeName());
	}

	/**
	 * Returns the value of this Node.
	 * The value of a Node depends on its type.
	 *
	 * @param node The node whose value will be returned.
	 * @return A string representation of the node's value.
	 */
	public static String getValue(Node node)
	{
		return nullToStr(node.getNodeValue());
	}

	/*
	 * Converts node's int type to a String.
	 */
	private static String nodeTypeToStr(short type) 
	{
		switch (type)
		{
			case Node.ELEMENT_NODE:
				return "ELEMENT";
			case Node.ATTRIBUTE_NODE:
				return "ATTRIBUTE";
			case Node.TEXT_NODE:
				return "TEXT";
			case Node.CDATA_SECTION_NODE:
				return "CDATA";
			case Node.ENTITY_REFERENCE_NODE:
				return "ENTITYREF";
			case Node.ENTITY_NODE:
				return "ENTITY";
			case Node.PROCESSING_INSTRUCTION_NODE:
				return "PI";
			case Node.COMMENT_NODE:
				return "COMMENT";
			case Node.DOCUMENT_NODE:
				return "DOCUMENT";
			case Node.DOCUMENT_TYPE_NODE:
				return "DOCTYPE";
			case Node.DOCUMENT_FRAGMENT_NODE:
				return "FRAGMENT" ;
			case Node.NOTATION_NODE:
				return "NOTATION" ;
			default:
				return "";
		}
	}

	/**
	 * Adds a comment to a XML Document object, replacing any previous comment i.e. removes the old comment.
	 *
	 * @param node The Document that will be added to.
	 * @param text Text to be added inside the comment tags &lt;!-- TEXT --&gt;.
	 */
	public static void setComment(Document node, String text)
	{
		XmlFunctions.removeNodes(node, Node.COMMENT_NODE, Node.COMMENT_NODE);
		Comment comment = node.createComment(text);
		node.appendChild(comment);
	}
	
	/**
	 * Sets the attribute of an element to specified name value pairs.
	 * 
	 * @param elem The element whose attributes will be set.
	 * @param attrObj A map of attribute names to values.
	 */
	@java.lang.SuppressWarnings("unchecked")
	public static void setAttributes(Element elem, Object attrObj)
	{
		Map attributes = Cast._Map(attrObj);
		
		Optional.ofNullable(attributes)
		.ifPresent(a->a.forEach((k,v) ->
		{
			String key = Cast._String(k);
			String val = Cast._String(v);
			elem.setAttribute(key, val);
		}));
	}
	
	/*
	 * Converts a null String to an empty string.
	 */
	private static String nullToStr(String str) 
	{
		return (str == null) ? "" : str ;
	}



	/**
	*  Removes all attributes from a given Node.
	* @param node The Node where attributes will be removed.
	*/
	public static void removeAttributes(Node node) 
	{
		NamedNodeMap attrMap = node.getAttributes();
		if (attrMap != null) 
		{
			// Iterates backwards so removals do not shift the attributes still to be visited.
			for (int i = attrMap.getLength()-1; i >= 0; i--) 
			{
				Attr attr = (Attr)attrMap.item(i);
				attrMap.removeNamedItem(attr.getName());
			}
		}
	}

	/**
	* Returns the text or cdata of this Element.
	* @param elem The Element to have its text and/or cdata content returned.
	* @return A string representation of the Element's text and/or cdata content.
	*/
	public static String getText(Element elem) {
		return getConcatString(elem ,Node.TEXT_NODE, Node.CDATA_SECTION_NODE);
	}

	/**
	* Search for and removes any existing text or cdata nodes before appending a new text node.
	* @param elem the element that will have its text set.
	* @param text the text to be added.
	*/
	public static void setText(Element elem, String text) {
		removeNodes(elem, Node.TEXT_NODE, Node.CDATA_SECTION_NODE);
		Text node = elem.getOwnerDocument().createTextNode(text);
		elem.appendChild(node);
	}

	/**
	* Search for and removes any existing text or cdata nodes before appending a new cdata node.
	* @param elem The element that will have its cdata content set.
	* @param text The text to be added.
	*/
	public static void setCData(Element elem , String text) {
		removeNodes(elem ,Node.TEXT_NODE, Node.CDATA_SECTION_NODE);
		CDATASection node = elem.getOwnerDocument().createCDATASection(text);
		elem.appendChild(node);
	}

	/**
	* Gets the concatenated text of all comment children of a node.
	* @param node The node of which the comment(s) is desired.
	* @return The text of the node's comments.
	*/
	public static String getComment(Node node) {
		return getConcatString(node,Node.COMMENT_NODE, Node.COMMENT_NODE);
	}

	/**
	 * Adds a comment to an XML Element object, replacing any previous comment i.e. removes the old comment.
	 *
	 * @param node The Element that will be added to.
	 * @param text Text to be added inside the comment tags &lt;!-- TEXT --&gt;.
	 */
	public static void setComment(Element node, String text)
	{
		removeNodes(node, Node.COMMENT_NODE, Node.COMMENT_NODE);
		Document doc = node.getOwnerDocument();
		Comment comment = doc.createComment(text);
		node.appendChild(comment);
	}

	/**
	 * Looks for the declaration attribute by name, ignoring case, walking up the ancestors;
	 * returns "" when no ancestor declares it. The Document node has no attributes and so ends the
	 * walk with "".
	 */
	public static String getNamespaceURI(Node elem, String nameSpace){
		NamedNodeMap map = elem.getAttributes();
		if (map == null) return "";

		for (int i = 0; i < map.getLength(); i++){
			Attr att = (Attr)map.item(i);
			String AttName = att.getName();
			if (AttName.equalsIgnoreCase(nameSpace))
				return att.getValue();
		}

		// not declared here, look it up on the ancestors
		Node parent = elem.getParentNode();
		if (parent != null)
			return getNamespaceURI(parent, nameSpace);
		else
			return "";
	}

	/**
	 * Unprefixed names look up the default "xmlns" declaration; "a:b" looks up "xmlns:a".
	 */
	public static String getNamespaceURI(Node elem){
		String elemName = elem.getNodeName();
		String nameSpace = "xmlns";
		// get namespace selector
		if (XmlNameMatcher.isQualifiedName(elemName)){
			String elemPrefix = XmlNameMatcher.getPrefix(elemName);
			nameSpace += ":" + elemPrefix;
		}

		return getNamespaceURI(elem, nameSpace);
	}

	/**
	 * Writes "xmlns" or "xmlns:prefix" on the element; a null URI becomes an empty declaration.
	 * Null element or name does nothing.
	 */
	public static void setNamespaceURI(Element elm, String namespaceURI, String qualifiedName) throws DOMException{
		if(elm == null || qualifiedName == null)
			return;

		if(namespaceURI == null)
			namespaceURI = "";

		// extract the prefix of the qualified name, if any
		String prefix = null;
		int index = qualifiedName.indexOf(':');
		if(index != -1){
			prefix = qualifiedName.substring(0, index);
		}
		
		String nameSpace;
		if(prefix == null){
			nameSpace = "xmlns";
		}else{
			nameSpace = "xmlns:" + prefix; 
		}

		// set name space
		elm.setAttribute(nameSpace, namespaceURI);
	}

	public static void setNamespaceURI(Element elem, String uri){
		if (elem == null || uri == null) return;

		String prefix = elem.getPrefix();
		if (prefix != null){
			elem.setAttribute( "xmlns:" + prefix,  uri);
		}
		else{
			elem.setAttribute( "xmlns",  uri);
		}
	}

	public static String getNamespacePrefix(Element elem){
		String elemName = elem.getNodeName();

		if (XmlNameMatcher.isQualifiedName(elemName)){
			return XmlNameMatcher.getPrefix(elemName);
		}
		else
			return "";
	}

	public static void setNamespacePrefix(Element elem,String prefix){
		if (elem == null || prefix == null) return;

		try{
			elem.setPrefix(prefix);
		}catch (DOMException e){
			throw new XMLNamespaceException(e);
		}
	}

	/**
	 * The element must currently have an Element parent: a null parent throws, and a Document
	 * parent fails the cast.
	 */
	public static void setParent(Element elem, Element parent)
	{
		// remove element from original parent node children
		Element oldParent = (Element)elem.getParentNode();
		oldParent.removeChild(elem);

		// add new parent node, appends at end.
		parent.appendChild(elem);
	}

	public static XmlNodeArray getChildren(Element elem) {
		return new XmlNodeArray(elem, true);
	}

	/**
	 * Returns the 1-based position of the Nth matching element among all element children, not
	 * among matches. For children a, b, a, the 2nd "a" gives 3. Non-element children are not
	 * counted; -1 means fewer than N matches.
	 */
	public static int getNthChildIndex(XmlNodeList elem, String name, int N) {
		NodeList list = elem.getFirstNode().getChildNodes();
		int arrayIdx = 0;
		int childCount = 0;
		for (int i = 0; i < list.getLength(); i++) 
		{
			Node childNode = list.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) 
			{
				arrayIdx++;
				if (XmlNameMatcher.isMatch(name, childNode.getNodeName(), elem.isCaseSensitive)) 
				{
					childCount++;
					if (childCount == N) 
					{
						return arrayIdx;
					}
				}
			}
		}
		return -1;
	}

	public static void removeChildren(Element elem) {
		removeNodes(elem, Node.ELEMENT_NODE, Node.ELEMENT_NODE);
	}

	/*
	* Get all descendents or all non-element descendents
	*/
	public static XmlNodeArray getNodes(Node node) {
		return new XmlNodeArray(node, false);
	}
	
	public static String serializeToString(Element node) throws IOException
	{
	    OutputFormat format = new OutputFormat();
	    StringWriter writer = new StringWriter();
	    XMLSerializer serializer = new XMLSerializer(writer, format);
	    serializer.serialize(node);
	    String retval = writer.toString();
	    
	    // Documents and document roots keep the XML declaration that the serializer emits.
	    if(node instanceof Document)
	        return retval;
	    
	    Document doc = node.getOwnerDocument();
	    if(doc!=null && node==doc.getDocumentElement())
	        return retval;
	    
	    // strip the XML declaration for nodes that are not the document root
	    return retval.substring(NODE_HEADER.length());
	}
	
	static private final String NODE_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
}
