/*
 * Exposes the mail configuration file under the instance's lib directory as a map of settings that
 * can be read and written by name. The constructor builds the file path, creates a MailService for
 * it and loads the map. Every write changes the in-memory map and then passes the whole map back
 * to the service. Unlike the other settings classes here, the map uses natural key order, so
 * lookups are case-sensitive.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.MailService;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class MailSettings extends MultiConfigurationBase {

	private File mailXmlFile;
	private Map<String, Object> mailSettingMap;
	private MailService service;

	public MailSettings(String instancePath) {
		super(instancePath);
		mailXmlFile = new File(
				selectedPath + File.separator + "lib" + File.separator + Category.MAIL.getFileName());
		// The second argument is the instance root: the file's parent is lib, and lib's parent is
		// selectedPath.
		service = new MailService(mailXmlFile, mailXmlFile.getParentFile().getParent());
		populateMap();
	}

	@Override
	public void populateMap() {
		Map<String, Object> map = service.getSettings();
		// Copies the service's map into a TreeMap with natural ordering, so a name must match the
		// stored key's case exactly.
		mailSettingMap = new TreeMap<>(map);
	}

	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return null;
		}
		if (StringUtils.isBlank(name)) {
			MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
			return null;
		}
		Object object = mailSettingMap.get(name);
		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(
					Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(),name)));
			return null;
		}
		return object.toString();
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		if(StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return false;
		}
		return updateMap(name,value);
	}

	/**
	 * The map keeps the new value even if storing fails. The return value is the service's result.
	 */
	public boolean updateMap(String name, Object newValue) {
		mailSettingMap.put(name, newValue);
		return service.storeModifiedMap(mailSettingMap);
	}

	@Override
	public Map<String, Object> getMap() {
		// Returns the live map, so callers that change it also change this object's state.
		return mailSettingMap;
	}

	@Override
	public File getXMLFileObject() {
		return mailXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.MAIL;
	}

}
