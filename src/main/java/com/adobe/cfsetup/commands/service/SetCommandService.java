/*
 * Writes settings through GenericSetting.setSetting. Keys with an external dependency are
 * redirected first, and values of encrypted fields are encrypted with the seed read from the
 * server's lib directory. updateSettings returns one status per user-defined setting name.
 * updateSetting wraps one key-value pair in a map and reads its single status back.
 */
package com.adobe.cfsetup.commands.service;

import coldfusion.server.ServiceException;

import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SetCommandService {

    public static final SetCommandService INSTANCE = new SetCommandService();

    private SetCommandService() {

    }

    /**
     * Statuses are keyed by the user-defined name from the provided category and the original key.
     * A key without such a name is applied and reported only for SERVER services HTTP, AJP or
     * HTTPS (any case); otherwise it is neither applied nor reported.
     */
    public Map<String, Boolean> updateSettings(String service, Map<String, Object> keyValueMap, GenericSetting providedeGenericSetting, File executionPath) {
        Map<String, String> seedProps = new HashMap<>();

        Map<String, Boolean> statusMap = new HashMap<>();
        keyValueMap.forEach((settingKey, value) -> {
            String key = settingKey;
            GenericSetting genericSetting = providedeGenericSetting;
            
            // Some settings have an external dependency. If one is found, use its setting and key instead.
            Pair<GenericSetting, String> genericSettingKeyPair = Util.getExternalDependency(genericSetting.getCategory(), key, executionPath);
            if (genericSettingKeyPair != null) {
                genericSetting = genericSettingKeyPair.getLeft();
                key = genericSettingKeyPair.getRight();
            }
            Object encryptedValue = value;
            if (SettingValidation.getInstance().getEncryptedFields(genericSetting.getCategory()).contains(key)) {
                String userDefinedSetting = ProposedSetting.getInstance().getUserDefinedValue(genericSetting.getCategory(), key);
                // seedProps is shared by all entries, so the seed file is loaded on the first
                // encrypted entry and reused; an empty result causes another load next time. If
                // loading throws, this entry is marked false under the resolved key's user-defined
                // name, and return only leaves the lambda, so later entries still run.
                if (seedProps.isEmpty()) {
                    try {
                        seedProps.putAll(getSeedProps(executionPath));
                    } catch (ServiceException e) {
                        statusMap.put(userDefinedSetting, false);
                        return;
                    }
                }
                // Without a "seed" entry the value is stored unencrypted, and so is a null or
                // blank value.
                if (seedProps.containsKey(PasswordUtils.SEED) && value != null && StringUtils.isNotBlank(String.valueOf(value))) {
                    encryptedValue = PasswordUtils.encryptPassword(String.valueOf(value), seedProps.get(PasswordUtils.SEED));
                }
            }
            // Uses the provided category and original settingKey rather than the redirected ones,
            // so the status appears under the name the caller passed.
            String actualSettingKey = ProposedSetting.getInstance().getUserDefinedValue(providedeGenericSetting.getCategory(), settingKey);

            if (actualSettingKey != null) {                
                statusMap.put(actualSettingKey, genericSetting.setSetting(key, encryptedValue, service));
            } else if (providedeGenericSetting.getCategory() == Category.SERVER 
                    && (service.equalsIgnoreCase("HTTP") || service.equalsIgnoreCase("AJP") || service.equalsIgnoreCase("HTTPS"))) {
                statusMap.put(settingKey, genericSetting.setSetting(key, encryptedValue, service));
            } 
        });
        return statusMap;
    }

    /**
     * The status is read back under the user-defined name, or under the key itself for an
     * HTTP/AJP/HTTPS raw key that has none. A missing entry counts as failure.
     */
    boolean updateSetting(String service, String key, Object value, GenericSetting genericSetting, File executionPath) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        Map<String, Boolean> statuses = updateSettings(service, map, genericSetting, executionPath);
        return statuses.getOrDefault(StringUtils.defaultString(ProposedSetting.getInstance().getUserDefinedValue(genericSetting.getCategory(), key), key), false);
    }
 
    /**
     * The seed file is looked up at the execution directory plus lib, e.g. /opt/cf/cfusion/lib/
     * followed by PasswordUtils.SEEDFILE.
     */
    private Map<String, String> getSeedProps(File executionPath) throws ServiceException {
       
        return PasswordUtils.loadSeedForMigration(executionPath.getAbsolutePath() + File.separator + "lib" +   File.separator + PasswordUtils.SEEDFILE);
    }
}
