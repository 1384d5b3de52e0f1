/*
 * Validates and parses XML strings with Xerces, collecting SAX warnings, errors and fatal errors
 * in an instance that acts as the parser's content, error and entity handler. Each static entry
 * point creates a fresh handler and configures either a per-thread cached SAX parser or a DOM
 * builder. It runs the parse and then reads the handler's state. doValidation returns the
 * collected lists and status as a map, isWellFormed looks only at whether the parse threw, and
 * parse turns any recorded error into an exception. The boolean status starts true, and only error
 * and fatalError clear it.
 */
package coldfusion.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.DocBuilderHelper;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * XmlValidator.java is the XML Validation module.
 * 
 */

public class XmlValidator extends XmlEntityResolver {

	/**
	 * Each list is created on its first message, so null means nothing of that kind has been
	 * reported yet; getValidationResult maps null to an empty array.
	 */
	private List<String> warnings = null;
	private List<String> errors = null;
	private List<String> fatalErrors = null;
	/**
	 * True until error or fatalError runs; warnings leave it unchanged, and resetErrors sets it
	 * back to true.
	 */
	private boolean ParseStatus = true;
	private static final String[] EMPTY_ARRAY = new String[0];

	/**
	 * Factory and parser are cached per thread, so concurrent threads never share an instance;
	 * getSAXParser resets the cached parser before each reuse.
	 */
	private static final ThreadLocal<SAXParserFactory> saxTL = new ThreadLocal<SAXParserFactory>();
	private static final ThreadLocal<SAXParser> saxParserTL = new ThreadLocal<SAXParser>();

	public XmlValidator() {
		super();
	}

	public XmlValidator(String XmlSchema) {
		super(XmlSchema);
	}

	// Warning handler to report warnings during validation
	@Override
	public void warning(SAXParseException ex) {
		if (warnings == null)
			warnings = new ArrayList<String>();
		warnings.add("[Warning] "
				+ getLocationString(ex) + ": "
				+ ex.getMessage() + " ");
	}

	@Override
	public void error(SAXParseException ex) {
		// Any recoverable error, such as a schema violation, marks the whole result as failed.
		ParseStatus = false;
		if (errors == null)
			errors = new ArrayList<String>();
		errors.add("[Error] " + getLocationString(ex)
				+ ": " + ex.getMessage() + " ");
	}

	@Override
	public void fatalError(SAXParseException ex) throws SAXException {
		// The exception is recorded rather than rethrown from here, and the status is cleared
		// exactly as in error.
		ParseStatus = false;
		if (fatalErrors == null)
			fatalErrors = new ArrayList<String>();
		fatalErrors.add("[Fatal Error] "
				+ getLocationString(ex) + ": "
				+ ex.getMessage() + " ");
	}

	private String getLocationString(SAXParseException ex) {
		StringBuilder location = new StringBuilder();

		String systemId = ex.getSystemId();
		if (systemId != null) {
			int index = systemId.lastIndexOf('/');
			if (index != -1)
				systemId = systemId.substring(index + 1);
			location.append(systemId);
		}
		location.append(':');
		location.append(ex.getLineNumber());
		location.append(':');
		location.append(ex.getColumnNumber());

		return location.toString();

	}

	/**
	 * Keys are warnings, errors, fatalerrors and status. Each message array is a snapshot taken at
	 * this moment, so later handler calls do not change a map already returned. No value is null,
	 * which a Hashtable requires.
	 */
	public Map getValidationResult() {
		Map result = new Hashtable();
		result.put("warnings", warnings == null ? EMPTY_ARRAY : warnings.toArray());
		result.put("errors", errors == null ? EMPTY_ARRAY : errors
				.toArray());
		result.put("fatalerrors", fatalErrors == null ? EMPTY_ARRAY
				: fatalErrors.toArray());
		result.put("status", ParseStatus);
		return result;
	}

	/**
	 * Clears the lists in place rather than nulling them, so a later result shows empty arrays,
	 * and restores the status to true.
	 */
	public void resetErrors() {
		if (warnings != null) {
			warnings.clear();

		}
		if (errors != null) {
			errors.clear();

		}
		if (fatalErrors != null) {
			fatalErrors.clear();
		}
		this.ParseStatus = true;
	}

	
	public boolean getValidationStatus() {
		return ParseStatus;
	}

	/**
	 * An empty schema with namespaces on means no external schema location property is set.
	 */
	public static Map doValidation(String xmlStr) {
		return doValidation(xmlStr, "", true, null);
	}

