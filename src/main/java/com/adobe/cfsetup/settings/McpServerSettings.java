/*
 * Keeps the MCP server list, which AIConfigService stores as one JSON object keyed by server name,
 * in two in-memory forms. serverConfigMap holds each server's parsed settings, and flatMap holds
 * the form Util.createFlatMap builds from them. populateMap refills both from the service. Every
 * add, edit and delete writes through the service first and then calls populateMap, so memory
 * follows the stored JSON instead of being patched by hand. Reads for one server come from
 * serverConfigMap, while a read or write with no server name works on the raw JSON string.
 * validate checks that a server gets exactly one of url or command.
 */
package com.adobe.cfsetup.settings;

import coldfusion.ai.AIConfigService;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the MCP server entries kept as JSON in the AI configuration file.
 */
public class McpServerSettings extends MultiConfigurationBase implements MultilevelSetting {

    private static final Logger logger = LoggerFactory.getLogger(McpServerSettings.class);

    /**
     * One shared mapper parses the stored JSON and serializes single server configs.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * When no server is given, this key stands for the whole stored JSON text.
     */
    private static final String VALUE_KEY = "value";

    /**
     * Matched by server name ignoring case, so "Travel" and "travel" find the same entry; each
     * inner config map is a HashMap with exact keys.
     */
    private Map<String, Map<String, Object>> serverConfigMap;
    /**
     * Cleared and refilled in place rather than replaced, so the map returned by getMap stays
     * current after later loads.
     */
    private Map<String, Object> flatMap;
    private final File neoAiFile;
    private final AIConfigService aiConfigService;

    private static final String NAME      = "name";
    private static final String URL       = "url";
    private static final String COMMAND   = "command";
    private static final String ARGS      = "args";
    private static final String ENV       = "env";
    private static final String HEADERS   = "headers";
    private static final String DISABLED  = "disabled";
    private static final String COMMAND_WHITELIST = "commandWhitelist";

    public McpServerSettings(String instancePath) {
        super(instancePath);
        neoAiFile = new File(selectedPath + File.separator + "lib" + File.separator + getCategory().getFileName());
        this.aiConfigService = new AIConfigService(neoAiFile);
        serverConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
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
    public File getXMLFileObject() {
        return neoAiFile;
    }

    @Override
    public Category getCategory() {
        return Category.MCPSERVER;
    }

    @Override
    public void populateMap() {
        // Cleared first so a server removed from the file does not linger; a blank or unparseable
        // value leaves no servers.
        serverConfigMap.clear();
        String val = aiConfigService.getMCPServers();
        if (StringUtils.isNotBlank(val)) {
            try {
                Map<?, ?> root = OBJECT_MAPPER.readValue(val, Map.class);
                if (root != null) {
                    for (Map.Entry<?, ?> entry : root.entrySet()) {
                        Object key = entry.getKey();
                        // Entries with a null or blank name are skipped.
                        if (key == null || StringUtils.isBlank(key.toString())) {
                            continue;
                        }
                        String serverName = key.toString();
                        Object config = entry.getValue();
                        // A server whose value is not a JSON object is kept with an empty config,
                        // so it still appears by name.
                        if (config instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> configMap = new HashMap<>((Map) config);
                            serverConfigMap.put(serverName, configMap);
                        } else {
                            serverConfigMap.put(serverName, new HashMap<>());
                        }
                    }
                }
            } catch (Exception e) {
                // Unparseable JSON leaves serverConfigMap cleared
            }
        }
        // flatMap is rebuilt even when there are no servers, and is then empty.
        Map<String, Map<String, Object>> forCreateFlatMap = buildMapForCreateFlatMap();
        flatMap.clear();
        flatMap.putAll(Util.createFlatMap(getCategory(), forCreateFlatMap));
    }

    /**
     * Builds the map expected by Util.createFlatMap: serverName -> {name, value (JSON string), ...nested config fields}.
     * Extracts known MCP server config fields (url, command, args, etc.) so they appear as nested objects in flat map.
     */
    private Map<String, Map<String, Object>> buildMapForCreateFlatMap() {
        Map<String, Map<String, Object>> forCreateFlatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Map<String, Object>> entry : serverConfigMap.entrySet()) {
            String serverName = entry.getKey();
            Map<String, Object> config = entry.getValue();
            Map<String, Object> flatConfig = new HashMap<>();
            flatConfig.put(NAME, serverName);
            try {
                // If serialization fails, the entry keeps its name and copied fields but has no
                // value key.
                flatConfig.put(VALUE_KEY, OBJECT_MAPPER.writeValueAsString(config));
            } catch (JsonProcessingException e) {
                logger.warn("Failed to serialize server config for {}", serverName, e);
            }
            // Only these keys are lifted out, and only when present, so a config without args
            // gives no args entry.
            for (String k : Arrays.asList(URL, COMMAND, ARGS, ENV, HEADERS, DISABLED, COMMAND_WHITELIST)) {
                if (config.containsKey(k)) {
                    flatConfig.put(k, config.get(k));
                }
            }
            forCreateFlatMap.put(serverName, flatConfig);
        }
        return forCreateFlatMap;
    }

