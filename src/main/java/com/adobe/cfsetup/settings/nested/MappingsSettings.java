/*
 * Manages virtual-to-physical directory mappings kept in the runtime XML file through
 * RuntimeService. Two case-insensitive views share the same keys: runtimeMappingsMap maps a
 * virtual path to its physical path as stored, and cfsetupMapping maps a virtual path to a small
 * map of its virtual and physical values, which getMap exposes. Add, set and delete update both
 * views and persist only runtimeMappingsMap through saveModifiedMappingMap. The /CFIDE mapping can
 * be added or changed only during an import.
 */
package com.adobe.cfsetup.settings.nested;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.RuntimeService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class MappingsSettings extends MultiConfigurationBase implements MultilevelSetting {
	private String runtimeMappingsXml = Category.RUNTIME.getFileName();
	private File runtimeMappingsXmlFile;
	private Map<String, Object> runtimeMappingsMap=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Map<String, Object> cfsetupMapping;
	private RuntimeService service;
	
	public MappingsSettings(String instancePath) {
		super(instancePath);
		if (selectedPath.contains(".xml")) {
			runtimeMappingsXmlFile = new File(selectedPath);
		} else {
			runtimeMappingsXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + runtimeMappingsXml);
		}
		intialize();
	}

	private void intialize() {
		// The second argument is the directory two levels above the XML file, the instance
		// directory for the default lib location.
		service = new RuntimeService(runtimeMappingsXmlFile,runtimeMappingsXmlFile.getParentFile().getParent());
		populateMap();
	}

	@Override
	public String getSetting(String name, String service) {
		// Mappings cannot be read one setting at a time; this always throws.
		throw new CFSetupException(Messages.getString("operationNotSupported2", getCategory().name().toLowerCase()));
	}
	
	@Override
	public boolean setSetting(String name, Object value, String service) {
		// The virtual path is the key of the mapping, so it cannot be changed through a setting.
		if (name.equalsIgnoreCase("virtual")) {
			MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
			return false;
		}
		// /CFIDE can be changed only while importing; any other command is refused.
		if("/CFIDE".equalsIgnoreCase(service)) {
			if(!CommandName.IMPORT.equals(AbstractCommand.commandName)) {
				MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", "/CFIDE"));
				return false;
			}
		}
		// Any setting name is written into the cfsetupMapping entry, but only physical reaches
		// runtimeMappingsMap, which is the map that is saved. For example, setting physical to
		// /srv/app for /app updates both views.
		if(!StringUtils.isBlank(service) && cfsetupMapping.containsKey(service)) {
			Map<String,  String>map=(Map<String, String>) cfsetupMapping.get(service);
			map.put(name, String.valueOf(value));
			if ("physical".equalsIgnoreCase(name)) {
				runtimeMappingsMap.put(service, String.valueOf(value));
			}
			return this.service.saveModifiedMappingMap(runtimeMappingsMap);
		}
		MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service , getCategory().name()));
		return false;
	}

	@Override
	public boolean addService(Object val) {
		Map<String, String> input = (Map<String, String>) val;
		String virtual=input.get("virtual");
		String physical=input.get("physical");
		if("/CFIDE".equalsIgnoreCase(virtual)) {
			if(!CommandName.IMPORT.equals(AbstractCommand.commandName)) {
				MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", "/CFIDE"));
				return false;
			}
		}
		// An existing entry for the virtual path is reused, so adding a known path again
		// overwrites its physical value.
		Map<String, String> map=(Map<String, String>) cfsetupMapping.getOrDefault(virtual, new HashMap<>());
		map.put("virtual", virtual);
		map.put("physical", physical);
		cfsetupMapping.put(virtual , map);
		runtimeMappingsMap.put(virtual, physical);
		return service.saveModifiedMappingMap(runtimeMappingsMap);
	}
	
	@Override
	public boolean deleteService(String service) {
		// A blank name and an unknown name get the same error.
		if (StringUtils.isBlank(service) || !cfsetupMapping.containsKey(service)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return false;
		}
		cfsetupMapping.remove(service);
		runtimeMappingsMap.remove(service);
		return this.service.saveModifiedMappingMap(runtimeMappingsMap);
	}

	@Override
	public void populateMap() {
		// Both views are rebuilt from the stored mappings, which drops any unsaved edits made only
		// in cfsetupMapping.
		runtimeMappingsMap=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		cfsetupMapping=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		runtimeMappingsMap.putAll(service.getMappings());
		// Example: a stored {/app=/srv/app} yields the cfsetupMapping entry {/app={virtual=/app,
		// physical=/srv/app}}.
		runtimeMappingsMap.forEach((virtual , physical)-> {
			Map<String , String>map=new HashMap<>();
			map.put("virtual", virtual);
			map.put("physical", String.valueOf(physical));
			cfsetupMapping.put(virtual, map);
		});
	}

	@Override
	public Map<String, Object> getMap() {
		return cfsetupMapping;
	}

	@Override
	public File getXMLFileObject() {
		return runtimeMappingsXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.MAPPING;
	}
	
	@Override
	public void show(String service) {
		super.show(service);
	}
}
