package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.SecurityService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The LDAP configuration used for administrator login, one block in the security file. The bind
 * credentials are given and shown as "userbindDN;password"; the password is stored encrypted with
 * the instance seed. Adding replaces the whole block; deleting removes one setting or the whole
 * block.
 */
public class AdminLdapConfigSettings extends MultiConfigurationBase implements MultilevelSetting {

    private static final String CREDENTIALS = "credentials";
    private Map<String, Object> ldapConfigMap;
    private final File securityFile;
    private final SecurityService securityService;

    public AdminLdapConfigSettings(String instancePath) {
        super(instancePath);
        // Under lib of the chosen instance, named by the LDAPCONFIG category.
        securityFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.LDAPCONFIG.getFileName());
        this.securityService = new SecurityService(securityFile, selectedPath);
        populateMap();
    }

    @Override
    public void populateMap() {
        // Case-insensitive, so "Credentials" or "CREDENTIALS" finds the stored "credentials" key
        // in get, set and delete.
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(securityService.getAdminLdapConfigMap());
        ldapConfigMap = map;
    }

    @Override
    public Map<String, Object> getMap() {
        return ldapConfigMap;
    }

    /**
     * Returns the stored bind DN and encrypted password ("userbindDN", "password"), or null when no
     * credentials are configured.
     */
    public Map getCredentials() {
        Object credentials = ldapConfigMap.get(CREDENTIALS);
        if (credentials == null || StringUtils.isBlank(String.valueOf(credentials))) {
            return null;
        }
        return securityService.processLdapConfigCredentials(String.valueOf(credentials));
    }

    @Override
    public String getSetting(String name, String service) {
        Object object = ldapConfigMap.get(name);
        if (Objects.isNull(object)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
            return null;
        }
        return object.toString();
    }

    @Override
    public boolean setSetting(String name, Object value, String service) {
        if (CREDENTIALS.equalsIgnoreCase(name)) {
            // A name in any case is treated as the credentials and encrypted; a value not in
            // "userbindDN;password" form writes nothing.
            value = encryptCredentials(String.valueOf(value));
            if (value == null) {
                return false;
            }
        }
        ldapConfigMap.put(name, value);
        // The whole block is written back each time, not just this setting.
        return securityService.updateLdapConfig(new HashMap<>(ldapConfigMap));
    }

    @Override
    public boolean addService(Object val) {
        // The given settings become the whole LDAP block.
        Map<String, Object> map = new HashMap<>((Map<String, Object>) val);
        if (map.containsKey(CREDENTIALS)) {
            String credentials = encryptCredentials(String.valueOf(map.get(CREDENTIALS)));
            if (credentials == null) {
                return false;
            }
            map.put(CREDENTIALS, credentials);
        }
        boolean status = securityService.updateLdapConfig(map);
        // Reread from the service after every add, whether or not the write succeeded.
        populateMap();
        return status;
    }

    @Override
    public boolean deleteService(String service) {
        // There is a single block: a service naming one of its settings removes that setting,
        // anything else (e.g. the instance path) removes the whole block.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isNotBlank(service) && ldapConfigMap.containsKey(service)) {
            map.putAll(ldapConfigMap);
            // The copy is a plain HashMap, so the key is removed by an ignore-case match rather
            // than by remove().
            map.keySet().removeIf(service::equalsIgnoreCase);
        }
        // An empty map clears the whole block.
        boolean status = securityService.updateLdapConfig(map);
        populateMap();
        return status;
    }

    /**
     * Turns "userbindDN;password" into "userbindDN;encryptedPassword" with the current seed; a
     * value not in that form is reported and gives null.
     */
    private String encryptCredentials(String credentials) {
        Map credential = securityService.processLdapConfigCredentials(credentials);
        if (credential == null) {
            return null;
        }
        // e.g. "cn=admin;secret" becomes "cn=admin;" followed by the password encrypted with
        // getSeed().
        return credential.get("userbindDN") + ";" + PasswordUtils.encryptPassword((String) credential.get("password"), getSeed());
    }

    @Override
    public File getXMLFileObject() {
        return securityFile;
    }

    @Override
    public Category getCategory() {
        return Category.LDAPCONFIG;
    }
}
