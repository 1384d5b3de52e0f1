/*
 * Manages the cloud service configurations held in an XML file under the instance's lib directory,
 * with each configuration keyed by its alias and read and written through CloudConfigService. Two
 * views are kept: cloudConfigMap holds each alias's nested settings, and flatMap is built from it
 * by Util.createFlatMap. populateMap rebuilds both from the service at construction and after
 * every successful write, delete or add. updateMap edits one alias along a slash-separated path,
 * addService adds or replaces a whole configuration, and validate checks Azure Blob retry-policy
 * fields and Pub/Sub ack-extension durations before they are applied. Failures are shown through
 * MessageHandler and logged, and the method returns false or null.
 */
package com.adobe.cfsetup.settings;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.config.CloudConfigService;
import coldfusion.cloud.exception.ValidationException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudConfigSettings extends MultiConfigurationBase implements MultilevelSetting {

    private static final Logger logger = LoggerFactory.getLogger(CloudConfigSettings.class);
    private static final String NAME = "alias";

    /**
     * Nested settings per alias, compared case-insensitively, so "MyQueue" and "myqueue" name the
     * same entry. populateMap replaces this map instead of clearing it.
     */
    private Map<String, Map<String, Object>> cloudConfigMap;
    private final File cloudConfigXmlFile;
    private CloudConfigService cloudConfigService;

    /**
     * Built from cloudConfigMap by populateMap. getMap hands out this instance, so callers see the
     * current view only until the next populateMap assigns a new one. getExisting reads
     * slash-separated keys from each alias's entry here.
     */
    Map<String, Object> flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public CloudConfigSettings(String instancePath) {
        super(instancePath);
        this.cloudConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.cloudConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator
                + getCategory().getFileName());
        // The service must exist before populateMap runs, because populateMap loads every
        // configuration from it.
        this.cloudConfigService = new CloudConfigService(cloudConfigXmlFile);
        //getAllConfigData() from the cloud service API returns a map with alias as key
        populateMap();
    }

    @Override
    public Map<String, Object> getMap() {
        // Returns the live field, so callers share state with this object rather than getting a
        // snapshot.
        return this.flatMap;
    }

    @Override
    public Map<String, Object> getInternalMap() {
        return Util.getInternalMap(this.flatMap, getCategory());
    }

    @Override
    public File getXMLFileObject() {
        return this.cloudConfigXmlFile;
    }

    @Override
    public Category getCategory() {
        return Category.CLOUDCONFIGURATION;
    }

    @Override
    public void populateMap() {
        // A fresh map means aliases deleted in the XML disappear here too, instead of lingering
        // from an earlier load.
        this.cloudConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        cloudConfigService.getAllConfigData()
            .forEach((key, value) -> cloudConfigMap.put(String.valueOf(key), (Map<String, Object>) value));
        this.flatMap = Util.createFlatMap(getCategory(), this.cloudConfigMap);
    }

    /**
     * Checks run in order: a blank alias, then an unknown alias, then a missing value. Each one
     * shows an error and returns null, so null alone does not say which check failed.
     */
    @Override
    public String getSetting(String name, String service) {   
      if (StringUtils.isBlank(service)) {
        // service name cannot be blank or null, it is internal handling
        MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name()));
        return null;
      }

      if (!this.cloudConfigMap.containsKey(service)) {
        // service should be existing,
        MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
        return null;
      }

      //Get the value of the setting for the service
      Object value =  Util.getSettingValue(name, service, this.cloudConfigMap);
      if (Objects.nonNull(value)) {
          // Non-string values such as integers or durations come back as their String.valueOf
          // text.
          return String.valueOf(value);
      }
      MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
              ProposedSetting.getInstance().getUserDefinedValue(this.getCategory(), name)));
      return null;
    }


    @Override
    public boolean setSetting(String name, Object value, String service) {
        // Delegates directly, so callers get the same false returns and thrown exception that
        // updateMap produces.
        return updateMap(name, value, service);
    }

    @SuppressWarnings("unchecked")
    public boolean updateMap(String name, Object newValue, String service) {
        if (StringUtils.isBlank(service)) {
            MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
            return false;
        }

        if (!this.cloudConfigMap.containsKey(service)) {
            MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
            // An unknown alias both shows the error and throws a CFSetupException, unlike the
            // other checks here, which return false.
            throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
        }

        // The service type and alias are identity fields, and this method refuses to change them.
        if (name.equalsIgnoreCase("serviceName") || name.equalsIgnoreCase(NAME)) {
            // service name and alias cannot be updated
            MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting",
                ProposedSetting.getInstance().getUserDefinedValue(this.getCategory(), name),
                getCategory().name().toLowerCase()));
            return false;
        }

        try {
            Map<String, Object> cloudConfig = this.cloudConfigMap.get(service);
           if("alias".equalsIgnoreCase(name)){
             this.cloudConfigMap.remove(service);
             this.cloudConfigMap.put(String.valueOf(newValue), cloudConfig);
          }
            //refer1/refer2/refer3 split will give [refer1, refer2, refer3]
            String[] order = name.split("/");

            //shallow copy, we don't have to copy full map, full map will remain as is and only required value will be replaced with new values
            Map<String, Object> clonedCloudConfig = new HashMap<>(cloudConfig);

            //Traverse through the maps, create copy of available sub-map or create new map wherever required
            Map<String, Object> settingMap = clonedCloudConfig;
            for (int i = 0; i < order.length - 1; i++) {
                Object settingValue;
                if (settingMap.containsKey(order[i])) {
                    settingValue = settingMap.get(order[i]);
                    // Copying each nested map keeps the write from changing the cached
                    // configuration before the service accepts it.
                    if (settingValue instanceof Map) {
                        settingValue = new HashMap((Map) settingValue);
                    }
                } else {
                    settingValue = new HashMap<>();
                }
                settingMap.put(order[i], settingValue);
                // If an intermediate segment holds a non-map value, this cast throws a
                // ClassCastException. The catch below reports it and returns false.
                settingMap = (Map<String, Object>) settingValue;
            }
            // reached a level where last index is available
            // last index = refer3 = maxAckExtensionPeriod
            String settingKey = order[order.length - 1];
            settingMap.put(settingKey, newValue);

            //RetryPolicy specific operation, Remove the obsolete parameters.
            if (clonedCloudConfig.containsKey("options")) {
                Map options = (Map) clonedCloudConfig.get("options");
                if (options.containsKey("retryPolicyFactory")) {
                    Map retryPolicyDFactory = (Map) options.get("retryPolicyFactory");
                    switch (Util
                        .getString(retryPolicyDFactory.getOrDefault("retryPolicyType", "NONE"))) {
                        default:
                            retryPolicyDFactory.remove("maximumAttempts");
                            retryPolicyDFactory.remove("deltaBackoffIntervalInMs");
                            retryPolicyDFactory.remove("resolvedMinBackoff");
                            retryPolicyDFactory.remove("resolvedMaxBackoff");
                            break;
                        case "LINEAR":
                            retryPolicyDFactory.remove("resolvedMinBackoff");
                            retryPolicyDFactory.remove("resolvedMaxBackoff");
                            break;
                        case "EXPONENTIAL":
                            break;
                    }
                }

            }

            // using clonedCloudConfig will never reflect in existing map, required for error rectification
            this.cloudConfigService.modifyConfigData(service, clonedCloudConfig);

            // if above is successful then flatmap needs to be updated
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
            // An argument that is not a map, or an alias value that is not a String, causes a
            // ClassCastException. The catch below turns it into a false return.
            Map<String, Object> map = (Map<String, Object>) val;
            map = Util.expandNestedFields(map);
            String alias = (String) map.get(NAME);
            // An alias that already exists is replaced through modifyConfigData, so addService
            // also works as an overwrite.
            if (this.cloudConfigMap.containsKey(alias)) {
                this.cloudConfigService.modifyConfigData(alias, map);
            } else {
                this.cloudConfigService.addConfigData(map);
            }
            populateMap();
            return true;
        } catch (Exception e) {
            MessageHandler.getInstance().showError(e);
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Validates the retry policy settings of Azure Blob services and the
     * ack extension periods of Pub/Sub services.
     */
    @Override
    public boolean validate(Map<String, Object> keyValue, String service) {
        // Validation needs either an existing alias or a new alias supplied in keyValue. Without
        // either, nothing can be checked and false is returned without a message.
        if (StringUtils.isBlank(service) && Objects.isNull(keyValue.get(NAME))) {
            return false;
        }

        /*
         * RetryPolicy has
         * LINEAR: only DeltaBackoffIntervalInMs and MaxAttempts can be configured.
         * Exponential: DeltaBackoffIntervalInMs, MaxAttempts, minBackoff as well as MaxBackoff can be configured.
         * None: No additional parameters can be configured.
         */
        Map<String, Object> existingService = StringUtils.isBlank(service) ? null : this.cloudConfigMap.get(service);
        // The service type comes from keyValue when it is supplied or when there is no stored
        // configuration. Otherwise it comes from the stored configuration for the alias.
        Object blobServiceName = Objects.nonNull(keyValue.get("serviceName")) || existingService == null
            ? keyValue.get("serviceName") : existingService.get("serviceName");
        if (CloudServiceName.AZURE_BLOB.name().equalsIgnoreCase(Util.getString(blobServiceName))) {
            String alias = StringUtils.isBlank(service) ? Util.getString(keyValue.get(NAME)) : service;

            final String retryPolicyType = "options/retryPolicyFactory/retryPolicyType";
            final String deltaBackoffIntervalInMsKey = "options/retryPolicyFactory/deltaBackoffIntervalInMs";
            final String maximumAttemptsKey = "options/retryPolicyFactory/maximumAttempts";
            final String resolvedMaxBackoffKey = "options/retryPolicyFactory/resolvedMaxBackoff";
            final String resolvedMinBackoffKey = "options/retryPolicyFactory/resolvedMinBackoff";

            // Incoming values override stored ones. Example: with EXPONENTIAL stored and only
            // resolvedMinBackoff=2000 supplied, the type stays EXPONENTIAL and the stored max
            // backoff is used if one exists.
            String retryPolicyTypeValue = Util.getString(keyValue.getOrDefault(retryPolicyType, getExisting(alias, retryPolicyType)));
            retryPolicyTypeValue = Optional.ofNullable(retryPolicyTypeValue).orElse("NONE");

            Integer deltaBackoffIntervalInMs, maximumAttempts, resolvedMinBackoff, resolvedMaxBackoff;
            // EXPONENTIAL merges all four fields with stored values. LINEAR merges only delta and
            // attempts, so stored backoffs left over from an earlier type are not counted. NONE
            // reads only what the caller supplied.
            switch (retryPolicyTypeValue) {
                case "EXPONENTIAL":
                    deltaBackoffIntervalInMs = Util.getInt(keyValue.getOrDefault(deltaBackoffIntervalInMsKey, getExisting(alias, deltaBackoffIntervalInMsKey)));
                    maximumAttempts = Util.getInt(keyValue.getOrDefault(maximumAttemptsKey, getExisting(alias, maximumAttemptsKey)));
                    resolvedMaxBackoff = Util.getInt(keyValue.getOrDefault(resolvedMaxBackoffKey, getExisting(alias, resolvedMaxBackoffKey)));
                    resolvedMinBackoff = Util.getInt(keyValue.getOrDefault(resolvedMinBackoffKey, getExisting(alias, resolvedMinBackoffKey)));
                    break;
                case "LINEAR":
                    deltaBackoffIntervalInMs = Util.getInt(keyValue.getOrDefault(deltaBackoffIntervalInMsKey, getExisting(alias, deltaBackoffIntervalInMsKey)));
                    maximumAttempts = Util.getInt(keyValue.getOrDefault(maximumAttemptsKey, getExisting(alias, maximumAttemptsKey)));
                    resolvedMaxBackoff = Util.getInt(keyValue.get(resolvedMaxBackoffKey));
                    resolvedMinBackoff = Util.getInt(keyValue.get(resolvedMinBackoffKey));
                    break;
                case "NONE":
                default:
                    deltaBackoffIntervalInMs = Util.getInt(keyValue.get(deltaBackoffIntervalInMsKey));
                    maximumAttempts = Util.getInt(keyValue.get(maximumAttemptsKey));
                    resolvedMaxBackoff = Util.getInt(keyValue.get(resolvedMaxBackoffKey));
                    resolvedMinBackoff = Util.getInt(keyValue.get(resolvedMinBackoffKey));
            }

            try {
                switch (retryPolicyTypeValue) {
                    case "EXPONENTIAL":
                        // isNonZero treats null, zero and negative values all as absent. The two
                        // backoffs must both be present or both be absent.
                        if (isNonZero(resolvedMaxBackoff) && !isNonZero(resolvedMinBackoff)) {
                            //Throw Exception for resolvedMinBackoff as resolvedMaxBackoff is present.
                            throw new ValidationException(Messages.getString("invalidRetryBackoff"));
                        }
                        if (!isNonZero(resolvedMaxBackoff) && isNonZero(resolvedMinBackoff)) {
                            //Throw Exception for resolvedMaxBackoff as resolvedMinBackoff is present.
                            throw new ValidationException(Messages.getString("invalidRetryBackoff"));
                        }
                        if (isNonZero(resolvedMaxBackoff) && isNonZero(resolvedMinBackoff)) {
                            // Example: min 3000 and max 2000 fails with invalidRetryBackoff, while
                            // an equal min and max passes.
                            if(resolvedMaxBackoff < resolvedMinBackoff) {
                                throw new ValidationException(Messages.getString("invalidRetryBackoff"));
                            }
                        }
                    // There is no break above, so EXPONENTIAL falls through and must also pass the
                    // LINEAR pairing rule for delta and attempts.
                    case "LINEAR":
                        // Example: deltaBackoffIntervalInMs=500 with maximumAttempts=0 fails,
                        // because zero counts as absent.
                        if (isNonZero(deltaBackoffIntervalInMs) && !isNonZero(maximumAttempts)) {
                            //Throw Exception for maximumAttempts as deltaBackoffIntervalInMs is present.
                            throw new ValidationException(Messages.getString("invalidDeltaBackoff"));
                        }
                        if (!isNonZero(deltaBackoffIntervalInMs) && isNonZero(maximumAttempts)) {
                            //Throw Exception for deltaBackoffIntervalInMs as maximumAttempts is present.
                            throw new ValidationException(Messages.getString("invalidDeltaBackoff"));
                        }
                        break;
                    default:
                        // Only values supplied in keyValue reach this point. Any retry field sent
                        // for a NONE or unrecognised type is rejected, even a zero, because this
                        // check uses nonNull rather than isNonZero.
                        if (Objects.nonNull(deltaBackoffIntervalInMs) || Objects.nonNull(maximumAttempts)
                                || Objects.nonNull(resolvedMaxBackoff) || Objects.nonNull(resolvedMinBackoff)) {
                            //throw Exception deltaBackoffIntervalInMs,maximumAttempts,resolvedMinBackoff,resolvedMaxBackoff none of them are required.
                            throw new ValidationException(
                                        "deltaBackoffIntervalInMs".concat(",").concat("maximumAttempts").concat(",")
                                                .concat("resolvedMinBackoff").concat(",")
                                                .concat("resolvedMaxBackoff").concat(" none of them are required."));
                        }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                MessageHandler.getInstance().showError(e.getMessage());
                return false;
            }
        }

        Duration minDurationPerAckExtensionPeriod, maxDurationPerAckExtensionPeriod, maxAckExtensionPeriod;
        try {
            String serviceName = null;
            // For an existing alias, the type is taken from the stored configuration, which
            // differs from the Azure Blob check above, where an incoming serviceName wins.
            if (!StringUtils.isBlank(service)) {
                Map<String, Object> serviceMap = this.cloudConfigMap.get(service);
                serviceName = serviceMap != null
                    ? Util.getString(serviceMap.get("serviceName"))
                    : null;
            }

            // A new configuration has no stored entry, so its type is read from keyValue, but only
            // when an alias is supplied.
            if (serviceName == null && !Objects.isNull(keyValue.get(NAME))) {
                serviceName = Util.getString(keyValue.get("serviceName"));
            }

            if (CloudServiceName.PUBSUB.name().equalsIgnoreCase(serviceName)) {
                String alias = StringUtils.isBlank(service) ? Util.getString(keyValue.get(NAME)) : service;
                String minDurationPerAckExtensionPeriodKey = "subscriberSettings/minDurationPerAckExtensionPeriod";
                String maxDurationPerAckExtensionPeriodKey = "subscriberSettings/maxDurationPerAckExtensionPeriod";
                String maxAckExtensionPeriodKey = "subscriberSettings/maxAckExtensionPeriod";
                String minDurationPerAckExtensionPeriodValue = Util.getString(keyValue
                    .getOrDefault(minDurationPerAckExtensionPeriodKey, getExisting(alias, minDurationPerAckExtensionPeriodKey)));
                String maxDurationPerAckExtensionPeriodValue = Util.getString(keyValue
                    .getOrDefault(maxDurationPerAckExtensionPeriodKey, getExisting(alias, maxDurationPerAckExtensionPeriodKey)));
                String maxAckExtensionPeriodValue =
                    Util.getString(keyValue.getOrDefault(maxAckExtensionPeriodKey, getExisting(alias, maxAckExtensionPeriodKey)));

                // Each duration text is parsed by Util.getDurationProperty. A parsing failure is
                // caught below, shown to the user, and returns false.
                minDurationPerAckExtensionPeriod = minDurationPerAckExtensionPeriodValue != null ?
                    Util.getDurationProperty(minDurationPerAckExtensionPeriodValue) : null;
                maxDurationPerAckExtensionPeriod = maxDurationPerAckExtensionPeriodValue != null ?
                    Util.getDurationProperty(maxDurationPerAckExtensionPeriodValue) : null;
                maxAckExtensionPeriod = maxAckExtensionPeriodValue != null ?
                    Util.getDurationProperty(maxAckExtensionPeriodValue) : null;
                // Durations are compared in whole seconds, because getSeconds drops the fraction.
                // The check skips any pair where one side is missing.
                if(minDurationPerAckExtensionPeriod != null && maxDurationPerAckExtensionPeriod != null &&
                        minDurationPerAckExtensionPeriod.getSeconds() > maxDurationPerAckExtensionPeriod.getSeconds()){
                    throw new ValidationException(Messages.getString("minMaxDurationPerAckExtensionPeriodError1"));
                }
                // maxAckExtensionPeriod may not exceed maxDurationPerAckExtensionPeriod. Example:
                // 600s against 300s fails, while 300s against 300s passes.
                if(maxAckExtensionPeriod != null && maxDurationPerAckExtensionPeriod != null &&
                        maxAckExtensionPeriod.getSeconds() > maxDurationPerAckExtensionPeriod.getSeconds()){
                    throw new ValidationException(Messages.getString("minMaxDurationPerAckExtensionPeriodError2"));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            MessageHandler.getInstance().showError(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Looks up a stored value by slash-separated key for the given alias. It returns null when the
     * alias is unknown or its entry is not a map, so callers fall back to NONE or treat the field
     * as absent.
     */
    private Object getExisting(String service, String key) {
        if (!this.flatMap.containsKey(service)) {
            return null;
        }
        Object serviceMap = this.flatMap.get(service);
        return serviceMap instanceof Map ? ((Map) serviceMap).get(key) : null;
    }

    /**
     * Used by the retry checks, where a zero or negative value counts the same as a missing one.
     */
    private static boolean isNonZero(Integer value) {
        return Objects.nonNull(value) && value > 0;
    }

    @Override
    public boolean deleteService(String service) {
        if (StringUtils.isBlank(service)) {
            // A blank alias is reported with the same message as an unknown one.
            MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
            return false;
        }

        if (!this.cloudConfigMap.containsKey(service)) {
            MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
            return false;
        }
        // The entry is removed from the local map before the service call. When the call succeeds,
        // populateMap rebuilds both views from the service.
        this.cloudConfigMap.remove(service);
        try {
            this.cloudConfigService.deleteConfigData(service);
            populateMap();
            return true;
        } catch (Exception e) {
            MessageHandler.getInstance().showError(e.getMessage());
            logger.error(e.getMessage(), e);
            return false;
        }
    }
}
