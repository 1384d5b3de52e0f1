/*
 * Exposes the chart category as flat key/value settings in one XML file, using an array-of-structs
 * layout. Lookups, listings, population and display are forwarded to a SingleLayerSettings helper
 * built around this object, while setSetting adds a guard for the CACHEPATH key before delegating.
 */
package com.adobe.cfsetup.settings.simple;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.ConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.simple.pojo.StringXML;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;

public class GraphingSettings extends ConfigurationBase {

    private String graphingXml = Category.CHART.getFileName();
    private File graphingXmlFile;
    private XMLConfiguration graphingCfg;
    public final String nodeBase;
    public final String totalStructs;

    private Map<String, Object> graphingMap = new HashMap<>();
    private SingleLayerSettings slSetting;

    public GraphingSettings(String path) {
        super(path);
        // Structs sit inside an array, so the prefix is "data.array.struct(" and the count key
        // reads the array's length attribute; completing the prefix with "0).dummy" gives
        // "data.array.struct(0).dummy".
        nodeBase = "data.array.struct(";
        totalStructs = "data.array[@length]";

        // A path containing ".xml" is the file itself; any other path is a root whose lib folder
        // holds the category file.
        if (selectedPath.contains(".xml")) { // User Defined path
            graphingXmlFile = new File(selectedPath);
        } else { // Default
            graphingXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + graphingXml);
        }
        graphingCfg = getParsedConfigObject(graphingXmlFile);
        // Must be built before populateMap below runs, since that call goes straight to the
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
        boolean setSettingFailed = false;
        // CACHEPATH is matched case-insensitively and never reaches the helper: during an import,
        // true is returned without writing anything; under any other command an error naming the
        // user-defined CACHEPATH value is shown and false is returned.
        if ("CACHEPATH".equalsIgnoreCase(key)) {
            if (CommandName.IMPORT.equals(AbstractCommand.commandName)) {
                return true;
            }
            MessageHandler.getInstance().showError(Messages.getString("cantEditSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "CACHEPATH")));
            return false;
        }

        boolean isConfig = key.equalsIgnoreCase("CACHEPATH");
        if (isConfig) {
            slSetting.setSupressNoSuchKey(true);
        }
        // For every other key the helper's result is returned as is.
        setSettingFailed = slSetting.setSetting(key, value);

        if (!setSettingFailed && isConfig) {
            StringXML cacheXML = new StringXML(key, value);
            setSettingFailed = slSetting.addService(nodeBase + "0).dummy", cacheXML);
        }

        if (isConfig) {
            slSetting.setSupressNoSuchKey(false);
        }
        return setSettingFailed;
    }

    @Override
    public void populateMap() {
        slSetting.populateMap(nodeBase, totalStructs);
    }

    @Override
    public Map<String, Object> getMap() {
        // Returns the field itself, not a copy.
        return graphingMap;
    }

    @Override
    public XMLConfiguration getCfg() {
        return graphingCfg;
    }

    @Override
    public File getXMLFileObject() {
        return graphingXmlFile;
    }

    @Override
    public String getXMLFileName() {
        return graphingXml;
    }

    @Override
    public Category getCategory() {
        return Category.CHART;
    }

    @Override
    public void show(String service) {
        slSetting.show();
    }
}
