package com.adobe.cfsetup.settings;

import coldfusion.ai.vectorstore.VectorStoreConfigService;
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

/**
 * VectorStoreSettings is responsible for managing vector store configurations
 * within the ColdFusion environment. It provides functionality to add, update,
 * delete, and retrieve vector store settings from the XML configuration file.
 */
public class VectorStoreSettings extends MultiConfigurationBase implements MultilevelSetting {

    private static final Logger logger = LoggerFactory.getLogger(VectorStoreSettings.class);

    private final File vectorStoreXmlFile;

    private final VectorStoreConfigService configService;

    /**
     * Nested map keyed by alias, each entry holding that store's details. flatMap is derived from
     * it and rebuilt on every populateMap call.
     */
    private Map<String, Map<String, Object>> vectorStoreMap;

    private Map<String, Object> flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static final String ALIAS = "alias";

    /**
     * Constructor for VectorStoreSettings.
     * @param instancePath The path to the ColdFusion instance.
     */
    public VectorStoreSettings(String instancePath) {
        // Settings continue to load even if PasswordUtils cannot be initialised. The failure is
        // only logged.
        super(instancePath);
        try {
            // This line ensures that PasswordUtils is initialized for the correct instance path
            PasswordUtils.getInstance(instancePath);
        } catch (ServiceException e) {
            logger.warn("Failed to initialize PasswordUtils for path {}: {}", instancePath, e.getMessage());
        }

        this.vectorStoreXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.VECTORSTORE.getFileName());
        this.configService = new VectorStoreConfigService(vectorStoreXmlFile);
        this.populateMap();
    }

    /**
     * Returns the flat map of vector store settings.
     * @return Map of vector store settings.
     */
    @Override
    public Map<String, Object> getMap() {
        return flatMap;
    }

    @Override
    public Map<String, Object> getInternalMap() {
        return Util.getInternalMap(flatMap, getCategory());
    }

    /**
     * Populates the vectorStoreMap and flatMap by fetching data from the configService.
     * It transforms the nested structure into a flat map format for easier consumption.
     */
    @Override
    public void populateMap() {
        // Aliases are matched case-insensitively, so "MyStore" and "mystore" refer to the same
        // entry.
        this.vectorStoreMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        configService.getAllConfigData().forEach((alias, details) ->
                vectorStoreMap.put(String.valueOf(alias), (Map) details));

        this.flatMap = Util.createFlatMap(getCategory(), vectorStoreMap);
        // Each entry carries its alias, so an exported entry names itself on import.
        this.flatMap.forEach((alias, config) -> ((Map<String, Object>) config).put(ALIAS, alias));
    }

    /**
     * Retrieves a specific setting value for a given alias.
     * @param name The name of the setting to retrieve.
     * @param alias The alias of the vector store.
     * @return The value of the setting as a String, or null if not found.
     */
    @Override
    public String getSetting(String name, String alias) {
        // Returns null both for a blank or unknown alias and for a missing field. Only the
        // missing-field case shows its error here.
        if (validateAliasNotBlank(alias) && validateAliasExists(alias, vectorStoreMap)) {
            Object value = Util.getSettingValue(name, alias, vectorStoreMap);
            if (Objects.nonNull(value)) {
                return String.valueOf(value);
            } else {
                MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
                        ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the file object representing the vector store XML configuration file.
     * @return The vectorStoreXmlFile instance.
     */
    @Override
    public File getXMLFileObject() {
        return vectorStoreXmlFile;
    }

    /**
     * Specifies the category of this settings class.
     * @return Category.VECTORSTORE.
     */
    @Override
    public Category getCategory() {
        return Category.VECTORSTORE;
    }

    /**
     * Sets a specific setting value for a given alias.
     * @param name The name of the setting to set.
     * @param value The new value of the setting.
     * @param alias The alias of the vector store.
     * @return true if the update was successful, false otherwise.
     */
    @Override
    public boolean setSetting(String name, Object value, String alias) {
        return updateMap(name, value, alias);
    }

    /**
     * Adds a new vector store configuration from a map of its details, including its alias.
     * @param val The map containing vector store details.
     * @return true if the vector store was added successfully, false otherwise.
     */
    @Override
    public boolean addService(Object val) {
        Map<String, Object> map = (Map<String, Object>) val;
        String alias = (String) map.get(ALIAS);
        // The alias is removed so it is not stored as a field of the store itself. It is passed as
        // the service key instead.
        map.remove(ALIAS);
        return addService(map, alias);
    }

    /**
     * Adds or modifies a vector store configuration with the given map of properties.
     * @param keyValueMap A map containing key-value pairs for vector store attributes.
     * @param service The alias of the vector store to add or modify.
     * @return true if the operation was successful, false otherwise.
     */
    @Override
    public boolean addService(Map keyValueMap, String service) {
        try {
            Map<String, Object> map = Util.decryptEncryptedFields(getCategory(), Util.expandNestedFields(keyValueMap));
            // An "alias" key inside the map takes priority over the service argument. An alias
            // that already exists is modified rather than added.
            String alias = map.containsKey("alias") ? (String) map.get("alias") : service;
            if (vectorStoreMap.containsKey(alias)) {
                configService.modifyConfigData(alias, map);
            } else {
                configService.addConfigData(alias, map);
            }
            // Every successful write reloads from the config service, so the in-memory maps always
            // match what was saved.
            populateMap();
            return true;
        } catch (Exception e) {
            MessageHandler.getInstance().showError(e);
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Deletes a vector store configuration by its alias.
     * @param alias The alias of the vector store to delete.
     * @return true if the vector store was deleted successfully, false otherwise.
     */
    @Override
    public boolean deleteService(String alias) {
        if (validateAliasNotBlank(alias) && validateAliasExists(alias, vectorStoreMap)) {
            try {
                configService.deleteConfigData(alias);
                populateMap();
                return true;
            } catch (Exception e) {
                MessageHandler.getInstance().showError(e.getMessage());
                logger.error(e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    /**
     * Updates a specific field in a vector store configuration.
     * It expands the new value into a nested map format and calls configService.modifyConfigData.
     * @param name The full name of the field to update.
     * @param newValue The new value for the field.
     * @param alias The alias of the vector store to update.
     * @return true if the update was successful, false otherwise.
     */
    private boolean updateMap(String name, Object newValue, String alias) {
        // The alias field itself cannot be changed through setSetting.
        if (validateAliasNotBlank(alias) && validateAliasExists(alias, vectorStoreMap) && validateNotRestrictedField(name, ALIAS)) {
            try {
                // Use expandNestedFields to convert the name/value pair into a nested map structure for modification
                Map<String, Object> expandedUpdate = Util.decryptEncryptedFields(getCategory(), Util.expandNestedFields(Map.of(name, newValue)));
                configService.modifyConfigData(alias, expandedUpdate);
                populateMap();
                return true;
            } catch (Exception e) {
                MessageHandler.getInstance().showError(e.getMessage());
                logger.error(e.getMessage(), e);
                return false;
            }
        }
        return false;
    }
}
