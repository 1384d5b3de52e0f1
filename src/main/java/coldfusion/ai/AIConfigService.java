/*
 * Keeps AI settings for embedding models, chat models and MCP servers in one settings map that is
 * deserialized from and serialized back to a single file. The constructor loads that map, and the
 * service methods depend on the load having run first. Every change edits the in-memory map and
 * then calls store(), which rewrites the whole file. Embedding configs are keyed by alias and
 * checked against provider-specific validators. Chat configs are keyed by model name. API key
 * fields in both are encrypted with the current seed before storing. MCP servers are held as one
 * JSON object string that is parsed, validated and re-serialized on each change.
 */
package coldfusion.ai;

import coldfusion.ServiceBase;
import coldfusion.ai.embedding.consumer.AllMiniLMConsumer;
import coldfusion.ai.embedding.consumer.GeminiConsumer;
import coldfusion.ai.embedding.consumer.MistralConsumer;
import coldfusion.ai.embedding.consumer.OllamaConsumer;
import coldfusion.ai.embedding.consumer.OpenAIConsumer;
import coldfusion.ai.mcp.consumervalidator.McpServerConfigConsumerValidator;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.exception.CFSetupException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.SetUtils;

public class AIConfigService extends ServiceBase {

    /**
     * Shared mapper for parsing and writing the MCP servers JSON string.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String ALIAS = "alias";
    private static final String PROVIDER = "provider";
    private static final String EMBEDDING_MODELS_KEY = "embeddingmodels";
    private static final String CHAT_MODELS_KEY = "chatmodels";
    private static final String CHAT_MODEL_NAME_KEY = "name";
    private static final String MCP_SERVERS_KEY = "mcpservers";
    /**
     * Encryption and decryption match keys against these names ignoring case. The secret removal
     * in modifyEmbeddingConfig uses containsKey, so there only these two exact spellings count.
     */
    private static final Set<String> fieldsToBeEncrypted = SetUtils.unmodifiableSet(
            new HashSet<>(Arrays.asList("apiKey", "APIKEY")));
    private final File configFile;

    private ConfigMap settings;
    private ConfigMap embeddingModelConfigurations;//map of key=alias, value=embedding model config struct

    /**
     * Chat model configs keyed by model name. load() makes this the same object stored under the
     * chatmodels key, so store() writes changes made here.
     */
    private Struct chatModelsStruct;

    public AIConfigService(File configFile) {
        this.configFile = configFile;
        // A load failure becomes an unchecked CFSetupException, so constructing the service either
        // yields loaded maps or throws.
        try{
            this.load();
        } catch(ServiceException e){
            throw new CFSetupException("Error while loading AIConfigService",e);
        }
    }

    public boolean addEmbeddingConfig(String alias, Map config) {
        // The alias must pass the format check before the duplicate check. The alias key is
        // dropped from the stored struct because the alias is already the map key.
        validateAlias(alias);
        Struct configStruct = new Struct();
        configStruct.putAll(config);
        if (embeddingModelConfigurations.containsKey(alias))
            throw new ValidationException(alias + " alias already exists.");
        configStruct.remove(ALIAS);
        transformToEmbeddingModelConfig(configStruct);
        encryptFields(configStruct);
        embeddingModelConfigurations.put(alias, configStruct);
        store();
        return true;
    }

    public ConfigMap getAllEmbeddingConfigs() {
        // Returns the live map that store() serializes, with API keys still encrypted.
        return this.embeddingModelConfigurations;
    }

    public void deleteEmbeddingConfig(String alias) {
        // The alias format is not checked here, so any string not present as a key fails with "not
        // found".
        if (!embeddingModelConfigurations.containsKey(alias))
            throw new ValidationException(alias + " : not found in embedding model configurations.");
        embeddingModelConfigurations.remove(alias);
        store();
    }

