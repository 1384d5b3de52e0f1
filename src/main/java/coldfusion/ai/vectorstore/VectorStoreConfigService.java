/*
 * Keeps named vector store configurations in memory and persists them to one file. The constructor
 * loads the file into a ConfigMap keyed by alias. Add, modify and delete each change that map and
 * then call store, which writes the whole map back. Each entry is checked and filled for its
 * provider by transformToVectorStoreConfig. Its apiKey and password values are held encrypted with
 * the current seed, so modify decrypts the kept secrets before merging and encrypts them again
 * afterwards.
 */
package coldfusion.ai.vectorstore;

import coldfusion.ServiceBase;
import coldfusion.ai.vectorstore.consumer.ChromaConsumer;
import coldfusion.ai.vectorstore.consumer.MilvusConsumer;
import coldfusion.ai.vectorstore.consumer.PineconeConsumer;
import coldfusion.ai.vectorstore.consumer.QdrantConsumer;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;

public class VectorStoreConfigService extends ServiceBase {

    private final File vectorStoreConfigFile;
    private ConfigMap configSetting;

    private static final String ALIAS = "alias";
    private static final String PROVIDER = "provider";
    /**
     * Names of the entries whose string values are encrypted before storing; these are the same
     * texts as VectorStoreConstants.API_KEY and PASSWORD.
     */
    private static final Set<String> fieldsToBeEncrypted = SetUtils.unmodifiableSet(new HashSet<>(Arrays.asList("apiKey", "password")));

