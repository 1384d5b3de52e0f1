/*
 * Manages SAML identity provider configurations, keyed by name, which SamlService reads from and
 * writes to an XML file. populateMap turns each stored configuration into a plain map, using
 * Jackson for values that are not already maps, and adds the name under "name". Those maps are
 * held in a case-insensitive cache. Updates and adds convert a map back into IdpConfiguration
 * without the name, pass it to SamlService and then repopulate the cache. Delete removes the entry
 * from the cache before calling the service.
 */
package com.adobe.cfsetup.settings.nested;

import coldfusion.saml.IdpConfiguration;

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
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlIdentityProviderSettings extends MultiConfigurationBase implements MultilevelSetting {
	private static final Logger logger = LoggerFactory.getLogger(SamlIdentityProviderSettings.class);
	private static final String NAME = "name";
	private final File samlIpConfigXmlFile;
	private Map<String, Map<String, Object>> idpConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private SamlService samlService;

	public SamlIdentityProviderSettings(String instancePath) {
		super(instancePath);
		// A selectedPath naming an .xml file is used directly; otherwise the IDP configuration
		// file is taken from the instance's lib folder.
		if (selectedPath.contains(".xml")) {
			samlIpConfigXmlFile = new File(selectedPath);
		} else {
			samlIpConfigXmlFile = new File(
					selectedPath + File.separator + "lib" + File.separator + Category.IDPCONFIGURATION.getFileName());
		}
		// The second argument is the directory two levels above the XML file, the instance
		// directory for the default lib location.
		samlService = new SamlService(samlIpConfigXmlFile,samlIpConfigXmlFile.getParentFile().getParent());
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		// A shallow copy: the top-level map is new, but the per-provider maps are the cached ones.
		Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		idpConfigMap.forEach(map::put);
		return map;
	}

	@Override
	public File getXMLFileObject() {
		return samlIpConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.IDPCONFIGURATION;
	}

	@Override
	public void populateMap() {
		// Cleared and refilled in place, so the cache always mirrors exactly what the service
		// returns.
		idpConfigMap.clear();
		samlService.getAllIdpConfig().forEach((idpName, idpConfiguration) -> {
			Map<String, Object> map = new HashMap<>();
			if(idpConfiguration instanceof Map) {
				map.putAll((Map<String, Object>) idpConfiguration);
			} else {
				map.putAll(new ObjectMapper().convertValue(idpConfiguration, Map.class));
			}
			// The name is put in after conversion, so it overrides any name value coming from the
			// configuration itself.
			map.put("name", idpName);
			idpConfigMap.put(idpName, map);
		});
	}

	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError("Please Provide IDP Configuration name");
			return null;
		}
		if (!idpConfigMap.containsKey(service)) {
			MessageHandler.getInstance().showError("Invalid IDP Configuration name");
			return null;
		}

		Map<String, Object> idpConfig = idpConfigMap.get(service);
		// Only top-level keys are looked up; names are not split into paths here.
		if (!idpConfig.containsKey(name)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}
		return String.valueOf(idpConfig.get(name));
	}


	@Override
	public boolean setSetting(String name, Object value, String service) {
		return updateMap(name, value, service);
	}
	
	public boolean updateMap(String name, Object newValue, String service) {
		// The provider name is its key and cannot be changed through a setting.
		if (name.equalsIgnoreCase(NAME)) {
			MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
			return false;
		}
		// An unknown provider shows an error and then throws, instead of returning false like the
		// other checks.
		if(!idpConfigMap.containsKey(service)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.IDPCONFIGURATION.name()));
			throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.IDPCONFIGURATION.name()));
		}
		
		try {
			// Works on a copy so the cached entry is untouched until the service call succeeds and
			// populateMap replaces it.
			Map<String,Object> idpConfig = new HashMap<>(idpConfigMap.get(service));
			idpConfig.put(name, newValue);

			if (NAME.equalsIgnoreCase(name)) {
				idpConfigMap.remove(service);
				idpConfigMap.put(String.valueOf(newValue), idpConfig);
			}

			// oldName and newName stay equal unless the name itself is being changed, and both go
			// to modifyIdpMetadata.
			String oldName = service;
			String newName = oldName;
			if(!NAME.equalsIgnoreCase(name)) {
				idpConfig.put(name, newValue);
			} else {
				newName = (String) newValue;
			}
			IdpConfiguration idpConfiguration = getIdpConfiguration(idpConfig);
			samlService.modifyIdpMetadata(oldName, newName, idpConfiguration);
			populateMap();
			return true;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	// The name is not part of IdpConfiguration, so it is left out of the conversion and put back afterwards
	private IdpConfiguration getIdpConfiguration(Map<String, Object> idpConfig) {
		Object value = idpConfig.remove(NAME);
		// Jackson converts the map without the name; for {name=idp1, x=1} only {x=1} is converted,
		// and then idp1 is put back so the caller's map ends up with the same keys.
		IdpConfiguration idpConfiguration = new ObjectMapper().convertValue(idpConfig, IdpConfiguration.class);
		idpConfig.put(NAME,value);
		return idpConfiguration;
	}

	@Override
	public boolean addService(Object val) {
		try {
			Map<String, Object> map = (Map<String, Object>) val;
			String alias = (String) map.get(NAME);
			// Uses the caller's map directly; getIdpConfiguration puts the name back, so the map
			// keeps its keys.
			IdpConfiguration idpConfiguration = getIdpConfiguration(map);
			// Works as an upsert: an existing name is modified under the same name, and any other
			// name is added as a new provider.
			if (idpConfigMap.containsKey(alias)) {
				samlService.modifyIdpMetadata(alias,alias, idpConfiguration);
			} else {
				samlService.addIdpMetadata(alias, idpConfiguration);
			}
			populateMap();
			return true;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e);
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean deleteService(String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("Invalid IDP Configuration name"));
			return false;
		}
		if (!idpConfigMap.containsKey(service)) {
			MessageHandler.getInstance().showError("Invalid IDP Configuration name");
			return false;
		}
		// The cache entry is dropped before the service call; if the service throws, false is
		// returned.
		idpConfigMap.remove(service);
		try {
			samlService.deleteIdpMetadata(service);
			return true;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
	}
}
