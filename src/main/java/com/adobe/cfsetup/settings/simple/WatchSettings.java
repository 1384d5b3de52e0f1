/*
 * Exposes the watch category as a flat, sorted map of settings with no named services. A
 * WatchService bound to the resolved XML file supplies the initial settings and saves the whole
 * map after each change, while reads are served from the in-memory map.
 */
package com.adobe.cfsetup.settings.simple;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.WatchService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class WatchSettings extends MultiConfigurationBase {

    private String watchXml = Category.WATCH.getFileName();
    private File watchXmlFile;
    private Map<String, Object> watchMap = new HashMap<>();
    private WatchService watchService;

    public WatchSettings(String path) {
        super(path);
        // A path containing ".xml" is the file; any other path is a root directory whose lib
        // folder holds it.
        if (selectedPath.contains(".xml")) { // User Defined path
            watchXmlFile = new File(selectedPath);
        } else { // Default
            watchXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + watchXml);
        }
        watchService = new WatchService(watchXmlFile);
        // Replaces the initial HashMap with a TreeMap, so keys are case-sensitive and kept in
        // natural order.
        populateMap();
    }

    @Override
    public String getSetting(String key, String serviceName) {
        // Checks run in order: a non-blank service name, a blank key, then an absent or null value
        // each show an error and return null.
        if (StringUtils.isNotBlank(serviceName)) {
            MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
            return null;
        }

        if (StringUtils.isBlank(key)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            return null;
        }

        Object obj = watchMap.get(key);
        if (Objects.isNull(obj)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key)));
            return null;
        }
        return obj.toString();
    }

    @Override
    public boolean setSetting(String key, Object value, String serviceName) {
        // A service name is rejected before anything is written.
        if (StringUtils.isNotBlank(serviceName)) {
            MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
            return false;
        }
        return updateMap(key, value);
    }

    public boolean updateMap(String key, Object value) {
        // The in-memory map is changed before saving and stays changed even when storeModifiedMap
        // returns false.
        watchMap.put(key, value);
        return watchService.storeModifiedMap(watchMap);
    }

    @Override
    public void populateMap() {
        watchMap = new TreeMap<>(watchService.getSettings());
    }

    @Override
    public Map<String, Object> getMap() {
        return watchMap;
    }

    @Override
    public Map<String, ?> getInternalMap() {
        // Same live map as getMap.
        return getMap();
    }

    @Override
    public boolean validate(Map<String, Object> map, String serviceName) {
        return true;
    }

    @Override
    public File getXMLFileObject() {
        return watchXmlFile;
    }

    @Override
    public Category getCategory() {
        return Category.WATCH;
    }
}
