/*
 * Manages cloud vendor credential entries, keyed by alias, which VendorCredentialService reads
 * from and writes to an XML file under the instance's lib directory. populateMap copies every
 * entry from the service into a case-insensitive cache. Each successful add or update writes
 * through the service and then calls populateMap, so the cache matches the stored data again.
 * Settings inside an entry are addressed with slash-separated paths such as a/b/c: getSetting
 * follows such a path, while updateMap and addService build nested maps from it. Delete removes
 * the entry from the cache first and then from the service.
 */
package com.adobe.cfsetup.settings.nested;

import coldfusion.cloud.VendorCredentialService;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudVendorCredentialSettings extends MultiConfigurationBase implements MultilevelSetting {
	private static final Logger logger = LoggerFactory.getLogger(CloudVendorCredentialSettings.class);
	private Map<String, Map<String, Object>> vendorCredMap;
	/**
	 * Field initializers run after the superclass constructor, so this path relies on selectedPath
	 * having been set by super(instancePath); credentialService below is built from this file.
	 */
	private final File vendorCredXmlFile = new File(
			selectedPath + File.separator + "lib" + File.separator + getCategory().getFileName());

	private VendorCredentialService credentialService = new VendorCredentialService(vendorCredXmlFile);

	private static final String NAME = "alias";

	public CloudVendorCredentialSettings(String instancePath) {
		super(instancePath);
		// populateMap can use credentialService here because field initializers have already run
		// before the constructor body.
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		// Returns a new case-insensitive copy, so callers adding or removing top-level keys do not
		// touch vendorCredMap; the nested entry maps themselves are shared.
		Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		vendorCredMap.forEach((key, value) -> map.put(key, value));
		return map;
	}

	@Override
	public File getXMLFileObject() {
		return vendorCredXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.CLOUDCREDENTIAL;
	}

	@Override
	public void populateMap() {
		vendorCredMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		credentialService.getAllCredentialsData().forEach((key, value) -> vendorCredMap.put(String.valueOf(key), (Map<String, Object> )value));
	}

	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name()));
			return null;
		}
		if (!vendorCredMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return null;
		}
		// Example: name "a/b" with entry {a={b=x}} descends into {b=x} at "a" and returns "x" at
		// "b"; the first value that is not a map ends the walk, even if segments remain.
		String[] order = name.split("/");
		Map<String, Object> cloudConfig = vendorCredMap.get(service);
		Map<String, Object> settingMap = cloudConfig;
		for (String settingName : order) {
			Object settingValue = settingMap.get(settingName);
			if (!(settingValue instanceof Map)) {
				return String.valueOf(settingValue);
			} else {
				settingMap = (Map<String, Object>) settingValue;
			}
		}
		// Reached only when every segment resolved to a map, meaning the path names a group rather
		// than a single value.
		MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
				ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
		return null;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		return updateMap(name, value, service);
	}

	public boolean updateMap(String name, Object newValue, String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
			return false;
		}
		if (!vendorCredMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name().toLowerCase()));
			throw new CFSetupException(
					Messages.getString("serviceDoesNotExist", service, getCategory().name().toLowerCase()));
		}
		// Both the vendor name and the alias identify the entry, and requests to change them are
		// refused here.
		if (name.equalsIgnoreCase("vendorName") || name.equalsIgnoreCase(NAME)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("cantChangeThisSetting",
							ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name),
							getCategory().name().toLowerCase()));
			return false;
		}
		try {
			Map<String, Object> cloudConfig = vendorCredMap.get(service);
			if (NAME.equalsIgnoreCase(name)) {
				vendorCredMap.remove(service);
				vendorCredMap.put(String.valueOf(newValue), cloudConfig);
			}
			// Walk the slash-separated path, creating missing levels
			String[] order = name.split("/");
			Map<String, Object> settingMap = cloudConfig;
			// The loop stops one short of the last segment: for "x/y/z" it makes sure maps exist
			// at x and x/y, then z is set as the leaf in the innermost one.
			for (int i = 0; i < order.length - 1; i++) {
				Object settingValue;
				if (settingMap.containsKey(order[i])) {
					settingValue = settingMap.get(order[i]);
				} else {
					settingValue = new HashMap<>();
					settingMap.put(order[i], settingValue);
				}
				// An existing non-map value at an intermediate level makes this cast throw, and
				// the catch below reports it and returns false.
				settingMap = (Map<String, Object>) settingValue;
			}
			String settingKey = order[order.length - 1];
			settingMap.put(settingKey, newValue);
			// cloudConfig is the cached entry edited in place; it is written through the service
			// and then populateMap rereads the stored state.
			credentialService.modifyCredentialsData(service, cloudConfig);
			populateMap();
			return true;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean addService(Object val) {
		try {
			Map<String, Object> map = (Map<String, Object>) val;
			// Flat keys like "a/b" are expanded into nested maps before storing, the same shape
			// updateMap produces.
			map = expandNestedFields(map);
			String alias = (String) map.get(NAME);
			// Works as an upsert: an existing alias is modified in place, and any other alias is
			// added as a new entry.
			if (vendorCredMap.containsKey(alias)) {
				credentialService.modifyCredentialsData(alias, map);
			} else {
				credentialService.addCredentialsData(map);
			}
			populateMap();
			return true;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e);
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	// Turns slash-separated keys into nested maps
	private Map<String, Object> expandNestedFields(Map<String, Object> map) {
		// Example: {alias=x, a/b=1, a/c=2} becomes {alias=x, a={b=1, c=2}}; keys sharing a prefix
		// merge into one nested map, and key matching here is case-sensitive.
		Map<String, Object> expandedMap = new HashMap<>();
		map.forEach((name, value) -> {
			String[] order = name.split("/");
			Map<String, Object> settingMap = expandedMap;
			for (int i = 0; i < order.length - 1; i++) {
				Object settingValue;
				if (settingMap.containsKey(order[i])) {
					settingValue = settingMap.get(order[i]);
				} else {
					settingValue = new HashMap<>();
					settingMap.put(order[i], settingValue);
				}
				settingMap = (Map<String, Object>) settingValue;
			}
			String settingKey = order[order.length - 1];
			settingMap.put(settingKey, value);
		});
		return expandedMap;
	}

	@Override
	public boolean deleteService(String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
			return false;
		}
		if (!vendorCredMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name().toLowerCase()));
			return false;
		}
		// The cache entry is dropped before the service call; if the service throws, false is
		// returned.
		vendorCredMap.remove(service);
		try {
			credentialService.deleteCredentialsData(service);
			return true;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
	}
}