    public void modifyEmbeddingConfig(String alias, Map updatedConfig) {
        validateAlias(alias);
        if(Objects.isNull(updatedConfig))
            throw new ValidationException("config struct is null");
        if (!embeddingModelConfigurations.containsKey(alias))
            throw new ValidationException("alias : " + alias + " is not present.");
        // Copying into a Struct lets the check for a forbidden alias key and the later merge work
        // on the Struct type.
        Struct updatedConfigStruct = new Struct();
        updatedConfigStruct.putAll(updatedConfig);
        if (updatedConfigStruct.containsKey(ALIAS)) {
            throw new ValidationException("Alias cannot be modified once created. Please create configuration with a new alias.");
        }
        Map existingConfig = (Map) embeddingModelConfigurations.get(alias);

        Struct mergedConfig = new Struct();
        mergedConfig.putAll(existingConfig);
        // A secret that the update replaces is not decrypted: during a seed change it is still
        // stored under the old seed.
        fieldsToBeEncrypted.stream().filter(updatedConfigStruct::containsKey).forEach(mergedConfig::remove);
        // Stored secrets are decrypted before the merge. Otherwise encryptFields would encrypt the
        // existing ciphertext a second time, because it encrypts every non-empty key value.
        String seed = PasswordUtils.getInstance().getSeedValue();
        decryptFields(mergedConfig, seed);
        Util.deepMerge(mergedConfig,updatedConfigStruct);
        // The merged result is checked again as a whole, so an update that changes the provider
        // must also meet the new provider's rules.
        transformToEmbeddingModelConfig(mergedConfig);
        encryptFields(mergedConfig);
        embeddingModelConfigurations.put(alias, mergedConfig);
        store();
    }

    //ChatModel methods
    public boolean addChatModelConfig(Map<String, Object> config) {
        // Unlike embedding configs, chat configs get no provider validation. Only a non-blank name
        // and a unique key are required. The name moves out of the struct and becomes the map key.
        Struct configStruct = new Struct();
        configStruct.putAll(config);

        String modelName = (String) configStruct.get(CHAT_MODEL_NAME_KEY);

        if (modelName == null || modelName.trim().isEmpty())
            throw new CFSetupException("Model name is required for chatmodel configuration");

        if (chatModelsStruct.containsKey(modelName))
            throw new CFSetupException(String.format("Chat model '%s' already exists", modelName));

        configStruct.remove(CHAT_MODEL_NAME_KEY);

        encryptFields(configStruct);

        chatModelsStruct.put(modelName, configStruct);
        store();
        return true;
    }

    public Map<String, Object> getAllChatModelConfigs() {
        Map<String, Object> result = new HashMap<>();

        // The seed is read once and reused for every model in the loop.
        String seed = PasswordUtils.getInstance().getSeedValue();

        if (chatModelsStruct != null) {
            for (Object key : chatModelsStruct.keySet()) {
                Object val = chatModelsStruct.get(key);
                if (val instanceof Map) {
                    // Each model map is shallow-copied before decryption, so the plaintext keys go
                    // only into the returned copy and the stored ciphertext stays unchanged.
                    Map<String, Object> modelCopy = new HashMap<>((Map<String, Object>) val);
                    decryptFields(modelCopy, seed);
                    result.put(String.valueOf(key), modelCopy);
                } else {
                    result.put(String.valueOf(key), val);
                }
            }
        }

        return result;
    }

    public void deleteChatModelConfig(String modelName) {
        // An unknown name is an error, as in modify.
        if (!chatModelsStruct.containsKey(modelName)) {
            throw new CFSetupException(String.format("Chat model '%s' not found", modelName));
        }
        chatModelsStruct.remove(modelName);
        store();
    }

