package com.adobe.cfsetup.settings;

import coldfusion.ai.AIConfigService;
import coldfusion.ai.llm.config.ChatModelConstants;
import coldfusion.ai.llm.config.consumervalidator.ChatModelConfigConsumerValidator;
import coldfusion.cloud.util.ValidatorFiller;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the chat model configurations kept in the AI configuration file, keyed by model name
 * (given as "alias" on the command line). Every added or changed configuration is checked against
 * the chat model field validators before it is stored.
 */
public class ChatModelSettings extends MultiConfigurationBase implements MultilevelSetting {

	private static final Logger logger = LoggerFactory.getLogger(ChatModelSettings.class);
	private static final String ALIAS = "alias";
	private static final String APIKEY = "APIKEY";

	private final File configXmlFile;
	private final AIConfigService configService;
	private Map<String, Map<String, Object>> chatModelMap;
	/**
	 * Rebuilt by populateMap; getMap hands out this map itself, not a copy.
	 */
	private Map<String, Object> flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public ChatModelSettings(String instancePath) {
		super(instancePath);
		try {
			// Initialises PasswordUtils for this instance, so api keys are encrypted and decrypted
			// with its seed; a failure is logged and construction continues.
			PasswordUtils.getInstance(instancePath);
		} catch (ServiceException e) {
			logger.warn("Failed to initialize PasswordUtils for path {}: {}", instancePath, e.getMessage());
		}
		this.configXmlFile = new File(selectedPath + File.separator + "lib" + File.separator
				+ Category.CHATMODEL.getFileName());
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
		// Model names are matched ignoring case: "ModelA" and "modela" are one entry.
		chatModelMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		configService.getAllChatModelConfigs()
			.forEach((name, details) -> chatModelMap.put(name, (Map<String, Object>) details));
		flatMap = flatten(chatModelMap);
	}

	/**
	 * Each entry carries its alias, so an exported entry names itself on import; the service hands
	 * out api keys decrypted, and the flat map holds them encrypted, as they are stored.
	 */
	private Map<String, Object> flatten(Map<String, Map<String, Object>> configs) {
		Map<String, Object> flat = Util.createFlatMap(getCategory(), configs);
		// Read once per call; with an empty seed api keys stay as the service gave them.
		String seed = PasswordUtils.getInstance().getSeedValue();
		flat.forEach((name, config) -> {
			Map<String, Object> entry = (Map<String, Object>) config;
			// e.g. entry "m1" gains alias "m1".
			entry.put(ALIAS, name);
			if (entry.get(APIKEY) instanceof String && StringUtils.isNotEmpty(seed))
				entry.put(APIKEY, PasswordUtils.encryptPassword((String) entry.get(APIKEY), seed));
		});
		return flat;
	}

	@Override
	public String getSetting(String name, String alias) {
		// Short-circuits: a blank alias is not looked up.
		if (!(validateAliasNotBlank(alias) && validateAliasExists(alias, chatModelMap))) {
			return null;
		}
		// The stored form: api keys encrypted, as the other categories give them.
		Object value = ((Map<String, Object>) flatMap.get(alias)).get(name);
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
		return Category.CHATMODEL;
	}

	@Override
	public boolean setSetting(String name, Object value, String alias) {
		// The model name is the key of the entry, so it cannot be changed in place.
		if (!(validateAliasNotBlank(alias) && validateAliasExists(alias, chatModelMap)
				&& validateNotRestrictedField(name, ALIAS) && validateNotRestrictedField(name, ChatModelConstants.NAME))) {
			return false;
		}
		try {
			// The service replaces the whole entry, so the change is merged into a copy of the
			// stored (decrypted) configuration first.
			Map<String, Object> config = copyOf(chatModelMap.get(alias));
			// Nested fields are expanded and encrypted fields decrypted first, so the merged copy
			// stays in the service's decrypted form.
			Util.deepMerge(config, Util.decryptEncryptedFields(getCategory(), Util.expandNestedFields(Map.of(name, value))));
			// Validated before writing, so a bad value leaves the file and the loaded maps
			// unchanged.
			validateConfig(alias, config);
			configService.modifyChatModelConfig(alias, config);
			// Only this entry is read back: while the seed changes, the others are still stored
			// under the old seed.
			chatModelMap.put(alias, config);
			flatMap.putAll(flatten(Map.of(alias, config)));
		} catch (Exception e) {
			// Validation and write errors alike are shown and logged, and the call returns false.
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean addService(Object val) {
		Map<String, Object> map = new HashMap<>((Map<String, Object>) val);
		// The alias is taken out of the payload and passed separately; it becomes the model name.
		String alias = (String) map.remove(ALIAS);
		return addService(map, alias);
	}

	@Override
	public boolean addService(Map keyValueMap, String service) {
		try {
			Map<String, Object> map = Util.decryptEncryptedFields(getCategory(), Util.expandNestedFields(keyValueMap));
			// An alias inside the given map wins over the service argument.
			String name = map.containsKey(ALIAS) ? (String) map.remove(ALIAS) : service;
			if (StringUtils.isBlank(name)) {
				MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
				return false;
			}
			// Ignore-case lookup, so an add naming a model in another case updates it.
			if (chatModelMap.containsKey(name)) {
				// An existing model is updated: the given fields are merged into its configuration.
				Map<String, Object> config = copyOf(chatModelMap.get(name));
				Util.deepMerge(config, map);
				validateConfig(name, config);
				configService.modifyChatModelConfig(name, config);
			} else {
				// A new model is checked on its own fields; its name is added only after
				// validation passes.
				validateConfig(name, map);
				map.put(ChatModelConstants.NAME, name);
				configService.addChatModelConfig(map);
			}
			// Reloads every entry, re-encrypting all api keys with the current seed.
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteService(String alias) {
		if (!(validateAliasNotBlank(alias) && validateAliasExists(alias, chatModelMap))) {
			return false;
		}
		try {
			configService.deleteChatModelConfig(alias);
			// Reloaded so the deleted entry leaves both maps.
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Runs the chat model field validators over the configuration together with its name; an
	 * unknown field or a bad value throws. The configuration itself is not changed.
	 */
	private void validateConfig(String name, Map<String, Object> config) {
		// A copy, so adding the name here does not touch the caller's configuration.
		Map<String, Object> toValidate = new HashMap<>(config);
		toValidate.put(ChatModelConstants.NAME, name);
		ValidatorFiller.INSTANCE.fillObject(null, toValidate, ChatModelConfigConsumerValidator.INSTANCE.getConsumerMap());
	}

	/**
	 * Copies nested maps too, so merging into the copy leaves the loaded configuration untouched.
	 */
	private static Map<String, Object> copyOf(Map<String, Object> config) {
		Map<String, Object> copy = new HashMap<>();
		// Only maps are copied; lists and other values stay shared with the original.
		config.forEach((key, value) -> copy.put(key, value instanceof Map ? copyOf((Map<String, Object>) value) : value));
		return copy;
	}
}
