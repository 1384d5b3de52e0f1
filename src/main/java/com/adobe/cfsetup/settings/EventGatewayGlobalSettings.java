/*
 * Loads the global event gateway settings through an EventService into a flat name-to-value map,
 * answers single-setting lookups from it, and writes changes back. The constructor picks the XML
 * file, creates the service on it and only then fills the map, so the service exists before
 * populateMap runs. Each change goes into the map first; saveModifiedMap then builds a typed
 * ConfigMap from it and hands that to the service.
 */
package com.adobe.cfsetup.settings;

import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.EventService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.configuration.XMLConfiguration;

public class EventGatewayGlobalSettings extends MultiConfigurationBase {

	private final String eventConfigXml = Category.EVENTGATEWAYSETTING.getFileName();
	private Map<String, Object> eventGatewaySettings = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	private final File eventConfigXmlFile;
	private final EventService eventService;

	public EventGatewayGlobalSettings(String instancePath) {
		super(instancePath);

		// A selected path containing ".xml" is taken as the settings file itself; any other path
		// is treated as a directory whose lib subfolder holds the category's file.
		if (selectedPath.contains(".xml"))
			eventConfigXmlFile = new File(selectedPath);
		else
			eventConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + eventConfigXml);

		eventService = new EventService(eventConfigXmlFile, instancePath);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		// Returns a case-insensitive copy, so callers can change the result without touching the
		// stored settings.
		Map<String, Object> map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		eventGatewaySettings.forEach(map::put);
		return map;
	}

	@Override
	public XMLConfiguration getCfg() {
		return null;
	}

	@Override
	public File getXMLFileObject() {
		return eventConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.EVENTGATEWAYSETTING;
	}

	@Override
	public void populateMap() {
		// Replaces the initial case-insensitive map with a HashMap, so lookups from then on match
		// keys exactly; getSetting upper-cases the name before looking it up.
		eventGatewaySettings = getGlobalSettings(eventService.getGlobals());
	}
	
	private Map<String, Object> getGlobalSettings(ConfigMap gatewayTypes) {
		Map<String, Object> gatewayTypesMap = new HashMap();
		gatewayTypes.forEach((key, value) -> {
			gatewayTypesMap.put((String) key, value);
		});
		return gatewayTypesMap;
	}

	@Override
	public String getSetting(String name, String service) {
		name = name.toUpperCase();

		// Global settings take no service name, so any non-null service is reported as a wrong
		// argument count and yields null.
		if (Objects.nonNull(service)) {
			MessageHandler.getInstance().showError(Messages.getString("invailidNumberOfArguments"));
			return null;
		}

		if (!eventGatewaySettings.containsKey(name)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}

		return eventGatewaySettings.get(name).toString();
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		return updateMap(name, value);

	}

	public boolean updateMap(String name, Object newValue) {
		eventGatewaySettings.put(name, newValue);
		return saveModifiedMap();
	}

	/**
	 * Only the four keys below are written, each converted to its stored type: JIGID as a string,
	 * the two sizes as doubles (a stored "10" becomes 10.0) and the enable flag as a boolean. A
	 * key whose value is null is left out, and any other key in the map is not written.
	 */
	private boolean saveModifiedMap() {
		ConfigMap configMap = new ConfigMap();
		Optional.ofNullable(eventGatewaySettings.get("JIGID")).ifPresent((jigid) -> {
			configMap.put("JIGID", Cast._String(jigid));
		});

		Optional.ofNullable(eventGatewaySettings.get("THREADPOOLSIZE")).ifPresent((value) -> {
			configMap.put("THREADPOOLSIZE", Cast._double(value));
		});

		Optional.ofNullable(eventGatewaySettings.get("ENABLEEVENTGATEWAYSERVICE")).ifPresent((value) -> {
			configMap.put("ENABLEEVENTGATEWAYSERVICE", Cast._boolean(value));
		});

		Optional.ofNullable(eventGatewaySettings.get("MAXQUEUESIZE")).ifPresent((value) -> {
			configMap.put("MAXQUEUESIZE", Cast._double(value));
		});

		return eventService.saveGatewaySettingMap(configMap);
	}
}