    public void modifyChatModelConfig(String modelName, Map<String, Object> updatedConfig) {
        if (!chatModelsStruct.containsKey(modelName)) {
            throw new CFSetupException(String.format("Chat model '%s' not found", modelName));
        }

        // The entry is replaced outright, not merged. Any field missing from updatedConfig,
        // including a stored API key, is dropped. A name key in the update is ignored, so the
        // model cannot be renamed this way.
        Struct updated = new Struct();
        updated.putAll(updatedConfig);
        updated.remove(CHAT_MODEL_NAME_KEY);

        encryptFields(updated);

        chatModelsStruct.put(modelName, updated);
        store();
    }

    // MCP Servers (stored as JSON string in aisettings - never null, empty = no servers)
    /**
     * Returns the stored MCP servers JSON string, trimmed. Empty string when none configured.
     */
    public String getMCPServers() {
        // A missing key reads as an empty string, so callers never get null.
        Object val = settings.get(MCP_SERVERS_KEY);
        return val != null ? String.valueOf(val).trim() : "";
    }

    /**
     * Stores the MCP servers JSON string in config. Never null; empty string means no servers.
     * Non-empty value must be a valid JSON object (server name -> config).
     */
    public void setMCPServers(String value) {
        // Null and blank values are stored as is without parsing. A non-empty value is parsed,
        // validated and re-serialized, so the stored JSON comes out in case-insensitive sorted key
        // order.
        String toStore = value != null ? value : "";
        if (!toStore.trim().isEmpty()) {
            Map<String, Object> root = parseMCPServersRoot(toStore);
            validateMCPServersRoot(root);
            toStore = serializeMCPServersRoot(root);
        }
        settings.put(MCP_SERVERS_KEY, toStore);
        store();
    }

    /** Resolve key in root map ignoring case. */
    private String resolveMcpServerKey(Map<String, Object> root, String serverName) {
        // The root maps built in this class already compare keys case-insensitively. This scan
        // also returns the exact spelling stored, which addMCPServer compares against.
        if (root == null || serverName == null || serverName.isEmpty())
            return null;
        for (String k : root.keySet()) {
            if (k != null && k.equalsIgnoreCase(serverName))
                return k;
        }
        return null;
    }

