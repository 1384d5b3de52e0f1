/*
 * Imports either a whole service (importService) or a single key (importSetting). Values are
 * checked through SettingValidation and ProposedSetting, fields listed as encrypted are decrypted
 * with the caller's seed and algorithm, and the result goes to AddCommandService or
 * SetCommandService to be written. A failed check shows an error through MessageHandler (or leaves
 * the message to validation) and returns false before anything is written. For the /CFIDE mapping,
 * any imported physical path is overwritten with one derived from the execution directory.
 */
package com.adobe.cfsetup.commands.service;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.CFSetupConstants;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCommandService {
    private static final Logger logger = LoggerFactory.getLogger(ImportCommandService.class);
    public static final ImportCommandService INSTANCE = new ImportCommandService();

    private ImportCommandService() {
        
    }

    /**
     * Returns false on a missing required field, a failed validation or a key with no user-defined
     * name; otherwise returns AddCommandService.updateService's result. The caller's keyValueMap
     * is only read, and every change goes into copies.
     */
    public boolean importService(String service, Map<String, Object> keyValueMap, MultilevelSetting multilevelSetting, File executionFile, Map<String, String> seedInfo) {
        Map<String, Object> decryptedMap = new HashMap<>(keyValueMap);
        // The SOLR language service skips every check and decryption below, so keyValueMap reaches
        // updateService exactly as given.
        if (!(multilevelSetting.getCategory() == Category.SOLR && CFSetupConstants.LANGUAGE.equalsIgnoreCase(service))) {
            boolean isReqValuePresent = SettingValidation.getInstance().validateRequiredFields(multilevelSetting.getCategory(), keyValueMap);
            if (!isReqValuePresent) {
                return false;
            }
            // An empty Optional means validation failed; the map it holds replaces the raw values
            // from here on.
            Optional<Map<String, Object>> optionalMap = SettingValidation.getInstance().validateCommand(multilevelSetting.getCategory(), keyValueMap);
            if (!optionalMap.isPresent()) {
                return false;
            }

            Map<String, Object> validatedKeyValueMap = new HashMap<>(optionalMap.get());
            // Validation sees a map value (GraphQL headers) only as text; the service takes the map.
            keyValueMap.forEach((k, v) -> { if (v instanceof Map) validatedKeyValueMap.put(k, v); });
            decryptedMap = new HashMap<>(validatedKeyValueMap);
            sanitizeCFIDEPath(service, multilevelSetting, executionFile, decryptedMap);
            // Reads each encrypted field from validatedKeyValueMap and writes the plain text into
            // decryptedMap, so only encrypted keys are overwritten after sanitizeCFIDEPath. Null
            // or blank values keep their validated form, and a non-String value is turned into
            // text with String.valueOf first.
            for (String toBeEncryptedKey : SettingValidation.getInstance().getEncryptedFields(multilevelSetting.getCategory())) {
                String inputValue = Objects.nonNull(validatedKeyValueMap.get(toBeEncryptedKey)) ? String.valueOf(validatedKeyValueMap.get(toBeEncryptedKey)) : StringUtils.EMPTY;
                if (StringUtils.isNotBlank(inputValue)) {
                    String decryptedValue = PasswordUtils.decryptPassword(inputValue, seedInfo.get("seed"), seedInfo.get("algorithm"));
                    decryptedMap.put(toBeEncryptedKey, decryptedValue);
                }
            }

            // Every key of the original map must have a user-defined name in this category. The
            // check runs after validation and decryption, and all unknown keys go into one message
            // joined as "foo, bar".
            String invalidKeys = keyValueMap.entrySet().stream().filter(v -> ProposedSetting.getInstance().getUserDefinedValue(multilevelSetting.getCategory(), v.getKey()) == null)
                    .map(v -> v.getKey()).collect(Collectors.joining(", "));
            if (StringUtils.isNotBlank(invalidKeys)) {
                MessageHandler.getInstance().showError(Messages.getString("invalidSettingKey1", invalidKeys, multilevelSetting.getCategory().name()));
                return false;
            }
        }
        return AddCommandService.INSTANCE.updateService(multilevelSetting, decryptedMap, service, executionFile);
    }
    

  
    
    /**
     * Changes decryptedMap only when the category is MAPPING and both the service and the virtual
     * value equal /CFIDE, ignoring case; the virtual value must be a String for the cast. Physical
     * is then replaced by getCfidePath, whatever was imported.
     */
    private static void sanitizeCFIDEPath(String service, MultilevelSetting multilevelSetting, 
                                                        File executionFile, Map<String, Object> decryptedMap) {
        if (multilevelSetting.getCategory() == Category.MAPPING && service.equalsIgnoreCase(CFSetupConstants.CFIDE_MAPPING)) {

            if (decryptedMap.containsKey(CFSetupConstants.VIRTUAL_MAPPING)
                    && ((String)decryptedMap.get(CFSetupConstants.VIRTUAL_MAPPING)).equalsIgnoreCase(CFSetupConstants.CFIDE_MAPPING)) {
                    decryptedMap.put(CFSetupConstants.PHYSICAL_MAPPING, getCfidePath(executionFile));
           }
        }
    }

    /**
     * For any path containing WEB-INF, CFIDE sits two levels up: /srv/app/WEB-INF/cfusion gives
     * /srv/app/CFIDE. Otherwise it sits under wwwroot: /opt/cf/cfusion gives
     * /opt/cf/cfusion/wwwroot/CFIDE.
     */
    private static String getCfidePath(File executionFile) {
        String cfRoot = executionFile.getAbsolutePath();
        if (cfRoot.contains("WEB-INF")) {
            cfRoot = executionFile.getParentFile().getParent();
            return cfRoot + File.separator + "CFIDE";
        } else {
            return cfRoot + File.separator + "wwwroot" + File.separator + "CFIDE";
        }
    }

    /**
     * Returns false when the key has no user-defined name (custom tags excepted) or fails
     * validation; otherwise returns SetCommandService.updateSetting's status.
     */
    public boolean importSetting(String service, String key, Object value, GenericSetting genericSetting, File executionFIle, Map<String, String> seedInfo) {
        // allowedAdminIPList for security settings is passed on without validation
        if (genericSetting.getCategory() == Category.SECURITY && key.equalsIgnoreCase(CFSetupConstants.ALLOWED_ADMIN_IP)) {
            return SetCommandService.INSTANCE.updateSetting(service, key, value, genericSetting, executionFIle);
        }

        // A null value stays null instead of becoming the text "null", so validation sees it as
        // missing.
        String stringValue = Objects.nonNull(value) ? String.valueOf(value) : null;
        String usersetting = ProposedSetting.getInstance().getUserDefinedValue(genericSetting.getCategory(), key);
        if (usersetting == null && genericSetting.getCategory() != Category.CUSTOMTAG) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingKey1", key, genericSetting.getCategory().name()));
            return false;
        }

        Optional<Object> updatedValue = SettingValidation.getInstance().validateAndUpdateValue(genericSetting.getCategory(), key, stringValue);
        if (!updatedValue.isPresent()) {
            // A failed validation is tolerated only for the CLIENTVARIABLE key default, ignoring
            // case; that key keeps its original, unconverted value and is still written.
            if (genericSetting.getCategory() != Category.CLIENTVARIABLE
                    || (genericSetting.getCategory() == Category.CLIENTVARIABLE && !key.equalsIgnoreCase(CFSetupConstants.DEFAULT))) {
                MessageHandler.getInstance().showError(Messages.getString("validationSingleFailed", ProposedSetting.getInstance().getUserDefinedValue(genericSetting.getCategory(), key), genericSetting.getCategory().name()));
                logger.error(Messages.getString("validationSingleFailed", ProposedSetting.getInstance().getUserDefinedValue(genericSetting.getCategory(), key), genericSetting.getCategory().name()));
                return false;
            }
        } else {
            value = updatedValue.get();
        }

        Object decryptedValue = value;
        // The encrypted-field test uses the key's exact case, unlike the case-insensitive checks
        // above, and decrypts the already validated value.
        if (SettingValidation.getInstance().getEncryptedFields(genericSetting.getCategory()).contains(key)) {
            String inputValue = Objects.nonNull(value) ? String.valueOf(value) : StringUtils.EMPTY;
            if (StringUtils.isNotBlank(inputValue)) {
                decryptedValue = PasswordUtils.decryptPassword(inputValue, seedInfo.get("seed"), seedInfo.get("algorithm"));
            }
        }
        boolean status = SetCommandService.INSTANCE.updateSetting(service, key, decryptedValue, genericSetting, executionFIle);
        return status;
    }
}
