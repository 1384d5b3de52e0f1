/*
 * Keeps the event gateway instances as a case-insensitive map from gateway id to that gateway's
 * settings, loaded through an EventService. Edits go through updateMap, which changes one gateway
 * in memory and re-registers it via addService, after which all gateways are reloaded. Deletion
 * instead removes the entry and writes every remaining gateway back through saveModifiedMap. The
 * CFCPATHS vector is flattened to its first path on loading and wrapped into a one-element vector
 * on saving.
 */
package com.adobe.cfsetup.settings;

import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.EventService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EventGatewayInstanceSettings extends MultiConfigurationBase implements MultilevelSetting {

	private Map<String, Map<String, Object>> eventgatewayInstances = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	/**
	 * This initializer runs after the superclass constructor, so selectedPath is already set when
	 * the lib file path is built.
	 */
	private final File eventConfigXmlFile = new File(
			selectedPath + File.separator + "lib" + File.separator + Category.EVENTGATEWAYINSTANCE.getFileName());
	private final EventService eventService;

	public EventGatewayInstanceSettings(String instancePath) {
		super(instancePath);
		eventService = new EventService(eventConfigXmlFile, instancePath);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		Map<String, Object> map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		eventgatewayInstances.forEach(map::put);
		return map;
	}

	@Override
	public File getXMLFileObject() {
		return eventConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.EVENTGATEWAYINSTANCE;
	}

	@Override
	public void populateMap() {
		eventgatewayInstances = getEventGatewayInstances(eventService.getEventGatewayInstances());

	}

	private Map<String, Map<String, Object>> getEventGatewayInstances(Map<String, Map<String, Object>> gatewayTypes) {
		Map<String, Map<String, Object>> gatewayTypesMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		gatewayTypes.forEach((key, value) -> {
			// Each gateway's settings are copied into a new HashMap, so puts here don't reach the
			// map the service returned. A non-empty CFCPATHS vector is replaced by its first
			// entry, so [a.cfc, b.cfc] becomes a.cfc, while an empty or missing one stays as it
			// is.
			Map<String, Object> inputMap = new HashMap<>(value);
			Map<String, Object> map = new HashMap<>(value);
			map.putAll(inputMap);
			if (CollectionUtils.isNotEmpty((Vector<String>) inputMap.get("CFCPATHS")))
				map.put("CFCPATHS", ((Vector<String>) inputMap.get("CFCPATHS")).get(0));
			gatewayTypesMap.put(key, map);
		});
		return gatewayTypesMap;
	}

	@Override
	public String getSetting(String name, String service) {

		name = name.toUpperCase();

		// Here service is the gateway id: the outer map matches it case-insensitively, while
		// setting names inside a gateway match exactly, which is why the name is upper-cased
		// first.
		if (!eventgatewayInstances.containsKey(service)) {
			MessageHandler.getInstance().showError("Invalid eventgatewayInstances");
			return null;
		}

		Map gatewayType = eventgatewayInstances.get(service);

		if (!gatewayType.containsKey(name)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}

		return gatewayType.get(name).toString();
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		return updateMap(name, value, service);
	}

	public boolean updateMap(String name, Object newValue, String service) {

		// GATEWAYID is the id passed to registerGateway, so editing it is refused: the attempt is
		// reported and false is returned.
		if (name.equalsIgnoreCase("GATEWAYID")) {
			MessageHandler.getInstance()
					.showError(Messages.getString("cantChangeThisSetting",
							ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name),
							getCategory().name().toLowerCase()));
			return false;
		}

		// Unlike the other checks in this class, an unknown gateway is both reported and thrown as
		// a CFSetupException.
		if (!eventgatewayInstances.containsKey(service)) {
			MessageHandler.getInstance().showError(
					Messages.getString("serviceDoesNotExist", service, Category.EVENTGATEWAYINSTANCE.name()));
			throw new CFSetupException(
					Messages.getString("serviceDoesNotExist", service, Category.EVENTGATEWAYINSTANCE.name()));
		}

		Map<String, Object> gatewayInstance = eventgatewayInstances.get(service);
		// The stored map is changed in place before re-registering, and addService then reloads
		// every gateway from the service.
		gatewayInstance.put(name, newValue);
		return addService(gatewayInstance);
	}

	private boolean saveModifiedMap() {
		ConfigMap configMap = new ConfigMap();
		eventgatewayInstances.forEach((key, value) -> {
			ConfigMap gateway = new ConfigMap();
			gateway.putAll(value);
			// Restores the one-element vector shape that loading flattened.
			Vector cfcPaths = new Vector();
			cfcPaths.add(value.get("CFCPATHS"));
			gateway.put("CFCPATHS", cfcPaths);
			configMap.put(key, gateway);
		});

		return eventService.saveGatewayInstanceMap(configMap);
	}

	@Override
	public boolean addService(Object val) {		
		Map<String, String> map = (Map) val;
		
		// The single flattened path becomes a one-element array for registerGateway, and blank
		// string fields are passed as null.
		String[] cfcPath = new String[1];
		cfcPath[0] = Cast._String(map.get("CFCPATHS"));
		String gatewayId = StringUtils.isNotBlank(map.get("GATEWAYID")) ? Cast._String(map.get("GATEWAYID")) : null ;
		String type = StringUtils.isNotBlank(map.get("TYPE")) ? Cast._String(map.get("TYPE")) : null ;
		String configPath = StringUtils.isNotBlank(map.get("CONFIGURATIONPATH")) ? Cast._String(map.get("CONFIGURATIONPATH")) : null ;
		String mode = StringUtils.isNotBlank(map.get("MODE")) ? Cast._String(map.get("MODE")) : null ;
		
		eventService.registerGateway(gatewayId, type, configPath, cfcPath, mode);
		
		// Reloading replaces the in-memory gateways with what the service now returns; true is
		// returned whenever this point is reached.
		populateMap();
		return true;
	}

	@Override
	public boolean deleteService(String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError("Invalid eventgatewayInstance");
			return false;
		}
		if (!eventgatewayInstances.containsKey(service)) {
			MessageHandler.getInstance().showError("Invalid eventgatewayInstance");
			return false;
		}
		// The entry is dropped from memory first so that saveModifiedMap writes back every
		// remaining gateway without it.
		eventgatewayInstances.remove(service);
		return saveModifiedMap();
	}

}
