/*
 * Exposes the probe configuration file under the instance's lib directory as a case-insensitive
 * map of settings. The constructor builds the file path, creates a ProbeService for it and loads
 * the map. Reads ignore the service argument and look up by name. Each write puts the value into
 * the map and hands the whole map to the service.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.ProbeService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ProbeConfigSettings extends MultiConfigurationBase {
	/**
	 * Starts empty and is replaced by populateMap in the constructor.
	 */
	private Map<String, Object> probeConfigMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final File probeConfigXmlFile;
	private final ProbeService probeService;

	public ProbeConfigSettings(String instancePath) {
		super(instancePath);
		probeConfigXmlFile = new File(
				selectedPath + File.separator + "lib" + File.separator + Category.PROBECONFIG.getFileName());
		probeService = new ProbeService(probeConfigXmlFile);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		// Returns a HashMap copy, so callers get exact-case lookups and cannot change the internal
		// map.
		Map<String, Object> map = new HashMap<>();
		probeConfigMap.forEach(map::put);
		return map;
	}

	@Override
	public void populateMap() {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(probeService.getConfigMap());
		// The stored map keeps case-insensitive order, so key lookups ignore case.
		probeConfigMap = map;
	}

	@Override
	public String getSetting(String name, String service) {
		// A blank name is rejected before any lookup, and the method returns null.
		if (StringUtils.isBlank(name)) {
			MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
			return null;
		}
		Object object = probeConfigMap.get(name);
		// A missing key and a key stored with a null value are both reported as not present.
		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(
					Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(),name)));
			return null;
		}
		return object.toString();
	}

	@Override
	public File getXMLFileObject() {
		return probeConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.PROBECONFIG;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		// The service argument is not used. The method returns true whatever the service does with
		// the map.
		probeConfigMap.put(name, value);
		probeService.storeModifiedProbeConfig(probeConfigMap);
		return true;
	}

}
