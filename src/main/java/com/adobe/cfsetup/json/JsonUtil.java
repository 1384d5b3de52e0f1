package com.adobe.cfsetup.json;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.ConfigurationBase;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.constants.Messages;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON helpers over one shared Jackson mapper: reading the tool's JSON files, binding maps to
 * beans, and the per-category file backup an import takes and puts back when it fails.
 */
public class JsonUtil {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtil.class);

    /**
     * Property names bind ignoring case and unknown properties are skipped, so a map keyed by
     * setting names (e.g. "rootPath") fills a bean whose property is "rootpath".
     */
    private static final ObjectMapper objectMapper = JsonMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private JsonUtil() {
    }

    /**
     * The one shared mapper; changing its configuration changes every caller's binding.
     */
    public static ObjectMapper getJsonObjectMapper() {
        return objectMapper;
    }

    /**
     * True only for an existing file whose content is one JSON object.
     */
    public static boolean isValidJsonFile(String jsonFilePath) {
        // A blank path, a folder or a missing file fails without reading.
        if (StringUtils.isBlank(jsonFilePath) || !new File(jsonFilePath).isFile()) {
            return false;
        }
        try {
            JsonNode node = objectMapper.readTree(new File(jsonFilePath));
            // A top-level array or scalar parses but is rejected.
            return node != null && node.isObject();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns a mutable map of the file's top-level object, or null (after an error message) when
     * the file cannot be read as one.
     */
    public static Map getJsonMapFromFile(String jsonFilePath) {
        try {
            // LinkedHashMap keeps the file's key order, so a rewritten file keeps its layout. A
            // top-level array fails to bind and gives null.
            return objectMapper.readValue(new File(jsonFilePath), LinkedHashMap.class);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            MessageHandler.getInstance().showError(Messages.getString("invalidJson"));
            return null;
        }
    }

    /**
     * Writes "key=value" settings into the category's object of a JSON file, adding the object when
     * missing. The result maps each key to whether it was written; a setting without "=" fails.
     */
    public static Map<String, Boolean> setAttributes(String settingClass, String jsonFile, List<String> settings) {
        Map<String, Boolean> statuses = new HashMap<>();
        Map jsonMap = getJsonMapFromFile(jsonFile);
        if (jsonMap == null) {
            // Unreadable file: every given key is reported false and nothing is written. "a=b" is
            // reported under "a".
            settings.forEach(s -> statuses.put(String.valueOf(s).split("=")[0], false));
            return statuses;
        }
        // Exported files key categories by their enum names; an existing key is matched ignoring
        // case.
        Object categoryKey = jsonMap.keySet().stream().filter(k -> settingClass.equalsIgnoreCase(String.valueOf(k)))
                .findFirst().orElse(settingClass.toUpperCase());
        // A category value that is not an object is replaced by an empty one, dropping what it
        // held.
        Object categoryValue = jsonMap.get(categoryKey);
        Map<String, Object> categoryMap = categoryValue instanceof Map ? (Map<String, Object>) categoryValue : new LinkedHashMap<>();
        for (String setting : settings) {
            if (setting == null || !setting.contains("=")) {
                // A null setting is reported under the key "null".
                statuses.put(String.valueOf(setting).split("=")[0], false);
                continue;
            }
            // Split at the first "=", so "a=b=c" stores a -> "b=c" and "a=" stores an empty
            // string. A repeated key keeps its last value.
            String key = setting.substring(0, setting.indexOf('='));
            categoryMap.put(key, setting.substring(key.length() + 1));
            statuses.put(key, true);
        }
        jsonMap.put(categoryKey, categoryMap);
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(jsonFile), jsonMap);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            MessageHandler.getInstance().showError(e.getMessage());
            // A failed write reports every key false.
            statuses.replaceAll((k, v) -> false);
        }
        return statuses;
    }

    public static <T> T getObjectFromMap(Map map, Class<T> clazz) {
        return objectMapper.convertValue(map, clazz);
    }

    /**
     * Copies the setting's file to lib/cfsetup_backup/<timestamp>/<CATEGORY>/ under its instance
     * home and returns the copy. Each category gets its own folder, so categories sharing a file
     * each keep the state from just before their own import. Returns null when there is nothing
     * to back up.
     */
    public static File takeBackUp(GenericSetting genericSetting, long timestamp) throws IOException {
        if (Objects.isNull(genericSetting) || Objects.isNull(genericSetting.getXMLFileObject())
                || !genericSetting.getXMLFileObject().isFile()) {
            return null;
        }
        File source = genericSetting.getXMLFileObject();
        // The same timestamp and category reuse one folder, and the copy there is overwritten.
        File backupDir = new File(getInstanceHome(genericSetting) + File.separator + "lib" + File.separator + "cfsetup_backup"
                + File.separator + timestamp + File.separator + genericSetting.getCategory().name());
        Files.createDirectories(backupDir.toPath());
        File backup = new File(backupDir, source.getName());
        // COPY_ATTRIBUTES keeps the file's timestamps on the copy.
        Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }

    /**
     * Puts a copy made by takeBackUp back over the setting's file. The backup stays where it is.
     * A backup that is not this setting's copy (another file or category) is not restored, and a
     * failed copy is reported rather than thrown.
     */
    public static void replaceBackup(GenericSetting genericSetting, File backup) {
        if (Objects.isNull(genericSetting) || Objects.isNull(backup) || !backup.isFile()
                || Objects.isNull(genericSetting.getXMLFileObject())) {
            return;
        }
        File target = genericSetting.getXMLFileObject();
        // Only the file name and the last folder are compared, not the timestamp or the home.
        if (!backup.getName().equals(target.getName())
                || !backup.getParentFile().getName().equals(genericSetting.getCategory().name())) {
            return;
        }
        try {
            // Without COPY_ATTRIBUTES the restored file takes a fresh modification time.
            Files.copy(backup.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            MessageHandler.getInstance().showError(e.getMessage());
        }
    }

    /**
     * The instance home the setting was opened on; for any other setting, the folder above its
     * file's folder (the files live in lib/ or bin/ of the home).
     */
    private static String getInstanceHome(GenericSetting genericSetting) {
        if (genericSetting instanceof MultiConfigurationBase) {
            // The home path this setting was opened with, not derived from the file.
            return ((MultiConfigurationBase) genericSetting).selectedPath;
        }
        if (genericSetting instanceof ConfigurationBase) {
            return ((ConfigurationBase) genericSetting).getSelectedPath();
        }
        // Made absolute first so a relative path still has parents: <home>/lib/x.xml gives <home>.
        return genericSetting.getXMLFileObject().getAbsoluteFile().getParentFile().getParent();
    }
}
