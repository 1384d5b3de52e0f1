/*
 * Manages the list of custom tag paths stored in the runtime XML file, reading and writing it
 * through RuntimeService. The paths are held as values in a case-insensitive map with generated
 * keys, and each add or delete saves the whole map back with saveModifiedCustomtagsMap. Single
 * settings cannot be changed, except during an import, where setSetting passes the value through
 * addService as a new path.
 */
package com.adobe.cfsetup.settings.nested;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.RuntimeService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.list.TreeList;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringUtils;

public class CustomTagsSettings extends MultiConfigurationBase implements MultilevelSetting {
	private String customTagXml = Category.RUNTIME.getFileName();
	private File customTagsXmlFile;
	private Map<String, Object> customTagsMap=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private RuntimeService service;
	
	public CustomTagsSettings(String instancePath) {
		super(instancePath);
		// A selectedPath naming an .xml file is used directly; otherwise the runtime file is taken
		// from the lib folder under the instance directory.
		if (selectedPath.contains(".xml")) {
			customTagsXmlFile = new File(selectedPath);
		} else {
			customTagsXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + customTagXml);
		}
		intialize();
	}

	private void intialize() {
		// The second argument is the directory two levels above the XML file, for example the
		// instance directory for instance/lib/file.xml.
		service = new RuntimeService(customTagsXmlFile,customTagsXmlFile.getParentFile().getParent());
		populateMap();
	}

	@Override
	public String getSetting(String name, String service) {
		// Looks up by the generated key, not by path, and ignores the service argument.
		if(customTagsMap.containsKey(name)) {
			return String.valueOf(customTagsMap.get(name));
		}else {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", name , getCategory().name()));
			return null;
		}
	}
	
	@Override
	public boolean addService(Object val) {
			Map<String, Object> map = (Map<String, Object>) val;
			String value=(String)map.get("customTagPath");
			// A path already present adds no entry but still returns true, so an import carries
			// on; the warning is shown only outside an import.
			if(customTagsMap.containsValue(value)) {
				if(!CommandName.IMPORT.equals(AbstractCommand.commandName)) {
					MessageHandler.getInstance().showWarning(Messages.getString("customTagAlreadyPresent",String.valueOf(value)));
				}
				return true;
			}
			// Keys only need to be unique, so a timestamp suffix is used, advanced past any key already taken
			long stamp = System.currentTimeMillis();
			String key = "/WEB-INF/customtags".concat(String.valueOf(stamp));
			// Example: if the key ending in stamp 1000 is taken, the loop tries 1001, 1002 and so
			// on until a free key is found.
			while (customTagsMap.containsKey(key)) {
				key = "/WEB-INF/customtags".concat(String.valueOf(++stamp));
			}
			customTagsMap.put(key, value);
			return service.saveModifiedCustomtagsMap(customTagsMap);
	}
	
	@Override
	public boolean setSetting(String name, Object value, String service) {
		if(CommandName.IMPORT.equals(AbstractCommand.commandName)) {
			Map<String, String> map = new HashMap<>();
			map.put("customTagPath",(String) value);
			return addService(map);
		}else {
			// Outside an import, changing a single custom tag setting is rejected with an
			// exception rather than a false result.
			throw new CFSetupException(Messages.getString("operationNotSupported2", getCategory().name()));
		}
	}

	@Override
	public void populateMap() {
		// A fresh map replaces the old one instead of clearing it, so a map returned earlier by
		// getMap keeps its old contents.
		customTagsMap=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		customTagsMap.putAll(service.getCustomtags());
	}

	@Override
	public Map<String, Object> getMap() {
		return customTagsMap;
	}

	@Override
	public XMLConfiguration getCfg() {
		// No XMLConfiguration is exposed; all reads and writes for this category go through the
		// runtime service.
		return null;
	}

	@Override
	public File getXMLFileObject() {
		return customTagsXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.CUSTOMTAG;
	}
	
	@Override
	public void show(String service) {
		MessageHandler.getInstance().showGreenAndBold(
				StringUtils.capitalize(getCategory().name().toLowerCase().concat(showSuffix())),
				true);
		if (MapUtils.isEmpty(customTagsMap)) {
			MessageHandler.getInstance().showInfo("\t" + Messages.getString("NoSettingsFound"));
			return;
		}
		// Values come out in the map's case-insensitive key order, and the TreeList keeps that
		// order when the paths are printed.
		List<Object> list = new TreeList<>(customTagsMap.values());
		for (Object obj : list) {
			MessageHandler.getInstance().showInfo("\t".concat(String.valueOf(obj)),true);
		}
	}
	
	@Override
	public boolean deleteService(String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return false;
		}
		// Matches the path value, not the key, ignoring case; it removes the first match and
		// returns at once, so iteration never continues over the changed map. If no path matches,
		// it returns false without a message.
		for(Map.Entry<String, Object>entry:customTagsMap.entrySet()) {
			if(service.equalsIgnoreCase(String.valueOf(entry.getValue()))) {
				customTagsMap.remove(entry.getKey());
				return this.service.saveModifiedCustomtagsMap(customTagsMap);
			}
		}
		return false;
	}
}
