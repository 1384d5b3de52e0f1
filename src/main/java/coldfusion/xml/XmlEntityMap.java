/*
 * Presents a document type's entities as a Map from entity name to system identifier. Lookups scan
 * the live NamedNodeMap, matching names through XmlNameMatcher with the case-sensitivity flag. The
 * binding hooks and clear do nothing, so entities cannot be changed through this map, and the
 * DocumentType argument is not kept.
 */
package coldfusion.xml;

import java.util.HashMap;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlEntityMap extends HashMap {
	private NamedNodeMap entityMap;
	protected boolean isCaseSensitive = false;

	public XmlEntityMap(DocumentType DocType, NamedNodeMap EntityMap, boolean aIsCaseSensitive) {
		entityMap = EntityMap;
		// set case sensitivity.
		isCaseSensitive = aIsCaseSensitive;
		
	}

	private Entity  findEntity(String key){
		Node _entity;
		for (int i=0; i<entityMap.getLength(); i++){
			_entity = entityMap.item(i);
			if(XmlNameMatcher.isMatch(key, _entity.getNodeName(), isCaseSensitive)){
				return (Entity)_entity;
			}
		}
		return null;
	}
	
	protected void bindName(String key, Object obj) {
		// do Nothing here
	}
	
	protected void bindName_Final(String key, Object obj){
		// do Nothing here
	}
	
	protected void unbindName(String key) {
		// do Nothing here
	}

	protected Object resolveName(String key) {
		Entity entity = findEntity(key);
		if(entity != null){
		   // A DOM entity declared without a system identifier yields null here, so get cannot
		   // tell that case from a missing name; containsKey can.
		   return entity.getSystemId();
	
		}
		return null;
	}

	protected boolean containsName(String key) {
		Entity entity = findEntity(key);
		return (entity != null);
	}

	public void clear() {
		// Do Nothing here
	}

	public boolean isEmpty() {
		return (entityMap.getLength()==0);
	}

	public int size() {
		return entityMap.getLength();
	}

	public Object get(Object key) {
		return (key instanceof String) ? resolveName((String) key) : null;
	}

	public boolean containsKey(Object key) {
		return (key instanceof String) && containsName((String) key);
	}
}
