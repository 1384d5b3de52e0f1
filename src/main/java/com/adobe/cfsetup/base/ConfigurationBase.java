/*
 * Base for settings backed by one XML file, parsed with delimiter and attribute splitting turned
 * off so that values containing commas stay whole. Subclasses supply the file name, the parsed
 * object and the key lookups. The service-aware getSetting and setSetting ignore the service and
 * delegate to the single-name forms, with setSetting turning the value into text through
 * String.valueOf.
 */
package com.adobe.cfsetup.base;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public abstract class ConfigurationBase implements GenericSetting {
    private static XMLConfiguration cfg;
    protected static String selectedPath;

    public ConfigurationBase(String instancePath) {
        // selectedPath is static, so each constructor call overwrites the path seen by every
        // instance.
        selectedPath = instancePath;
    }

    public static XMLConfiguration getParsedConfigObject(File file) {
        cfg = parseConfigInstance(file);
        return cfg;
    }

    public String getSelectedPath() {
        return selectedPath;
    }
    
    public abstract String getXMLFileName();
    
    public abstract XMLConfiguration getCfg();

    public abstract void populateMap();

    public abstract List<String> getAllXmlAttributes();

    public abstract List<String> getValuesforKeys(List<String> keys);

    public abstract String getSetting(String name);

    public abstract boolean setSetting(String name, String value);

    @Override
    public boolean setSetting(String name, Object value, String service) {
        return setSetting(name, String.valueOf(value));
    }

    @Override
    public String getSetting(String name,String service) {
        return getSetting(name);
    }

    public static XMLConfiguration parseConfigInstance(File file) {
        XMLConfiguration config = null;
        try {
            config = new PrettyXMLConfiguration(file);

            // To avoid values with ',' getting split into multiple values
            config.setDelimiterParsingDisabled(true);

            // To avoid attribute values with ',' getting split into multiple values
            config.setAttributeSplittingDisabled(true);

            // List delimiter for attribute values (if contains more than one value)
            XMLConfiguration.setDefaultListDelimiter('~');
        } catch (ConfigurationException e) {
            // On failure the error is printed and null is returned, so getParsedConfigObject also
            // yields null.
            System.err.println("Exception while initializing config object");
        }
        return config;
    }

}
