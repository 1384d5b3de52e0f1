/*
 * Builds a namespace-aware Xerces DocumentBuilder whose validation follows the flag, filling four
 * parser feature flags with false wherever the caller's feature table has no entry, then handing
 * attributes and features to the builder constructor.
 */
package org.apache.xerces.jaxp;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class DocBuilderHelper {


	public static final String FEATURE_DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
	public static final String FEATURE_EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
	public static final String FEATURE_EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
	public static final String FEATURE_LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	public static DocumentBuilder getDocumentBuilder(Hashtable<String, Object> attributes, Hashtable<String, Object> features, boolean validating) throws SAXNotRecognizedException, SAXNotSupportedException {

		DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();	
		factory.setValidating(validating);
		factory.setNamespaceAware(true);
		
		// A null table is replaced by an empty one so the defaults below still apply; a non-null
		// table is changed in place, so the caller sees the added entries.
		if (features == null) {
			features = new Hashtable<>();
		}

		// Each default is written only when its key is absent, so a caller's true is kept; an
		// empty table ends with all four features false.
		if (!features.containsKey(FEATURE_DISALLOW_DOCTYPE_DECL)) {
			features.put(FEATURE_DISALLOW_DOCTYPE_DECL, false);
		}
		if (!features.containsKey(FEATURE_EXTERNAL_GENERAL_ENTITIES)) {
			features.put(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
		}
		if (!features.containsKey(FEATURE_EXTERNAL_PARAMETER_ENTITIES)) {
			features.put(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
		}
		if (!features.containsKey(FEATURE_LOAD_EXTERNAL_DTD)) {
			features.put(FEATURE_LOAD_EXTERNAL_DTD, false);
		}
		
		return new DocumentBuilderImpl(factory, attributes, features, false);
	}
}