    private Map<String, Object> parseMCPServersRoot(String current) {
        // Case-insensitive ordering makes "awsLocal" and "AWSLOCAL" the same server. If the JSON
        // holds both, putAll keeps the first spelling with the later value.
        if (current == null || current.trim().isEmpty())
            return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = OBJECT_MAPPER.readValue(current, Map.class);
            Map<String, Object> root = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Jackson returns null for the literal JSON null, which is treated as an empty object.
            // JSON that is not an object, such as an array, fails to bind to Map and is reported
            // as invalid JSON.
            if (parsed != null)
                root.putAll(parsed);
            return root;
        } catch (JsonProcessingException e) {
            throw new ValidationException("MCP servers value is not valid JSON. "
                + (e.getMessage() != null ? e.getMessage() : "Parse error."));
        }
    }

    private String serializeMCPServersRoot(Map<String, Object> root) {
        try {
            return OBJECT_MAPPER.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            throw new ValidationException("Failed to serialize MCP servers. " + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Removes a single MCP server by name from the mcpservers JSON. Other servers are unchanged.
     * Key comparison is case-insensitive (e.g. awslocal matches awsLocal in JSON).
     * If the server is not present, does nothing.
     *
     * @param serverName Server key to remove (e.g. "awslocal").
     */
    public void removeMCPServer(String serverName) {
        // A blank name or an unknown server is a silent no-op, not an error.
        if (serverName == null || serverName.trim().isEmpty())
            return;
        String current = getMCPServers();
        Map<String, Object> root = parseMCPServersRoot(current);
        if (root.isEmpty())
            return;
        String canonicalKey = resolveMcpServerKey(root, serverName.trim());
        if (canonicalKey == null)
            return;
        root.remove(canonicalKey);
        // Saving checks every remaining server again, so a removal still fails if another stored
        // entry is invalid.
        setMCPServersFromRoot(root);
    }

    /**
     * Adds a single MCP server to the mcpservers JSON. Other servers are unchanged.
     * The new server is merged into the existing map and stored; if a server with the same
     * name (case-insensitive) exists, it is replaced.
     *
     * @param serverName Server key (e.g. "awslocal").
     * @param config     Server config: a JSON object with exactly one of
     *                   "url" (HTTP transport) or "command" (STDIO transport).
     *                   Validated on save.
     * @throws ValidationException If serverName is empty or config is not a valid structure.
     */
    public void addMCPServer(String serverName, Map<String, Object> config) {
        // A blank name is an error here, unlike removal.
        if (serverName == null || serverName.trim().isEmpty())
            throw new ValidationException("MCP server name cannot be null or empty.");
        if (config == null)
            config = new HashMap<>();
        String trimmedName = serverName.trim();
        Map<String, Object> root = parseMCPServersRoot(getMCPServers());
        String existingKey = resolveMcpServerKey(root, trimmedName);
        // TreeMap.put with a key that matches ignoring case keeps the old spelling. Removing first
        // makes the new spelling stick, so adding "AWSLOCAL" over "awsLocal" stores the key as
        // "AWSLOCAL".
        if (existingKey != null && !existingKey.equals(trimmedName))
            root.remove(existingKey);
        root.put(trimmedName, config);
        setMCPServersFromRoot(root);
    }

    /**
     * Validates the MCP servers root: must be a map (server name -> config). Each config must be a JSON
     * object with exactly one of "url" (HTTP) or "command" (STDIO). Uses ValidatorFiller with
     * McpServerConfigConsumerValidator; validated on save.
     *
     * @throws ValidationException If root is null, or any server entry has invalid structure.
     */
    private void validateMCPServersRoot(Map<String, Object> root) {
        // Validation stops at the first bad entry. No partial result is stored, because callers
        // store only after this returns.
        if (root == null)
            throw new ValidationException("MCP servers must be a JSON object (server name -> config).");
        for (Map.Entry<String, Object> e : root.entrySet()) {
            String serverName = e.getKey();
            Object configObj = e.getValue();
            if (serverName == null || serverName.trim().isEmpty())
                throw new ValidationException("MCP server name cannot be empty.");
            if (!(configObj instanceof Map))
                throw new ValidationException("Server '" + serverName
                    + "' config must be a JSON object with 'url' (HTTP) or 'command' (STDIO).");
            @SuppressWarnings("unchecked")
            Map<String, Object> configMap = (Map<String, Object>) configObj;
            try {
                // The consumer-map validators run on the config before the transport check. Their
                // failures are rewrapped below with the server name.
                ValidatorFiller.INSTANCE.fillObject(null, configMap, McpServerConfigConsumerValidator.INSTANCE.getConsumerMap());
                Object urlVal = configMap.get("url");
                Object cmdVal = configMap.get("command");
                // Blank values count as absent, so {"url":"  ","command":"npx"} is treated as
                // STDIO only and passes.
                boolean hasUrl = urlVal != null && !String.valueOf(urlVal).trim().isEmpty();
                boolean hasCommand = cmdVal != null && !String.valueOf(cmdVal).trim().isEmpty();
                if (!hasUrl && !hasCommand)
                    throw new ValidationException("Server '" + serverName
                        + "' must have 'url' (HTTP transport) or 'command' (STDIO transport). Example HTTP: {\"url\":\"http://localhost:8080\"}. Example STDIO: {\"command\":\"npx\",\"args\":[\"-\",\"mcp-server\"]}.");
                if (hasUrl && hasCommand)
                    throw new ValidationException("Server '" + serverName + "' must use either HTTP (url) or STDIO (command), not both.");
            } catch (ValidationException ve) {
                // Rethrown unchanged so the catch-all below does not wrap it a second time with
                // the server-name prefix.
                throw ve;
            } catch (FieldValidationFailedException fve) {
                throw new ValidationException("Server '" + serverName + "': " + (fve.getMessage() != null ? fve.getMessage() : "invalid config."));
            } catch (Exception ex) {
                // Any other failure from the validators is also reported as a ValidationException
                // that names the server.
                throw new ValidationException("Server '" + serverName + "': " + (ex.getMessage() != null ? ex.getMessage() : "invalid config."));
            }
        }
    }

    /**
     * Validates the given MCP servers root, serializes it into the settings and stores them.
     *
     * @param root Map of server name -> server config (e.g. {"geodata": {"url": "..."}}).
     */
    private void setMCPServersFromRoot(Map<String, Object> root) {
        // Validation runs before serialization and storage, so an invalid root leaves both the
        // settings and the file unchanged.
        validateMCPServersRoot(root);
        String newJson = serializeMCPServersRoot(root);
        settings.put(MCP_SERVERS_KEY, newJson);
        store();
    }

    @Override
    public Map getResourceBundle() {
        // rb comes from ServiceBase and is built once on first request. It maps the chatmodels and
        // mcpservers entries to the MapFormatter class name with empty default values.
        if (rb == null) {
            rb = new HashMap();
            rb.put( CHAT_MODELS_KEY+".formats" , "coldfusion.server.MapFormatter");
            rb.put( CHAT_MODELS_KEY+".value" , "");
            rb.put( MCP_SERVERS_KEY+".formats" , "coldfusion.server.MapFormatter");
            rb.put( MCP_SERVERS_KEY+".value" , "");
        }
        return rb;
    }

    @Override
    public void load() throws ServiceException {

        try {
            // A missing or empty file yields null here, and a new settings map named "aisettings"
            // is created instead.
            settings = (ConfigMap) deserialize(configFile);
            if (settings == null) {
                settings = new ConfigMap(this, "aisettings");
            }

            // A stored value that is not a ConfigMap throws ClassCastException. The outer catch
            // turns that into a ServiceException.
            embeddingModelConfigurations = (ConfigMap) settings.get(EMBEDDING_MODELS_KEY);
            if (embeddingModelConfigurations == null) {
                embeddingModelConfigurations = new ConfigMap(this, EMBEDDING_MODELS_KEY);
                settings.put(EMBEDDING_MODELS_KEY, embeddingModelConfigurations);
            }

            //initialize chatmodels Struct
            Object chatModelsObj = settings.get(CHAT_MODELS_KEY);
            // A chatmodels value of any other type is replaced by an empty Struct, so that data is
            // lost on the next store().
            if (chatModelsObj instanceof Struct) {
                chatModelsStruct = (Struct) chatModelsObj;
            } else {
                chatModelsStruct = new Struct();
                settings.put(CHAT_MODELS_KEY, chatModelsStruct);
            }

        } catch (Exception e) {
            // Every failure, checked or not, reaches callers as a ServiceException.
            throw new ServiceException(e);
        }

    }

    @Override
    public void store() {
        // Always writes the full settings map, including all three sections.
        serialize(settings, configFile);
    }

    private void validateAlias(String alias) {
        // The blank check runs first so that null never reaches matches(). The regex accepts
        // "model_1" and rejects "1model", "my-model" and any value with spaces.
        if (Objects.isNull(alias) || alias.trim().isEmpty()) {
            throw new ValidationException("Alias cannot be null or empty.");
        }
        if (!alias.matches("^[a-zA-Z][a-zA-Z_0-9]*$")) {
            throw new ValidationException("Alias must start with a letter and contain only letters, numbers, and underscores.");
        }
    }

    /**
     * Public and mutating: the given map is validated and possibly filled in place by the
     * provider's consumer. An empty map is rejected before the provider is read.
     */
    public void transformToEmbeddingModelConfig(Map struct) {
        if (struct.isEmpty())
            throw new ValidationException("Embedding model configuration cannot be empty");

        String provider;
        try {
            // Provider names are upper-cased, so "openai" and "OpenAI" both choose the OPENAI
            // branch. A value the typecast rejects with IllegalArgumentException is reported as an
            // invalid provider name.
            provider = FieldTypecastUtil.INSTANCE.getStringProperty(struct.get(PROVIDER));
            if (provider == null)
                throw new ValidationException("Provider is required");
            provider = provider.toUpperCase();
        } catch (IllegalArgumentException ex) {
            throw new ValidationException("Invalid provider name");
        }

        try {
            switch (provider) {
                case "OPENAI":
                // Azure OpenAI shares the OpenAI consumer, so both providers are held to the same
                // field rules.
                case "AZURE_OPENAI":
                    ValidatorFiller.INSTANCE.fillObject(null, struct, OpenAIConsumer.getInstance());
                    break;
                case "OLLAMA":
                    ValidatorFiller.INSTANCE.fillObject(null, struct, OllamaConsumer.getInstance());
                    break;
                case "MISTRAL":
                    ValidatorFiller.INSTANCE.fillObject(null, struct, MistralConsumer.getInstance());
                    break;
                case "GEMINI":
                    ValidatorFiller.INSTANCE.fillObject(null, struct, GeminiConsumer.getInstance());
                    break;
                case "ALL_MINILM":
                    ValidatorFiller.INSTANCE.fillObject(null,struct, AllMiniLMConsumer.getInstance());
                    break;
                default:
                    throw new ValidationException(provider+" : is not configured with AIConfigService");
            }
        } catch (IllegalArgumentException ex) {
            // IllegalArgumentException thrown by a provider validator is reported with the list of
            // allowed providers, keeping the original as the cause.
            throw new ValidationException("Invalid Embedding Model Provider. Allowed values : OPENAI, AZURE_OPENAI, OLLAMA, MISTRAL, GEMINI, ALL_MINILM.", ex);
        }
    }

    private void encryptFields(Map struct){
        // Without a seed, secrets are stored as plaintext and the method returns without changes.
        String seedLocalValue = PasswordUtils.getInstance().getSeedValue();
        if (seedLocalValue == null || seedLocalValue.isEmpty())
            return;

        // Keys are copied first, so the loop reads a fixed snapshot while values are replaced in
        // the same map.
        List<Object> keys = new ArrayList<>(struct.keySet());
        for (Object k : keys) {
            String keyStr = String.valueOf(k);
            // Matching ignores case, so "ApiKey" is encrypted too. Non-string and empty values are
            // left as they are.
            if(fieldsToBeEncrypted.stream().anyMatch(f -> f.equalsIgnoreCase(keyStr))){
                Object v = struct.get(k);
                if (v instanceof String) {
                    String sv = (String) v;
                    if (!sv.isEmpty()) {
                        String encrypt = PasswordUtils.encryptPassword(sv, seedLocalValue);
                        struct.put(k, encrypt);
                    }
                }
            }
        }
    }

    /**
     * The seed is a parameter so callers can read it once for many maps, as getAllChatModelConfigs
     * does. With no seed, values are returned unchanged, just as encryptFields leaves them in
     * plaintext.
     */
    private void decryptFields(Map struct, String seedLocalValue){
        if (seedLocalValue == null || seedLocalValue.isEmpty())
            return;
        List<Object> keys = new ArrayList<>(struct.keySet());
        for (Object k : keys) {
            String keyStr = String.valueOf(k);
            if(fieldsToBeEncrypted.stream().anyMatch(f -> f.equalsIgnoreCase(keyStr))){
                Object v = struct.get(k);
                if (v instanceof String) {
                    String sv = (String) v;
                    if (!sv.isEmpty()) {
                        String decrypt = PasswordUtils.decryptPassword(sv, seedLocalValue);
                        struct.put(k, decrypt);
                    }
                }
            }
        }
    }

}
