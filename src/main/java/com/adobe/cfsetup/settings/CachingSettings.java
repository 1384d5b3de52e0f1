package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.RuntimeService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/*
 * Manages the caching settings of a CF instance: the "cache_settings" group of the runtime XML,
 * shown and changed as flat keys.
 */
public class CachingSettings extends MultiConfigurationBase {

	private static final String CACHE_SETTINGS = "cache_settings";
	private File runtimeXmlFile;
	private Map<String, Map<String, Object>> runtimeMap = new HashMap<>();
	private RuntimeService service;

	public CachingSettings(String instancePath) {
		super(instancePath);
		runtimeXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.CACHING.getFileName());
		service = new RuntimeService(runtimeXmlFile, runtimeXmlFile.getAbsoluteFile().getParentFile().getParent());
		populateMap();
	}

	@Override
	public void populateMap() {
		// Case-insensitive like the file's own keys, so a group stored as "CACHE_SETTINGS" is found.
		Map<String, Map<String, Object>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(service.getRuntimeSetting());
		// A missing cache group starts empty and is attached, so a value set here is saved.
		map.computeIfAbsent(CACHE_SETTINGS, k -> new HashMap<>());
		runtimeMap = map;
	}

	/*
	 * returns a copy of the cache group; nulls are left out
	 */
	@Override
	public Map<String, Object> getMap() {
		Map<String, Object> showMap = new HashMap<>();
		// The group is never missing here, since populateMap always adds it.
		runtimeMap.get(CACHE_SETTINGS).forEach((key, value) -> {
			if (Objects.nonNull(value)) {
				// A stored null is not shown, and getSetting reports it as missing.
				showMap.put(key, value);
			}
		});
		return showMap;
	}

	@Override
	public String getSetting(String name, String service) {
		// Caching has one group only, so naming a service is an error.
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return null;
		}
		// A group created here is a plain HashMap, so its keys match case-sensitively.
		Object value = runtimeMap.get(CACHE_SETTINGS).get(name);
		if (Objects.isNull(value)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}
		return String.valueOf(value);
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return false;
		}
		// Changes the loaded group in place, then saves the whole runtime map, other groups
		// included.
		runtimeMap.get(CACHE_SETTINGS).put(name, value);
		return this.service.saveModifiedRuntimeMap(runtimeMap);
	}

	@Override
	public File getXMLFileObject() {
		return runtimeXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.CACHING;
	}
}
