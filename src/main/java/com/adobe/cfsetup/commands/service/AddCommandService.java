package com.adobe.cfsetup.commands.service;

import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Service layer to save settings to disk in multi instance level
 *
 */
public class AddCommandService {
    public static final AddCommandService INSTANCE = new AddCommandService();

    private AddCommandService() {
    }

    /**
     * Saves a collection of settings and their values to disk
     *
     * @param multilevelSetting the Setting Instance
     * @param keyValueMap       The Setting Key Value Map
     * @param service           The Service
     * @param executionFile     the execution path
     * @return true if operation was successful
     */
    public boolean updateService(MultilevelSetting multilevelSetting, Map<String, Object> keyValueMap, String service,
            File executionFile) {
        // Copy so the caller's map is never modified; only encrypted values are replaced in the
        // copy and all other entries pass through unchanged.
        Map<String, Object> encryptedMap = new HashMap<>(keyValueMap);
        Map<String, String> seedProps;
        try {
            // The seed file is resolved as <executionFile>/lib/seed.properties; if it cannot be
            // loaded, an error is shown and nothing is saved.
            seedProps = PasswordUtils
                    .loadSeedForMigration(executionFile + File.separator + "lib" + File.separator + PasswordUtils.SEEDFILE);
        } catch (ServiceException e) {
            MessageHandler.getInstance().showError(Messages.getString("errorLoadingEncryptionProps"));
            return false;
        }
        String seed = seedProps.get(PasswordUtils.SEED);
        // encrypt the keys that are expected to be.
        Optional.ofNullable(SettingValidation.getInstance().getEncryptedFields(multilevelSetting.getCategory()))
                .orElse(new HashSet<>()).forEach(toBeEncryptedKey -> {
                    String inputValue = Objects.nonNull(keyValueMap.get(toBeEncryptedKey))
                            ? String.valueOf(keyValueMap.get(toBeEncryptedKey))
                            : "";
                    // Null, empty and whitespace-only values are not encrypted and stay as they
                    // were in the copy.
                    if (StringUtils.isNotBlank(inputValue)) {
                        String encryptedValue = PasswordUtils.encryptPassword(inputValue, seed);
                        encryptedMap.put(toBeEncryptedKey, encryptedValue);
                    }
                });
        return multilevelSetting.addService(encryptedMap, service);
    }

}