	public static Map doValidation(String xmlStr, String xmlSchema) {
		return doValidation(xmlStr, xmlSchema, null);
	}
	
	/**
	 * The first pass runs with namespace processing off. If it reports any error, the document is
	 * validated again with namespaces on, and only the second pass's map is returned, so messages
	 * from the first pass are dropped.
	 */
	public static Map doValidation(String xmlStr, String xmlSchema, Map xmlParserOptions) {
		Map resultMap = doValidation(xmlStr, xmlSchema, false, xmlParserOptions);
		if (resultMap.containsKey("status")) {
			Boolean status = (Boolean)resultMap.get("status");
			if (!status) {
				// Validation failed with SAX and lets re-do the validation with NAMESPACE ON
				resultMap = doValidation(xmlStr, xmlSchema, true, xmlParserOptions);
			}
		}
		return resultMap;
	}
	
	/**
	 * Each call uses a new handler, so messages never carry over between calls. With namespaces
	 * off, the schema string is set as the no-namespace schema location even when it is empty.
	 * With namespaces on, it is set as the schema location list only when non-empty, and it must
	 * not be null because isEmpty is called on it.
	 */
	static Map doValidation(String xmlStr, String xmlSchema, boolean validateNamespace, Map xmlParserOptions) {

		InputSource input = XmlProcessor.getInputSource(xmlStr);
		XmlValidator validate = new XmlValidator(xmlSchema);
		try {
			// Handlers are attached on every call because the same reader serves every call on
			// this thread.
			XMLReader parser = getSAXParser().getXMLReader();
			parser.setContentHandler(validate);
			parser.setErrorHandler(validate);
			parser.setEntityResolver(validate);

			parser.setFeature("http://xml.org/sax/features/validation", true);
			// Turn on Namespaces feature ( For namespaces validation )
			if (validateNamespace)
				parser.setFeature("http://xml.org/sax/features/namespaces",
						true);

			// Turn on schema support
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema-full-checking", true);

			if (!validateNamespace) {
				parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
						xmlSchema);
			} else if (!xmlSchema.isEmpty()) {
				parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
						xmlSchema);
			}
			// Caller options are applied last, after the schema settings above.
			XmlProcessor.addParserPropertiesFromOptions(parser,validate,xmlParserOptions);
			parser.parse(input);
		}

		// Parser exceptions are consumed and not logged; the result
		// is taken from what the error handler collected.
		catch (SAXException e) {
		} catch (IOException | ParserConfigurationException ie) {
		    // I/O and configuration failures are not validation results, so they leave the method
		    // as XmlIOException.
		    throw new XmlIOException(ie);
		}

		// This line is reached both after a clean parse and after a swallowed SAXException, so the
		// map reflects whatever was collected before parsing stopped.
		return validate.getValidationResult();

	}


	
	public static boolean isWellFormed(String xmlStr) {
		return isWellFormed(xmlStr, null);
	}
	
	/**
	 * The result depends only on whether parse throws a SAXException; messages the handler merely
	 * records do not change it. The string is read directly rather than through
	 * XmlProcessor.getInputSource.
	 */
	public static boolean isWellFormed(String xmlStr, Map xmlParserOptions) {

		Reader reader = new StringReader(xmlStr);
		boolean result = true;

		XmlValidator validate = new XmlValidator();

		try {
			XMLReader parser = getSAXParser().getXMLReader();
			parser.setContentHandler(validate);
			parser.setErrorHandler(validate);
			parser.setEntityResolver(validate);

			// Turn off validation  -- Only to check the well-formedness of XML
			// (We don't need to load the DTD, since well-formedness can be checked 
			// without a DTD
			parser.setFeature("http://xml.org/sax/features/validation", false);
			parser.setFeature("http://apache.org/xml/features/validation/schema", false);
			// With validation off, these two features keep the parser from loading DTD grammars or
			// fetching an external DTD.
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XmlProcessor.addParserPropertiesFromOptions(parser,validate,xmlParserOptions);
			parser.parse(new InputSource(reader));
		}

		// A parser exception means the XML is not well-formed; it is
		// consumed and not logged.
		catch (SAXException e) {
			result = false;
		} catch (IOException | ParserConfigurationException ie) {
		    throw new XmlIOException(ie);
		}
		
		return result;
	}

	/**
	 * Concatenates every fatal error if there is at least one, otherwise every error; warnings are
	 * never included. Entries are joined as stored, each already ending in a space, so two errors
	 * give "[Error] a.xml:1:5: m1 [Error] a.xml:2:1: m2 ". Returns an empty string when both lists
	 * are empty or null.
	 */
	private String getPrimaryErrorMessage() {
		StringBuilder errorMessage = new StringBuilder();
		// fatal errors are reported first
		if (fatalErrors != null && fatalErrors.size() > 0) {
			for (int i = 0; i < fatalErrors.size(); i++) {
				errorMessage.append(fatalErrors.get(i));
			}
		} else if (errors != null) {
			for (int i = 0; i < errors.size(); i++) {
				errorMessage.append(errors.get(i));
			}
		}

		return errorMessage.toString();
	}

	/**
	 * The first call on a thread creates the parser from the per-thread factory and caches it.
	 * Later calls reset it and clear the SAX1 document handler of its underlying parser. Every
	 * call on a thread returns the same instance, so a thread must finish one parse before
	 * starting the next.
	 */
	public static SAXParser getSAXParser() throws ParserConfigurationException, SAXException {
		SAXParser saxParser = saxParserTL.get();
		if (saxParser == null) {
			saxParser = getSAXFactory().newSAXParser();
			saxParserTL.set(saxParser);
		} else {
			saxParser.reset();
			saxParser.getParser().setDocumentHandler(null);
		}
		return saxParser;
	}

	/**
	 * Builds the factory once per thread with DOCTYPE declarations disallowed, external general
	 * and parameter entities off, external DTD loading off and secure processing on. If any
	 * feature fails, nothing is cached and a RuntimeException is thrown, so the next call tries
	 * again.
	 */
	private static SAXParserFactory getSAXFactory() {
		SAXParserFactory saxFactory = saxTL.get();
		if(saxFactory == null) {
			try {
				saxFactory = new SAXParserFactoryImpl();
				saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				saxFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
				saxTL.set(saxFactory);
			} catch(Exception e) {
				throw new RuntimeException("Failed to create secure SAXParserFactory", e);
			}
		}
		return saxFactory;
	}
	
    /**
     * Delegates with no options, which selects the default validation attributes below.
     */
    public static final XmlNodeList parse (String xmlStr, boolean caseSensitive, String Schema) {
        return parse(xmlStr, caseSensitive, Schema, null);
    }

    public static final XmlNodeList parse (String xmlStr, boolean caseSensitive, String Schema, Map xmlParserOptions)
    {
		InputSource input = XmlProcessor.getInputSource(xmlStr);

		XmlValidator validator = new XmlValidator(Schema);	
		Document doc = null;
		
        try {
        	DocumentBuilder builder;
        	if (xmlParserOptions == null) {
                builder = DocBuilderHelper.getDocumentBuilder(
                        XmlProcessor.domDefaultValidationAttributes, null, true);
			} else {
                // The shared default table is cloned before a different security manager is put
                // into it, so the default stays unchanged for other callers.
                Hashtable<String, Object> attributes = XmlProcessor.domDefaultValidationAttributes;
                boolean allowXXE = XmlProcessor.getAllowXXE(xmlParserOptions);
                // Entity handling on the validator is changed only when the options deny external
                // entities; otherwise it keeps its constructor setting.
                if (!allowXXE)
                    validator.setAllowXXE(false);
                org.apache.xerces.util.SecurityManager manager = XmlProcessor.getXMLSecurityManager(xmlParserOptions);
                if (manager != XmlProcessor.xmlSecurityManager)
                {
                    attributes = (Hashtable)attributes.clone();
                    attributes.put("http://apache.org/xml/properties/security-manager", manager);
                }
                builder = DocBuilderHelper.getDocumentBuilder(
                        attributes, null, true);
        	}
            // The validator only collects messages here, so errors do not end the parse; they are
            // checked after it returns.
            builder.setErrorHandler(validator);
            builder.setEntityResolver(validator);
            doc = builder.parse(input);
        }
        catch (FactoryConfigurationError factoryconffailure) {
        	throw new XmlFactoryConfigurationException("Parser");
        }
        catch (SAXException saxe) {
        	throw new XmlProcessException("Parsing", saxe.getMessage());
        }
        catch (IOException ie) {
            throw new XmlIOException(ie);
        }
        catch (IllegalArgumentException iae) {
            // Illegal arguments are rethrown unchanged instead of being wrapped.
            throw iae;
        }
		
        // Any recorded error or fatal error fails the call even when a document was built. The
        // exception carries the fatal messages if there are any, otherwise all error messages.
        if (validator.getValidationStatus()) {
        	return new XmlNodeList(doc, caseSensitive);
        } else {
        	throw new XmlProcessException("parsing",validator.getPrimaryErrorMessage());
        }
		
    }
   
}
