/*
 * Keeps named cloud service configurations in a ConfigMap keyed by alias, read from a file when
 * the service is built and rewritten in full after each add, delete or modify. Incoming maps are
 * copied into a Struct, passed through transformToCloudConfig according to their serviceName, then
 * stored under their "alias" value. Reads return either the live map or a fresh Struct copy of one
 * entry. The add, read, delete, modify and store methods rely on configSetting, which only load
 * assigns, so the constructor calls load before anything else.
 */
package coldfusion.cloud.config;

import coldfusion.ServiceBase;
import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.consumer.BlobCloudConfigConsumer;
import coldfusion.cloud.consumer.S3ServiceConfigConsumer;
import coldfusion.cloud.consumer.metadata.DynamoDBServiceConfigMetadata;
import coldfusion.cloud.consumer.metadata.FirestoreConfigConsumer;
import coldfusion.cloud.consumer.metadata.PubSubConfigConsumer;
import coldfusion.cloud.consumer.metadata.SBConfigMetadata;
import coldfusion.cloud.consumer.metadata.SNSServiceConfigMetadata;
import coldfusion.cloud.consumer.metadata.SQSServiceConfigMetadata;
import coldfusion.cloud.consumer.metadata.StorageConfigConsumer;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.util.RB;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CloudConfigService extends ServiceBase {
    ValidatorFiller filler = ValidatorFiller.INSTANCE;
    private File cloudConfigFile;
    private ConfigMap configSetting;
    /**
     * Key whose value in each config struct becomes that entry's key in configSetting.
     */
    private static final String ALIAS = "alias";

    /**
     * A failed load is rethrown as CFSetupException, which must be unchecked because the
     * constructor declares no checked exception; no object is returned.
     */
    public CloudConfigService(File cloudConfigFile) {
        this.cloudConfigFile = cloudConfigFile;
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading CloudConfigService, ", e);
        }
    }

    /**
     * The copy is transformed before the duplicate check, so a rejected struct never reaches
     * configSetting or the file. For example, adding serviceName "s3" under an existing alias runs
     * the S3 filling and then throws ValidationException, storing nothing.
     */
    public boolean addConfigData(Map map) {
        Struct struct = new Struct();
        struct.putAll(map);
        if (!struct.containsKey("serviceName")) {
            throw new RuntimeException("serviceName field not present");
        }
        transformToCloudConfig(struct);
        if (configSetting.containsKey(struct.get(ALIAS))) {
            throw new ValidationException(struct.get(ALIAS) + " alias already exists.");
        }
        configSetting.put(struct.get(ALIAS), struct);
        store();
        return true;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it skip validation and
     * reach the file only at the next store.
     */
    public ConfigMap getAllConfigData() {
        return configSetting;
    }

    /**
     * An unknown alias throws ValidationException before anything is removed or written.
     */
    public void deleteConfigData(String alias) {
        if (!configSetting.containsKey(alias)) {
            throw new ValidationException(alias + " : not found in cloudConfig.");
        }
        configSetting.remove(alias);
        store();
    }

    /**
     * Copies the stored entries into a new Struct; an absent alias throws the inner
     * ConfigDoesNotExistException instead of returning null.
     */
    public Struct getConfigData(String alias) {
        Map map = (Map) configSetting.get(alias);
        if (map == null) {
            throw new ConfigDoesNotExistException(alias);
        }
        Struct struct = new Struct();
        struct.putAll(map);
        return struct;
    }

    public void modifyConfigData(String oldAlias, Map map) {
        Struct struct = new Struct();
        struct.putAll(map);
        if (Objects.isNull(oldAlias)) {
            throw new ValidationException("oldAlias is null.");
        }
        if (Objects.isNull(struct)) {
            throw new ValidationException("config struct is null");
        }
        if (!configSetting.containsKey(oldAlias)) {
            throw new ValidationException("oldAlias : " + oldAlias + " is not present.");
        }
        // If the new struct holds a different "alias" value (ignoring case, as the map does), the entry
        // moves from oldAlias to that alias.
        transformToCloudConfig(struct);
        // With oldAlias "a1", alias "A1" overwrites the entry under "a1"; alias "b2" throws before
        // "a1" is removed if "b2" already exists; a struct still without an alias after filling
        // stays under "a1".
        Object newAlias = struct.get(ALIAS);
        if (newAlias != null && !oldAlias.equalsIgnoreCase(String.valueOf(newAlias))) {
            if (configSetting.containsKey(newAlias)) {
                throw new ValidationException(newAlias + " alias already exists.");
            }
            configSetting.remove(oldAlias);
            configSetting.put(newAlias, struct);
        } else {
            configSetting.put(oldAlias, struct);
        }
        store();
    }

    /**
     * A file that deserializes to null yields an empty ConfigMap named "cloudConfig"; any
     * exception, including a cast failure if the file holds another type, is wrapped in
     * ServiceException.
     */
    @Override
    public void load() throws ServiceException {
        try {
            configSetting = (ConfigMap) deserialize(cloudConfigFile);
            if (configSetting == null) {
                configSetting = new ConfigMap(this, "cloudConfig");
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("cloudConfig.formats", "coldfusion.server.MapFormatter");
            rb.put("cloudConfig.value", "");
        }
        return rb;
    }

    @Override
    public void store() {
        // Writes the whole map, so each change persists every alias, not just the changed one.
        serialize(configSetting, cloudConfigFile);
    }

    /**
     * An empty map is rejected first, then serviceName is upper-cased before valueOf, so "sqs"
     * selects SQS and SQSServiceConfigMetadata's consumer map while "foo" throws the
     * invalidServiceName message. Each case hands the struct to ValidatorFiller with that
     * service's consumer, and enum values without a case fall to the default and throw.
     */
    public void transformToCloudConfig(Map struct) {
        if (struct.isEmpty()) {
            throw new ValidationException(RB.getString(CloudConfigService.class, "emptyCloudConfigStruct"));
        }
        CloudServiceName serviceName;
        try {
            serviceName = CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(struct.get("serviceName")).toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ValidationException(RB.getString(CloudConfigService.class, "invalidServiceName"));
        }
        try {
            switch (serviceName) {
                case S3:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, new S3ServiceConfigConsumer());
                    break;
                case SNS:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, SNSServiceConfigMetadata.getInstance().getConsumerMap());
                    break;
                case SQS:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, SQSServiceConfigMetadata.getInstance().getConsumerMap());
                    break;
                case DYNAMODB:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, DynamoDBServiceConfigMetadata.getInstance().getConsumerMap());
                    break;
                case SERVICE_BUS:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, SBConfigMetadata.getInstance().getConsumerMap());
                    break;
                case AZURE_BLOB:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, BlobCloudConfigConsumer.getInstance());
                    break;
                case FIRESTORE:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, FirestoreConfigConsumer.getInstance());
                    break;
                case PUBSUB:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, PubSubConfigConsumer.getInstance());
                    break;
                case STORAGE:
                    ValidatorFiller.INSTANCE.fillObject(null, struct, StorageConfigConsumer.getInstance());
                    break;
                default:
                    throw new ValidationException(serviceName.name() + " : is not configured with CloudCofigService");
            }
        } catch (IllegalArgumentException ex) {
            throw new ValidationException("Invalid Cloud Service Name. Allowed values : S3, SNS, SQS, DYNAMODB, SERVICE_BUS, AZURE_BLOB, FIRESTORE, PUBSUB, STORAGE.", ex);
        }
    }

    /**
     * A non-static inner class, so creating one needs an enclosing CloudConfigService instance; it
     * carries the missing alias in a public field.
     */
    public class ConfigDoesNotExistException extends ApplicationException {
        public String configAlias;

        public ConfigDoesNotExistException(String configAlias) {
            this.configAlias = configAlias;
        }
    }
}
