/*
 * Exposes the websocket category as flat key/value settings with no named services, loaded and
 * saved through a WebSocketService bound to a fixed file under the lib folder. No parsed
 * XMLConfiguration is kept; reads come from the in-memory map and each write saves the whole map.
 */
package com.adobe.cfsetup.settings.simple;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.WebSocketService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringUtils;

public class WebsocketSettings extends MultiConfigurationBase {

    private Map<String, Object> websocketMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Field initializers run after super(path) returns, so selectedPath here is whatever the base
     * constructor set; a path containing ".xml" is not treated as the file here.
     */
    private final File websocketXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.WEBSOCKET.getFileName());
    private final WebSocketService service = new WebSocketService(websocketXmlFile);

    public WebsocketSettings(String path) {
        super(path);
        // Swaps the case-insensitive TreeMap for a HashMap, so getSetting and updateMap match keys
        // case-sensitively from here on.
        populateMap();
    }

    @Override
    public Map<String, Object> getMap() {
        // Returns a case-insensitive copy, so callers can change it without touching the stored
        // map.
        Map<String, Object> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        websocketMap.forEach(treeMap::put);
        return treeMap;
    }

    @Override
    public XMLConfiguration getCfg() {
        // No XMLConfiguration is kept, so callers get null.
        return null;
    }

    @Override
    public File getXMLFileObject() {
        return websocketXmlFile;
    }

    @Override
    public Category getCategory() {
        return Category.WEBSOCKET;
    }

    @Override
    public void populateMap() {
        websocketMap = new HashMap<>(service.getWebsocketSettings());
    }

    @Override
    public String getSetting(String key, String serviceName) {
        if (StringUtils.isNotBlank(serviceName)) {
            MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
            return null;
        }
        if (StringUtils.isBlank(key)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            return null;
        }
        Object obj = websocketMap.get(key);
        if (Objects.isNull(obj)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key)));
            return null;
        }
        return obj.toString();
    }

    @Override
    public boolean setSetting(String key, Object value, String serviceName) {
        if (StringUtils.isNotBlank(serviceName)) {
            MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
            return false;
        }
        return updateMap(key, value);
    }

    public boolean updateMap(String key, Object value) {
        // The map is changed before saving and is not rolled back if storeModifiedMap returns
        // false.
        websocketMap.put(key, value);
        return service.storeModifiedMap(websocketMap);
    }
}