    /**
     * Loading happens here, so a file that load cannot read fails construction with a
     * CFSetupException that wraps the ServiceException.
     */
    public VectorStoreConfigService(File configFile) {
        this.vectorStoreConfigFile = configFile;
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading VectorStoreConfigService, ", e);
        }
    }

    /**
     * Works on a shallow copy of the caller's map with its alias entry removed. An existing entry
     * under the same alias is overwritten without warning, and true is returned whenever no
     * exception is thrown.
     */
    public boolean addConfigData(String alias, Map configStruct) {
        validateAlias(alias);

        Struct config = new Struct();
        config.putAll(configStruct);
        config.remove(ALIAS);
        transformToVectorStoreConfig(config);
        encryptFields(config);
        this.configSetting.put(alias, config);
        store();
        return true;
    }

    /**
     * Returns the held map itself, not a copy; changes made through it reach the file only on the
     * next store.
     */
    public ConfigMap getAllConfigData() {
        return configSetting;
    }

    public void deleteConfigData(String alias) {
        if (!this.configSetting.containsKey(alias)) throw new ValidationException(alias + " : not found in vectorStoreConfig.");
        this.configSetting.remove(alias);
        store();
    }

    public void modifyConfigData(String alias, Map configStruct) {

        // All checks run before anything changes, so a bad alias, a null update or an unknown
        // alias leaves both the map and the file as they were.
        validateAlias(alias);

        if(Objects.isNull(configStruct)) throw new ValidationException("config struct is null");
        if (!this.configSetting.containsKey(alias)) throw new ValidationException("alias : " + alias + " is not present.");

        // 1. Perform soft modify
        Struct softModifyConfig = new Struct();
        softModifyConfig.putAll(configStruct);
        if(softModifyConfig.containsKey(ALIAS)) softModifyConfig.remove(ALIAS);
        // The stored entry is copied into a new Struct, so decrypting and merging never touch the
        // held configuration if a later step throws.
        Map oldConfig = (Map) this.configSetting.get(alias);
        Struct softModifiedConfig = new Struct();
        softModifiedConfig.putAll(oldConfig);
        // A secret that the update replaces is not decrypted: during a seed change it is still
        // stored under the old seed.
        fieldsToBeEncrypted.stream().filter(softModifyConfig::containsKey).forEach(softModifiedConfig::remove);
        // The kept secrets are decrypted so the whole entry is plain text before encryptFields
        // runs again. For example, take an old entry {provider: MILVUS, password: encrypted p,
        // apiKey: encrypted k} and an update {password: q}. The update's q is kept as given, k is
        // turned back into plain text, and both are encrypted afresh below.
        decryptFields(softModifiedConfig, PasswordUtils.getInstance().getSeedValue());
        Util.deepMerge(softModifiedConfig,softModifyConfig);

        // 2. transform resulting obj
        transformToVectorStoreConfig(softModifiedConfig);

        // 3. encrypt config fields
        encryptFields(softModifiedConfig);

        // 4. put modified config into original config obj.
        this.configSetting.put(alias, softModifiedConfig);

        // 5. store changes to file.
        store();
    }

    @Override
    public void load() throws ServiceException {
        try {
            this.configSetting = (ConfigMap) deserialize(this.vectorStoreConfigFile);
            // When deserialize yields null, an empty ConfigMap named vectorstores is started
            // instead, so later calls never meet a null map. Any exception, including a failed
            // cast, becomes a ServiceException.
            if (this.configSetting == null) this.configSetting = new ConfigMap((ServiceBase) this, "vectorstores");
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public void store() {
        serialize(this.configSetting, this.vectorStoreConfigFile);
    }

    private void validateAlias(String alias) {
        if(Objects.isNull(alias) || alias.trim().isEmpty()){
            throw new ValidationException("Alias cannot be null or empty.");
        }

        // The alias needs a leading letter followed only by letters, digits or underscores:
        // my_store1 passes, while 1store and my-store fail.
        if(!alias.matches("^[a-zA-Z][a-zA-Z_0-9]*$")) {
            throw new ValidationException("Alias must start with a letter and contain only letters, numbers, and underscores.");
        }
    }

    public void transformToVectorStoreConfig(Map configMap) {
        if (configMap.isEmpty()) {
            throw new ValidationException("Vector store configuration cannot be empty");
        }

        // Get provider and handle null/invalid cases
        String provider;
        try {
            provider = FieldTypecastUtil.INSTANCE.getStringProperty(configMap.get(PROVIDER));
            if (provider == null) {
                throw new ValidationException("Provider is required");
            }
            // Upper-casing makes the match case-insensitive, so milvus, Milvus and MILVUS all pick
            // the same branch.
            provider = provider.toUpperCase();
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Invalid provider name");
        }

        // Process based on provider type
        try {
            // Each branch hands the same map to ValidatorFiller with a null context and that
            // provider's consumer singleton. The four names are those of VectorStoreProvider.
            switch (provider) {
                case "MILVUS":
                    ValidatorFiller.INSTANCE.fillObject(null, configMap, MilvusConsumer.getInstance());
                    break;
                case "PINECONE":
                    ValidatorFiller.INSTANCE.fillObject(null, configMap, PineconeConsumer.getInstance());
                    break;
                case "QDRANT":
                    ValidatorFiller.INSTANCE.fillObject(null, configMap, QdrantConsumer.getInstance());
                    break;
                case "CHROMA":
                    ValidatorFiller.INSTANCE.fillObject(null, configMap, ChromaConsumer.getInstance());
                    break;
                default:
                    throw new ValidationException(provider + " : is not supported.");
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while filling is reported with the list of
            // allowed providers and is kept as the cause.
            throw new ValidationException("Invalid Vector Store Provider. Allowed values : MILVUS, PINECONE, QDRANT, CHROMA.", e);
        }
    }

    private void encryptFields(Map config) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        if (seed == null || seed.isEmpty()) return;

        fieldsToBeEncrypted.forEach( name -> {
            if (!config.containsKey(name)) return;
            Object val = config.get(name);
            // Only non-empty strings are encrypted; a missing, empty or non-string value stays as
            // it is. Callers must pass plain text, because a value that is already encrypted would
            // be encrypted a second time.
            if(!(val instanceof String) || ((String) val).isEmpty()) return;
            config.put(name, PasswordUtils.encryptPassword((String) val, seed));
        });
    }

    private void decryptFields(Map config, String seed) {
        if (seed == null || seed.isEmpty()) return;

        fieldsToBeEncrypted.forEach(name -> {
            if(!config.containsKey(name)) return;
            Object val = config.get(name);
            if(!(val instanceof String) || ((String) val).isEmpty()) return;
            config.put(name, PasswordUtils.decryptPassword((String) val, seed));
        });
    }
}
