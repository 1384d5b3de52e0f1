package com.adobe.cfsetup.base;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * An XMLConfiguration loaded from a file that is written back indented.
 */
public class PrettyXMLConfiguration extends XMLConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * The file is loaded here; a parse failure surfaces as ConfigurationException.
     */
    public PrettyXMLConfiguration(File file) throws ConfigurationException {
        super(file);
    }

    @Override
    protected Transformer createTransformer() throws TransformerException {
        // Built on the base transformer so its output settings are kept; only indentation is added
        // on top.
        Transformer transformer = super.createTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Indent width for the JDK's transformer, which indents by 0 otherwise; Saxon ignores it
        // and uses its own.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        return transformer;
    }
}