    @Override
    public String getSetting(String name, String service) {
        if (StringUtils.isBlank(name)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            return null;
        }
        if (StringUtils.isNotBlank(service)) {
            // With a server name, keys are read from that server's config by exact spelling,
            // unlike setServerConfigKey, which maps the key to its canonical form.
            Map<String, Object> config = serverConfigMap.get(service);
            if (config == null) {
                MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
                return null;
            }
            if (VALUE_KEY.equalsIgnoreCase(name)) {
                try {
                    return OBJECT_MAPPER.writeValueAsString(config);
                } catch (JsonProcessingException e) {
                    logger.error("Failed to serialize server config", e);
                    return null;
                }
            }
            Object val = config.get(name);
            return val != null ? String.valueOf(val) : null;
        }
        // Without a server, only "value" is accepted; it returns the stored JSON, or an empty
        // string when the service returns null.
        if (VALUE_KEY.equalsIgnoreCase(name)) {
            return aiConfigService.getMCPServers() != null ? aiConfigService.getMCPServers() : "";
        }
        MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
        return null;
    }

    @Override
    public boolean setSetting(String name, Object value, String service) {
        if (StringUtils.isBlank(name)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            return false;
        }
        if (StringUtils.isNotBlank(service)) {
            return setServerConfigKey(service, name, value);
        }
        try {
            if (VALUE_KEY.equalsIgnoreCase(name)) {
                // Replaces the whole JSON text; a null value is stored as an empty string, which
                // populateMap then reads as no servers.
                aiConfigService.setMCPServers(value != null ? String.valueOf(value) : "");
                populateMap();
                return true;
            }
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
            return false;
        } catch (Exception e) {
            MessageHandler.getInstance().showError(e.getMessage());
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /** Config keys accepted for a single MCP server. */
    private static final Set<String> ALLOWED_SERVER_CONFIG_KEYS = Collections.unmodifiableSet(
            Set.of(URL, COMMAND, ARGS, ENV, HEADERS, DISABLED, COMMAND_WHITELIST));

    /**
     * Sets one property of an existing MCP server. Setting a non-blank url removes command, and vice versa.
     */
    private boolean setServerConfigKey(String serverName, String key, Object value) {
        if (StringUtils.isBlank(key)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            return false;
        }
        // The key is trimmed and matched ignoring case, so " URL " becomes "url"; Set.of has no
        // fixed order, so the allowed keys in the error may be listed in any order.
        String canonicalKey = ALLOWED_SERVER_CONFIG_KEYS.stream()
                .filter(k -> k.equalsIgnoreCase(key.trim()))
                .findFirst()
                .orElse(null);
        if (canonicalKey == null) {
            MessageHandler.getInstance().showError("Invalid MCP server config key: '" + key + "'. Allowed keys: " + String.join(", ", ALLOWED_SERVER_CONFIG_KEYS));
            return false;
        }
        if (!serverConfigMap.containsKey(serverName)) {
            MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", serverName, getCategory().name()));
            return false;
        }
        // Edits go to a copy, so if the service call throws, the in-memory config is unchanged.
        Map<String, Object> config = new HashMap<>(serverConfigMap.get(serverName));
        config.put(canonicalKey, value);
        // For example, a config with command "npx" and args that is given a url keeps args but
        // loses command; a blank url or command removes nothing.
        if (URL.equalsIgnoreCase(canonicalKey) && value != null && StringUtils.isNotBlank(String.valueOf(value))) {
            config.remove(COMMAND);
        } else if (COMMAND.equalsIgnoreCase(canonicalKey) && value != null && StringUtils.isNotBlank(String.valueOf(value))) {
            config.remove(URL);
        }
        try {
            // The full edited config is written under the same server name, and then the maps are
            // reloaded from the service.
            aiConfigService.addMCPServer(serverName, config);
            populateMap();
            return true;
        } catch (Exception e) {
            MessageHandler.getInstance().showError(e.getMessage());
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean deleteService(String serverName) {
        if (StringUtils.isBlank(serverName)) {
            MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
            return false;
        }
        // The lookup ignores case, but the name is passed to removeMCPServer exactly as typed.
        if (!serverConfigMap.containsKey(serverName)) {
            MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", serverName, getCategory().name()));
            return false;
        }
        try {
            aiConfigService.removeMCPServer(serverName);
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
        // Anything but a map is rejected; nested fields are expanded by Util.expandNestedFields,
        // and because no service name is passed, the name is taken from the map.
        if (!(val instanceof Map)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            return false;
        }
        return addService(Util.expandNestedFields((Map) val), null);
    }

    /**
     * Adds an MCP server, e.g. mcpserver add name=travel-mcp-1.0 url=http://localhost:8003/mcp
     * Both url (HTTP) and command (STDIO) modes are supported.
     * @param keyValueMap server properties: url, command, args, env, headers, disabled, commandWhitelist; may hold the name
     * @param service server name; when blank, the name entry of keyValueMap is used
     * @return true if the server was added successfully
     */
    @Override
    public boolean addService(Map keyValueMap, String service) {
        try {
            // Works on a copy, so removing name below leaves the caller's map as it was; a null
            // map becomes empty and fails the name check.
            Map<String, Object> map = keyValueMap != null ? new HashMap<>(keyValueMap) : new HashMap<>();
            // When no service name is given, a name that is not a String makes this cast throw,
            // and the catch below reports it as an error and returns false.
            String serverName = StringUtils.isNotBlank(service) ? service : (String) map.get(NAME);
            if (StringUtils.isBlank(serverName)) {
                MessageHandler.getInstance().showError("MCP server name is required when adding (use name=<serverName>, e.g. name=travel-mcp-1.0).");
                return false;
            }
            map.remove(NAME);
            Map<String, Object> config = new HashMap<>();
            if (map.containsKey(URL)) {
                config.put(URL, map.get(URL));
            }
            if (map.containsKey(COMMAND)) {
                config.put(COMMAND, map.get(COMMAND));
            }
            if (map.containsKey(ARGS)) {
                config.put(ARGS, map.get(ARGS));
            }
            if (map.containsKey(ENV)) {
                config.put(ENV, map.get(ENV));
            }
            if (map.containsKey(HEADERS)) {
                config.put(HEADERS, map.get(HEADERS));
            }
            if (map.containsKey(DISABLED)) {
                config.put(DISABLED, map.get(DISABLED));
            }
            if (map.containsKey(COMMAND_WHITELIST)) {
                config.put(COMMAND_WHITELIST, map.get(COMMAND_WHITELIST));
            }
            aiConfigService.addMCPServer(serverName, config);
            populateMap();
            return true;
        } catch (Exception e) {
            MessageHandler.getInstance().showError(e.getMessage());
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean validate(Map<String, Object> keyValue, String service) {
        if (keyValue == null) {
            return false;
        }
        // Replacing the whole JSON is allowed only with no server name and a map holding exactly
        // the one key "value".
        boolean wholeValueSet = StringUtils.isBlank(service) && keyValue.size() == 1 && keyValue.containsKey(VALUE_KEY);
        if (wholeValueSet) {
            return true;
        }
        String serverName = StringUtils.isNotBlank(service) ? service : (String) keyValue.get(NAME);
        if (StringUtils.isBlank(serverName)) {
            MessageHandler.getInstance().showError("MCP server name is required (use name=<serverName>).");
            return false;
        }
        // A blank value counts as absent, so {name=a, url=, command=run} passes as a command
        // server.
        boolean hasUrl = keyValue.containsKey(URL) && StringUtils.isNotBlank(String.valueOf(keyValue.get(URL)));
        boolean hasCommand = keyValue.containsKey(COMMAND) && StringUtils.isNotBlank(String.valueOf(keyValue.get(COMMAND)));
        if (!hasUrl && !hasCommand) {
            MessageHandler.getInstance().showError("MCP server must have url (HTTP) or command (STDIO).");
            return false;
        }
        if (hasUrl && hasCommand) {
            MessageHandler.getInstance().showError("MCP server must use either HTTP (url) or STDIO (command), not both.");
            return false;
        }
        return true;
    }
}
