/*
 * Exposes the logging configuration file under the instance's lib directory as a case-insensitive
 * map of settings for the get, set, import and export commands. The constructor builds the file
 * path, creates the LoggingService for it and loads the map, so every accessor works on a map
 * already filled from the service. maxFileSize is kept internally in units 1000 times larger than
 * the ones users see. Reads divide by 1000 and user writes multiply by 1000. Imports skip the
 * multiplication because their values come from getMap, which returns the stored units.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.LoggingService;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class LoggingSettings extends MultiConfigurationBase {
	/**
	 * Starts empty and is replaced by populateMap in the constructor.
	 */
	private Map<String, Object> loggingConfigMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private final File loggingConfigXmlFile;
	private final LoggingService loggingService;
	private final String loggingConfigXml = Category.LOGGING.getFileName();

	public LoggingSettings(String instancePath) {
		super(instancePath);
		loggingConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + loggingConfigXml);
		loggingService = new LoggingService(loggingConfigXmlFile);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		loggingConfigMap.forEach(map::put);
		// Exports leave out logDirectory, so an export does not carry this instance's log path to
		// another instance.
		if(CommandName.EXPORT.equals(AbstractCommand.commandName)) {
			map.remove("logDirectory");
		}
		return map;
	}

	@Override
	public Map<String, Object> getInternalMap(){
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		// The cast requires the stored maxFileSize to be a Double. Any other type throws
		// ClassCastException.
		Double maxFilesize = (Double) loggingConfigMap.get("maxFileSize");
		String logDirectory = (String) loggingConfigMap.get("logDirectory");
		loggingConfigMap.forEach(map::put);
		if (maxFilesize != null) {
			// Converts to user units: a stored 5000.0 is reported as 5.0.
			map.put("maxFileSize", maxFilesize/1000);
		}
		// A missing or empty logDirectory is filled with the instance's own logs folder.
		if(StringUtils.isEmpty(logDirectory)) {
			map.put("logDirectory", selectedPath + File.separator + "logs");
		}
		return map;
	}

	@Override
	public void populateMap() {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(loggingService.getMap());
		// Keeps the case-insensitive order of the field initializer, so lookups ignore case.
		loggingConfigMap = map;
	}

	@Override
	public String getSetting(String name, String service) {
		if(StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return null;
		}
		Object v = loggingConfigMap.get(name);
		if("maxFileSize".equalsIgnoreCase(name) && v != null)
		{	
			// The division is skipped when maxFileSize is missing, so the error message below is
			// reached instead.
			v = (Double)v/1000;
		}
		if (Objects.isNull(v)) {
			MessageHandler.getInstance().showError(
					Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(),name)));
			return null;
		}
		return v.toString();
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		if(StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return false;
		}
		// A user value of 5 is stored as 5000.0. During IMPORT the value is taken as already being
		// in stored units and is kept unchanged.
		if("maxFileSize".equalsIgnoreCase(name) && !CommandName.IMPORT.equals(AbstractCommand.commandName))
		{	
			value = Double.valueOf(value.toString())*1000;
		}
		// The in-memory map is updated before it is handed to the service, and the method returns
		// true whatever the service does.
		loggingConfigMap.put(name, value);
		loggingService.storeModifiedMap(loggingConfigMap);
		return true;
	}

	@Override
	public File getXMLFileObject() {
		return loggingConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.LOGGING;
	}

}
