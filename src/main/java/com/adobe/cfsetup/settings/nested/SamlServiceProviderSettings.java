/*
 * Exposes the service-provider entries of a SAML configuration file as name-keyed maps of
 * settings, and sends every read, edit, addition and deletion through SamlService. The constructor
 * builds the file path and the SamlService, then fills spConfigMap through populateMap. Each
 * successful write calls populateMap again, so the cache is rebuilt from what SamlService returns
 * rather than patched in place. The outer cache and each entry map compare keys
 * case-insensitively, so "MySp" and "mysp" name the same entry. Entry maps and SpConfiguration
 * objects are converted with a Jackson ObjectMapper, and the "name" key is kept out of the
 * converted object.
 */
package com.adobe.cfsetup.settings.nested;

import coldfusion.saml.SpConfiguration;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.SamlService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlServiceProviderSettings extends MultiConfigurationBase implements MultilevelSetting {

	private static final Logger logger = LoggerFactory.getLogger(SamlIdentityProviderSettings.class);
	private static final String NAME = "name";
	private final File samlSpConfigXmlFile;
	/**
	 * Cache from entry name to its settings map; each settings map also holds its own entry name
	 * under "name".
	 */
	private Map<String, Map<String, Object>> spConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private SamlService samlService;

	public SamlServiceProviderSettings(String instancePath) {
		super(instancePath);
		this.samlSpConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.SPCONFIGURATION.getFileName());
		// The second argument is the parent of the lib directory, which is the selectedPath
		// directory.
		this.samlService = new SamlService(samlSpConfigXmlFile, samlSpConfigXmlFile.getParentFile().getParent());
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Copies only the outer level: the inner settings maps are the same objects held in
		// spConfigMap, so changing one through the result changes the cache.
		spConfigMap.forEach(map::put);
		return map;
	}

	@Override
	public File getXMLFileObject() {
		return samlSpConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.SPCONFIGURATION;
	}

	@Override
	public void populateMap() {
		spConfigMap.clear();
		// Entries may arrive as plain maps or as SpConfiguration objects; Jackson turns the latter
		// into maps, so every cached entry has the same shape.
		samlService.getAllSpConfig().forEach((spName, spConfiguration) -> {
			Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			if (spConfiguration instanceof Map) {
				map.putAll((Map<? extends String, ?>) spConfiguration);
			} else {
				map.putAll(new ObjectMapper().convertValue((SpConfiguration) spConfiguration, Map.class));
			}
			// Adds the entry name as a setting so callers can read it like any other key.
			map.put(NAME, spName);
			spConfigMap.put(spName, map);
		});
	}

	@Override
	public String getSetting(String key, String mapName) {
		if (StringUtils.isBlank(mapName)) {
			MessageHandler.getInstance().showError("Please Provide SP Configuration name");
			return null;
		}
		if (!spConfigMap.containsKey(mapName)) {
			MessageHandler.getInstance().showError("Invalid Sp Configuration name");
			return null;
		}
		Map<String, Object> spConfig = spConfigMap.get(mapName);
		if (!spConfig.containsKey(key)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key)));
			return null;
		}
		// String.valueOf means a key that is present with a null value yields the text "null"
		// rather than null.
		return String.valueOf(spConfig.get(key));
	}

	@Override
	public boolean setSetting(String key, Object newValue, String mapName) {
		return updateMap(key, newValue, mapName);
	}

	public boolean updateMap(String key, Object newValue, String mapName) {
		// Renaming through this method is refused with false; the "name" key matches in any letter
		// case.
		if (key.equalsIgnoreCase(NAME)) {
			MessageHandler.getInstance().showError(
					Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key), getCategory().name().toLowerCase()));
			return false;
		}
		// An unknown entry name both shows an error and throws, unlike the other failures here,
		// which return false.
		if (!spConfigMap.containsKey(mapName)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", mapName, Category.SPCONFIGURATION.name()));
			throw new CFSetupException(Messages.getString("serviceDoesNotExist", mapName, Category.SPCONFIGURATION.name()));
		} else {
			try {
				// Edits a copy, so the cached entry stays as it was until the write succeeds and
				// populateMap reloads it.
				Map<String, Object> spConfig = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				spConfig.putAll(spConfigMap.get(mapName));
				spConfig.put(key, newValue);
				if (NAME.equalsIgnoreCase(key)) {
					spConfigMap.remove(mapName);
					spConfigMap.put(String.valueOf(newValue), spConfig);
				}
				String oldName = mapName;
				// For any key other than "name", newName equals mapName, so modifySpMetadata
				// updates the entry under the same name.
				String newName = oldName;
				if (!NAME.equalsIgnoreCase(key)) {
					spConfig.put(key, newValue);
				} else {
					newName = (String) newValue;
				}
				SpConfiguration spConfiguration = getSpConfiguration(spConfig);
				samlService.modifySpMetadata(oldName, newName, spConfiguration);
				// Reloads the whole cache so it matches the stored state after the write.
				populateMap();
			} catch (Exception e) {
				// A failure in conversion or in the write is shown, logged and returned as false,
				// and the cache is not reloaded.
				MessageHandler.getInstance().showError(e.getMessage());
				logger.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	private SpConfiguration getSpConfiguration(Map<String, Object> spConfig) {
		// Takes "name" out during conversion so it is not mapped onto SpConfiguration, then puts
		// it back; the caller's map is changed while this runs and ends with the same name value.
		Object value = spConfig.remove(NAME);
		SpConfiguration spConfiguration = new ObjectMapper().convertValue(spConfig, SpConfiguration.class);
		spConfig.put(NAME, value);
		return spConfiguration;
	}

	@Override
	public boolean addService(Object val) {
		try {
			// val must be a map that holds the entry name under "name"; a value that is not a map
			// makes the cast throw, which is caught below and returns false.
			Map<String, Object> map = (Map<String, Object>) val;
			String alias = (String) map.get(NAME);
			SpConfiguration spConfiguration = getSpConfiguration(map);
			// The lookup ignores case, so an existing entry whose name differs only in case is
			// overwritten in place rather than added a second time.
			if (!spConfigMap.containsKey(alias)) {
				samlService.addSpMetadata(alias, spConfiguration);
			} else {
				samlService.modifySpMetadata(alias, alias, spConfiguration);
			}
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e);
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteService(String value) {
		// A blank or unknown name returns false without calling SamlService.
		if (StringUtils.isBlank(value)) {
			MessageHandler.getInstance().showError(Messages.getString("Invalid SP Configuration name"));
			return false;
		}
		if (!spConfigMap.containsKey(value)) {
			MessageHandler.getInstance().showError("Invalid SP Configuration name");
			return false;
		} else {
			spConfigMap.remove(value);
			try {
				samlService.deleteSpMetadata(value);
			} catch (Exception e) {
				MessageHandler.getInstance().showError(e.getMessage());
				logger.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

}
