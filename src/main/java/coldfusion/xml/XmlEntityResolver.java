package coldfusion.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX/DOM handler base for the XML parsers: resolves external entities, supplying a schema or DTD
 * given as text in place of the one the document names, and refusing other external entities
 * unless they are allowed.
 */
public class XmlEntityResolver extends DefaultHandler {
    private final String schema;
    /**
     * True by default: unless setAllowXXE(false) is called, the parser resolves external entities
     * itself.
     */
    private boolean allowXXE = true;

    public XmlEntityResolver() {
        this(null);
    }

    /**
     * @param schema the schema or DTD as XML text, a location, or null/"" for none
     */
    public XmlEntityResolver(String schema) {
        this.schema = schema;
    }

    public void setAllowXXE(boolean allowXXE) {
        this.allowXXE = allowXXE;
    }

    /**
     * A schema given as text answers every request; otherwise a disallowed entity resolves to
     * empty content and an allowed one is left to the parser (null).
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Text that starts with "<" after trimming counts as an inline schema; a location, null or
        // "" falls through.
        if (schema != null && schema.trim().startsWith("<")) {
            InputSource in = new InputSource(new StringReader(schema));
            // The replacement keeps the ids of the entity that was requested.
            in.setPublicId(publicId);
            in.setSystemId(systemId);
            return in;
        }
        if (!allowXXE)
            return new InputSource(new StringReader(""));
        return null;
    }
}
