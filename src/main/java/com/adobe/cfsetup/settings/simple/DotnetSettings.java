/*
 * Exposes the .NET category as flat key/value settings held in one XML file. The constructor
 * resolves and parses the file, then builds a SingleLayerSettings helper around this object;
 * lookups, updates, listings, population and display are forwarded to that helper.
 */
package com.adobe.cfsetup.settings.simple;

import com.adobe.cfsetup.base.ConfigurationBase;
import com.adobe.cfsetup.constants.Category;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;

public class DotnetSettings extends ConfigurationBase {

    private String dotnetXml = Category.DOTNET.getFileName();
    private File dotnetXmlFile;
    private XMLConfiguration dotnetCfg;
    public final String nodeBase;
    public final String totalStructs;
    private Map<String, Object> dotnetMap = new HashMap<>();
    private SingleLayerSettings slSetting;

    public DotnetSettings(String path) {
        super(path);
        nodeBase = "data.struct(";
        totalStructs = "data.struct[@type]";
        // A path containing ".xml" anywhere is used as the file itself; otherwise it is a root
        // directory, so "/opt/cf" becomes "/opt/cf/lib/" plus the category file name.
        if (selectedPath.contains(".xml")) { // User Defined path
            dotnetXmlFile = new File(selectedPath);
        } else { // Default
            dotnetXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + dotnetXml);
        }
        dotnetCfg = getParsedConfigObject(dotnetXmlFile);
        // Created after parsing so getCfg already returns the parsed configuration to the helper,
        // and before populateMap, which would throw on a null helper.
        slSetting = new SingleLayerSettings(this);
        populateMap();
    }

    @Override
    public List<String> getAllXmlAttributes() {
        return slSetting.getAllXmlAttributes();
    }

    @Override
    public List<String> getValuesforKeys(List<String> keysList) {
        return slSetting.getValuesforKeys(keysList);
    }

    @Override
    public String getSetting(String key) {
        return slSetting.getSetting(key);
    }

    @Override
    public boolean setSetting(String key, String value) {
        return slSetting.setSetting(key, value);
    }

    @Override
    public void populateMap() {
        slSetting.populateMap(nodeBase, totalStructs);
    }

    @Override
    public Map<String, Object> getMap() {
        return dotnetMap;
    }

    @Override
    public XMLConfiguration getCfg() {
        return dotnetCfg;
    }

    @Override
    public File getXMLFileObject() {
        return dotnetXmlFile;
    }

    @Override
    public String getXMLFileName() {
        return dotnetXml;
    }

    @Override
    public Category getCategory() {
        return Category.DOTNET;
    }

    @Override
    public void show(String s) {
        slSetting.show();
    }
}
