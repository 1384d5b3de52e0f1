/*
 * Presents a DOM element's attributes as a Map keyed by attribute name. Lookups scan the live
 * NamedNodeMap and compare names through XmlNameMatcher with the case-sensitivity flag, while size
 * and emptiness read its length directly. The inherited HashMap storage is never filled. keySet,
 * values and entrySet each build a fresh copy on every call, so changes to those sets do not reach
 * the element.
 */
package coldfusion.xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class XmlAttrMap extends HashMap {
	private NamedNodeMap attrMap;
	private Element elem;
	protected boolean isCaseSensitive = false;

	public XmlAttrMap(Element aElem, NamedNodeMap AttrMap, boolean aIsCaseSensitive) {
		attrMap = AttrMap;
		elem = aElem;
		// set case sensitivity.
		isCaseSensitive = aIsCaseSensitive;
		
	}
	/**
	 * Linear scan that returns the first matching attribute in map order, or null if none matches.
	 * When matching ignores case, several names can match, and the earliest one wins.
	 */
	private Attr  findAttribute(String key){
		Attr attr;
		for (int i=0; i<attrMap.getLength(); i++){
			attr = (Attr)attrMap.item(i);
			if(XmlNameMatcher.isMatch(key, attr.getName(), isCaseSensitive)){
				return attr;
			}
		}
		return null;
	}
	
	protected Object resolveName(String key) {
		Attr attr = findAttribute(key);
		if(attr != null){
		   return attr.getNodeValue();
		}
		return null;
	}

	protected boolean containsName(String key) {
		Attr attr = findAttribute(key);
		return (attr != null);
	}

	public void clear() {
		XmlFunctions.removeAttributes(elem);
	}

	public boolean isEmpty() {
		return (attrMap.getLength()==0);
	}

	public int size() {
		return attrMap.getLength();
	}

	public Object get(Object key) {
		return (key instanceof String) ? resolveName((String) key) : null;
	}

	public boolean containsKey(Object key) {
		return (key instanceof String) && containsName((String) key);
	}

	public Set entrySet() {
		return snapshot().entrySet();
	}

	public Set keySet() {
		return snapshot().keySet();
	}

	public Collection values() {
		return snapshot().values();
	}

	private HashMap snapshot() {
		HashMap view = new HashMap();
		for (int i=0; i<attrMap.getLength(); i++){
			Attr attr = (Attr)attrMap.item(i);
			view.put(attr.getName(), attr.getNodeValue());
		}
		return view;
	}
}
