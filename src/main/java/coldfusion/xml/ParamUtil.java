/*
 * Copies a Map of parameters into Saxon s9api objects: variables on an XPath selector, parameters
 * on an XSLT transformer, or variable declarations on an XPath compiler. Each key is cast to
 * String and becomes a QName with no namespace. A null target or a null map makes the call do
 * nothing.
 */
package coldfusion.xml;

import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltTransformer;

public class ParamUtil {

	public static void setXpathParams(XPathSelector selector, Map params) throws SaxonApiException {
		if ( selector != null && params != null ) {
			Iterator itr = params.keySet().iterator();
	    	while ( itr.hasNext() ) {
	    		String key = (String)itr.next();
	    		selector.setVariable(new QName(key), getXdmValue(params.get(key)));
	    	}
		}
	}
	
	public static void setXsltParams( XsltTransformer trfmr, Map params) {
		if ( trfmr != null && params != null ) {
			Iterator itr =  params.keySet().iterator();
			while ( itr.hasNext() ) {
	    		String key = (String)itr.next();
	    		trfmr.setParameter(new QName(key), getXdmValue(params.get(key)));
	    	}
		}
	}
	
	/**
	 * Only Boolean, String and Double become atomic values. Any other type, null included, throws
	 * XmlProcessException, so an Integer must be converted to Double first.
	 */
	private static XdmValue getXdmValue(Object param) {
		
		if (param instanceof Boolean) {
    		return new XdmAtomicValue((Boolean)param);
    	} else if (param instanceof String) {
    		return new XdmAtomicValue((String)param);
    	} else if (param instanceof Double) {
    		return new XdmAtomicValue((Double)param);
    	} else {
    		throw new XmlProcessException("Transforming", "Invalid datatype");
    	}
	}
	
	/**
	 * Declares names only. Run this on the compiler before compiling the expression whose selector
	 * later gets values from setXpathParams.
	 */
	public static void declareVariables(XPathCompiler compiler, Map params) {
		if ( compiler != null && params != null ) {
			Iterator itr = params.keySet().iterator();
	    	while ( itr.hasNext() ) {
	    		String key = (String)itr.next();
	    		compiler.declareVariable(new QName(key));
	    	}
		}
	}
	
}
