/*
 * Reads the debug settings from a debug XML file in the instance's lib directory through a
 * DebugService and keeps them in a map whose lookups ignore case. The constructor fills the map,
 * and getSetting reads from it. setSetting changes one entry and hands the whole map back to the
 * service to store. None of these methods takes a service name: a non-blank one is reported as an
 * error.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.DebugService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class DebugSettings extends MultiConfigurationBase {

	private final String debugConfigXml = Category.DEBUG.getFileName();
	private Map<String, Object> debugConfigMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Field initializers run after super(...) returns, so selectedPath is whatever the superclass
	 * constructor left there.
	 */
	private final File debugConfigXmlFile = new File(
            this.selectedPath + File.separator + "lib" + File.separator + debugConfigXml);
	/**
	 * Declared after the file field because initializers run in source order, so the file already
	 * exists when the service is built.
	 */
	private final DebugService debugService = new DebugService(this.debugConfigXmlFile);

	public DebugSettings(String instancePath) {
		super(instancePath);
		// Replaces the initial empty map with the values the service reads.
		populateMap();
	}

	@Override
	public Map<String, Object> getMap(){
		// A plain HashMap copy, so callers can change it without touching the stored map, but its
		// keys must match exactly.
		Map<String, Object> map = new HashMap<>();
		debugConfigMap.forEach(map::put);
		return map;
	}
	
	@Override
	public void populateMap() {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(debugService.getMap());
		// Keeps a case-insensitive TreeMap, so lookups after this call ignore case.
		debugConfigMap = map;
	}

	@Override
	public String getSetting(String name, String service){
		// Unlike setSetting, this only reports the error and still looks the name up.
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
		}
		Object object = debugConfigMap.get(name);
		// An absent key and a null value are both reported and give null.
		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(this.getCategory(), name)));
			return null;
		}
		return object.toString();
	}

	@Override
	public File getXMLFileObject() {
		return this.debugConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.DEBUG;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return false;
		}
		// Removed first: a case-insensitive put would keep the stored key's spelling, which
		// DebugService.updateMap (exact field names) would then drop.
		debugConfigMap.remove(name);
		debugConfigMap.put(name, value);
		// The flag is true only when the name is developer_enabled, in any letter case.
		debugService.storeModifiedMap(debugConfigMap, "developer_enabled".equalsIgnoreCase(name));
		return true;
	}
	
}
