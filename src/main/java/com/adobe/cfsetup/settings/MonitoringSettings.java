/*
 * Exposes the monitoring configuration file under the instance's lib directory as a
 * case-insensitive map of settings. The constructor builds the file path, creates a
 * MonitoringService for it and loads the map. Reads ignore the service argument. Writes reach the
 * service only for hostname, and every other name changes only the in-memory map.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.MonitoringService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class MonitoringSettings extends MultiConfigurationBase {
	private Map<String, Object> monitorConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final File monitorXmlFile;
	private final MonitoringService monitorService;

	public MonitoringSettings(String instancePath) {
		super(instancePath);
		monitorXmlFile = new File(
				selectedPath + File.separator + "lib" + File.separator + Category.MONITORING.getFileName());
		monitorService = new MonitoringService(monitorXmlFile);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		
		// Returns a HashMap copy, so callers get exact-case lookups and cannot change the internal
		// map.
		Map<String, Object> map = new HashMap<>();
		monitorConfigMap.forEach(map::put);
		return map;
	}

	@Override
	public void populateMap() {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(monitorService.getMap());
		// The stored map keeps case-insensitive order, so key lookups ignore case.
		monitorConfigMap = map;
	}

	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isBlank(name)) {
			MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
			return null;
		}
		Object object = monitorConfigMap.get(name);
		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(
					Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(),name)));
			return null;
		}
		return object.toString();
	}

	@Override
	public File getXMLFileObject() {
		return monitorXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.MONITORING;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		// The value goes into the map before the name is checked. A name other than hostname stays
		// in memory and the method returns false.
		monitorConfigMap.put(name, value);
		if(!"hostname".equalsIgnoreCase(name)) {
			return false;
		}
		// Only the host name is handed to the service, and the cast requires a String value.
		monitorService.storeHostName((String)value);
		return true;
	}

}
