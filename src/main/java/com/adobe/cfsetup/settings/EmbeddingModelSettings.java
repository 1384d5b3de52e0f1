/*
 * Manages embedding model configurations stored under the instance's lib directory. Reads and
 * writes are delegated to AIConfigService, with entries keyed by alias. Each successful add,
 * modify or delete calls populateMap, which rebuilds both the alias map and the flat view from the
 * service. Incoming values are expanded into nested fields and passed through
 * decryptEncryptedFields before they reach the service.
 */
package com.adobe.cfsetup.settings;

import coldfusion.ai.AIConfigService;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddingModelSettings extends MultiConfigurationBase implements MultilevelSetting {

	private static final Logger logger = LoggerFactory.getLogger(EmbeddingModelSettings.class);
	private static final String ALIAS = "alias";

	private final File configXmlFile;
	private final AIConfigService configService;
	private Map<String, Map<String, Object>> embeddingModelMap;
	private Map<String, Object> flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public EmbeddingModelSettings(String instancePath) {
		super(instancePath);
		try {
			// Prepared for this instance before the service is created. A failure is only logged,
			// and construction continues.
			PasswordUtils.getInstance(instancePath);
		} catch (ServiceException e) {
			logger.warn("Failed to initialize PasswordUtils for path {}: {}", instancePath, e.getMessage());
		}
		this.configXmlFile = new File(selectedPath + File.separator + "lib" + File.separator
				+ Category.EMBEDDINGMODEL.getFileName());
		this.configService = new AIConfigService(configXmlFile);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		return flatMap;
	}

	@Override
	public Map<String, Object> getInternalMap() {
		return Util.getInternalMap(flatMap, getCategory());
	}

	@Override
	public void populateMap() {
		// A new map on each call, so deleted aliases drop out of it.
		embeddingModelMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		configService.getAllEmbeddingConfigs()
			.forEach((alias, details) -> embeddingModelMap.put(String.valueOf(alias), (Map<String, Object>) details));
		flatMap = Util.createFlatMap(getCategory(), embeddingModelMap);
		// Each entry carries its alias, so an exported entry names itself on import.
		flatMap.forEach((alias, config) -> ((Map<String, Object>) config).put(ALIAS, alias));
	}

	@Override
	public String getSetting(String name, String alias) {
		// Blank or unknown aliases are rejected by the inherited checks, and null is returned.
		if (!(validateAliasNotBlank(alias) && validateAliasExists(alias, embeddingModelMap))) {
			return null;
		}
		Object value = Util.getSettingValue(name, alias, embeddingModelMap);
		if (Objects.nonNull(value)) {
			return String.valueOf(value);
		}
		MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
				ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
		return null;
	}

	@Override
	public File getXMLFileObject() {
		return configXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.EMBEDDINGMODEL;
	}

	@Override
	public boolean setSetting(String name, Object value, String alias) {
		return updateMap(name, value, alias);
	}

	@Override
	public boolean addService(Object val) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) val;
		// The alias is taken out of the entry and passed separately, so it is not stored as a
		// field.
		String alias = (String) map.get(ALIAS);
		map.remove(ALIAS);
		return addService(map, alias);
	}

	@Override
	public boolean addService(Map keyValueMap, String service) {
		try {
			Map<String, Object> map = Util.decryptEncryptedFields(getCategory(), Util.expandNestedFields(keyValueMap));
			// An alias inside the expanded map overrides the service argument. For example,
			// {alias: m1, ...} with service m2 is stored under m1.
			String key = map.containsKey(ALIAS) ? (String) map.remove(ALIAS) : service;
			// An existing alias is modified and a new one is added, so the same call serves both
			// creating and replacing.
			if (embeddingModelMap.containsKey(key)) {
				configService.modifyEmbeddingConfig(key, map);
			} else {
				configService.addEmbeddingConfig(key, map);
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
	public boolean deleteService(String alias) {
		if (!(validateAliasNotBlank(alias) && validateAliasExists(alias, embeddingModelMap))) {
			return false;
		}
		try {
			configService.deleteEmbeddingConfig(alias);
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	private boolean updateMap(String key, Object val, String alias) {
		if (!(validateAliasNotBlank(alias) && validateAliasExists(alias, embeddingModelMap)
				&& validateNotRestrictedField(key, ALIAS))) {
			return false;
		}
		try {
			// A single key and value are wrapped so they go through the same expansion and
			// decryption as a full entry. Only that field is sent to modifyEmbeddingConfig.
			Map<String, Object> update = Util.decryptEncryptedFields(getCategory(), Util.expandNestedFields(Map.of(key, val)));
			configService.modifyEmbeddingConfig(alias, update);
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}
}
