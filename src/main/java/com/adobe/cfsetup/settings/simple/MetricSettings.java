/*
 * Exposes the metric category as flat key/value settings in one XML file. After the file is
 * located and parsed, a SingleLayerSettings helper built around this object takes over lookup,
 * update, listing, population and display.
 */
package com.adobe.cfsetup.settings.simple;

import com.adobe.cfsetup.base.ConfigurationBase;
import com.adobe.cfsetup.constants.Category;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;

public class MetricSettings extends ConfigurationBase {

    private String metricXml = Category.METRIC.getFileName();
    private File metricXmlFile;
    private XMLConfiguration metricCfg;
    public final String nodeBase;
    public final String totalStructs;

    private Map<String, Object> metricMap = new HashMap<>();
    private SingleLayerSettings slSetting;

    public MetricSettings(String path) {
        super(path);
        // Same layout keys as the .NET category: a struct prefix left open for an index, and a
        // struct type attribute key, both handed to the helper by populateMap.
        nodeBase = "data.struct(";
        totalStructs = "data.struct[@type]";
        // ".xml" anywhere in the path selects it as the file; otherwise the path is a root and the
        // file is looked up in its lib folder.
        if (selectedPath.contains(".xml")) { // User Defined path
            metricXmlFile = new File(selectedPath);
        } else { // Default
            metricXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + metricXml);
        }
        metricCfg = getParsedConfigObject(metricXmlFile);
        // Order matters: the helper needs the parsed configuration, and populateMap needs the
        // helper.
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
        // Returns the field itself, not a copy.
        return metricMap;
    }

    @Override
    public XMLConfiguration getCfg() {
        return metricCfg;
    }

    @Override
    public File getXMLFileObject() {
        return metricXmlFile;
    }

    @Override
    public String getXMLFileName() {
        return metricXml;
    }

    @Override
    public Category getCategory() {
        return Category.METRIC;
    }

    @Override
    public void show(String service) {
        slSetting.show();
    }
}
