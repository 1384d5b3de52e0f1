/*
 * Keeps the user accounts held in the security XML file under the instance's lib folder, where
 * each top-level key of userConfigMap is a username whose value is that user's attribute map
 * (password hash, salt, roles, exposedServices, datasources and flags). populateMap loads this
 * state from SecurityService, and validate checks incoming values against the allowed roles,
 * services and datasources. addService either creates a user or merges set-valued attributes into
 * an existing one, and deleteService either drops a user or removes values from its sets. Both
 * build a working copy, persist it through updateUserData, and only then replace userConfigMap, so
 * a rejected request leaves the loaded state untouched.
 */
package com.adobe.cfsetup.settings;

import coldfusion.security.SecurityUtils;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.SecurityService;
import com.adobe.cfsetup.validation.RegexValidation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSettings extends MultiConfigurationBase implements MultilevelSetting {

    private Map<String, Object> userConfigMap;
    private Map<String, Object> securityConfigMap;
    private final File securityFile;
    private final SecurityService securityService;
    private final RegexValidation regexValidation;
    private static final int USERNAME_LENGTH_MIN = 5;
    private static final int USERNAME_LENGTH_MAX = 100;
    private static final Logger logger = LoggerFactory.getLogger(UserSettings.class);
    /**
     * Role names that validate accepts even when roles.properties does not list them; they are
     * also added to the allowed values printed when a role is rejected.
     */
    Set<String> specialRoles = new HashSet(Arrays.asList("coldfusion.administrator", "coldfusion.rds", "coldfusion.adminapi"));

    public UserSettings(String instancePath) {
        super(instancePath);
        userConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        securityFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.SECURITY.getFileName());
        this.securityService = new SecurityService(securityFile, selectedPath);
        regexValidation = new RegexValidation();
        // Must run after securityService is assigned, because populateMap reads both maps from it.
        populateMap();
    }

    @Override
    public void populateMap() {
        // A case-insensitive copy lets callers match users regardless of case, so
        // getSetting("roles", "Admin") finds a user stored as "admin".
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(securityService.getUsersMap());
        userConfigMap = map;
        securityConfigMap = securityService.getSecurityConfigMap();
    }

    @Override
    public boolean setSetting(String name, Object value, String service) {
        // The username is the key of the outer map, so changing it here would leave the entry
        // under its old key.
        if (name.equalsIgnoreCase("username")) {
            MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
            return false;
        }
        // This is the stored user's own map, edited in place rather than copied, so service must
        // name an existing user.
        Map<String, Object> map = (Map<String, Object>) userConfigMap.get(service);
        // Lists become sets so set-valued attributes keep the type that getSetting, addService and
        // deleteService cast to; duplicate entries collapse here.
        if (value instanceof List) {
            value = new HashSet<>((List<Object>) value);
        }
        // A password is stored only as its hash and salt. If hashing fails, nothing is stored or
        // persisted.
        if ("password".equalsIgnoreCase(name)) {
            if (!encryptPasswordInMap((String) value, map)) {
                return false;
            }
        } else {
            map.put(name, value);
        }
        // The whole user map is written back, not just the changed user.
        securityService.updateUserData(userConfigMap);
        return true;
    }

    @Override
    public String getSetting(String name, String service) {
        Map<String, Object> v = (Map<String, Object>)userConfigMap.get(service);
        Object object = v.get(name);
        if (Objects.isNull(object)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
            return null;
        }
        // Set values are sorted before joining, so {rds, administrator} is returned as
        // "administrator,rds".
        if (object instanceof Set) {
            return StringUtils.join(new TreeSet<>((Set<?>) object), ",");
        }
        return object.toString();
    }

    @Override
    public File getXMLFileObject() {
        return securityFile;
    }

    @Override
    public Category getCategory() {
        return Category.USER;
    }

    @Override
    public Map<String, ?> getMap() {
        // Only the outer map is copied; the per-user maps inside are shared with userConfigMap.
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        userConfigMap.forEach(map::put);
        return map;
    }

    @Override
    public boolean addService(Object val) {
        // A null service forces the create path in the overload below.
        return addService((Map<String, Object>) val, null);
    }

    @Override
    public boolean addService(Map keyValueMap, String service) {
        // Changes go to this copy, so any early return false discards them and userConfigMap stays
        // as it was.
        TreeMap destinationMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        destinationMap.putAll(userConfigMap);
        // Imported data can carry lists, which are turned into sets so the merge below can cast
        // them.
        if (AbstractCommand.commandName == CommandName.IMPORT) {
            Util.updateListToSet(keyValueMap);
        }
        // A new user is created when no service is given or no user by that name exists; the entry
        // is stored under the map's username, not under service.
        if (StringUtils.isBlank(service) || destinationMap.get(service) == null) {
            String password = "";
            String username = (String) keyValueMap.get("username");
            // These flags are unboxed directly, so keyValueMap must contain isLdap, isSaml and
            // isGroup as booleans.
            boolean isLdap = (boolean) keyValueMap.get("isLdap");
            boolean isSaml = (boolean) keyValueMap.get("isSaml");
            boolean isGroup = (boolean) keyValueMap.get("isGroup");
            if (keyValueMap.containsKey("password"))
                password = (String) keyValueMap.get("password");
            // Only local users (neither LDAP nor SAML) need a username of 5 to 100 characters; for
            // example "adm", at 3 characters, is rejected.
            if((!isLdap && !isSaml) &&
                    (username == null || username.length() < USERNAME_LENGTH_MIN || username.length() > USERNAME_LENGTH_MAX)) {
                MessageHandler.getInstance().showError(Messages.getString("usernameLengthInvalid", ProposedSetting.getInstance().getUserDefinedValue(getCategory(),"username"), String.valueOf(USERNAME_LENGTH_MIN), String.valueOf(USERNAME_LENGTH_MAX)));
                return false;
            }
            if ((!isLdap && !isSaml) && password.isEmpty()) {
                MessageHandler.getInstance().showError(Messages.getString("passwordRequired"));
                return false;
            }

            // During import the password and salt in the map are stored as given; otherwise the
            // plain password is replaced by its hash and a new salt.
            if (AbstractCommand.commandName != CommandName.IMPORT) {
                if (!encryptPasswordInMap((String) keyValueMap.get("password"), keyValueMap)) {
                    return false;
                }
            }

            destinationMap.put(username, keyValueMap);
        } else {
            // Works on a copy of the user's map so the shared original is not changed before the
            // update is persisted.
            Map usersMap = new HashMap((Map) destinationMap.get(service));
            destinationMap.put(service, usersMap);
            for (Object o: keyValueMap.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String k = (String) entry.getKey();
                Object v = entry.getValue();
                // Set values are merged into the existing set, while any other value simply
                // overwrites the old one.
                if (v instanceof Set) {
                    Set<String> newValues = (Set<String>) v;
                    List<String> alreadyPresentList = new ArrayList<>();
                    for(String newValue : newValues) {
                        // The existing value for a set-valued key must itself be a set.
                        Set existingValue = (Set) ((Map) destinationMap.get(service)).get(k);
                        if (existingValue.contains(newValue)) {
                            alreadyPresentList.add(newValue);
                        }
                    }
                    // Outside import, adding a value the user already has is an error: with
                    // existing roles {a, b}, adding {b, c} reports "b" and changes nothing. During
                    // import the same input merges into {a, b, c}.
                    if (alreadyPresentList.size() > 0 && AbstractCommand.commandName != CommandName.IMPORT) {
                        MessageHandler.getInstance().showError(Messages.getString("User.alreadyPresent", StringUtils.join(alreadyPresentList, ","), service, ProposedSetting.getInstance().getUserDefinedValue(getCategory(), k)));
                        return false;
                    } else {
                        Set merged = new HashSet((Set) usersMap.get(k));
                        merged.addAll((Set)v);
                        usersMap.put(k, merged);
                    }
                } else {
                    usersMap.put(k, v);
                }
            }

        }
        // The file is written before the field is replaced, so the in-memory state only changes
        // once the new map has been passed to the service.
        securityService.updateUserData(destinationMap);
        this.userConfigMap = destinationMap;
        return true;
    }

    @Override
    public boolean deleteService(String service) {
        // A null map makes the overload remove the whole user.
        return deleteService(null, service);
    }

    @Override
    public boolean deleteService(Map<String, List> keyValueMap, String service) {
        TreeMap destinationMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        destinationMap.putAll(userConfigMap);
        // Removing coldfusion.adminapi from a user who also holds coldfusion.administrator removes
        // administrator as well. For example, roles {administrator, adminapi, rds} with [adminapi]
        // to remove leaves {rds}. The caller's list is appended to, so it must be mutable.
        if (keyValueMap != null && keyValueMap.containsKey("roles") && keyValueMap.get("roles").contains("coldfusion.adminapi")
                && (!keyValueMap.get("roles").contains("coldfusion.administrator"))) {
            if (((Set)((Map)destinationMap.get(service)).get("roles")).contains("coldfusion.administrator")) {
                keyValueMap.get("roles").add("coldfusion.administrator");
            }
        }
        // A null or empty map deletes the entire user entry.
        if (MapUtils.isEmpty(keyValueMap)) {
            destinationMap.remove(service);
        } else {
            destinationMap.put(service, new HashMap((Map) destinationMap.get(service)));
            for (Map.Entry<String, List> entry : keyValueMap.entrySet()) {
                String key = entry.getKey();
                List<String> val = entry.getValue();
                // A list containing "" means clear every value of that attribute; clearing one
                // that is already empty is reported as an error.
                if (val.contains("")) {
                    Set<String> existingValue = (Set<String>) ((Map) destinationMap.get(service)).get(key);
                    if (existingValue.size() != 0) {
                        ((Map) destinationMap.get(service)).put(key, new HashSet<>());
                    } else {
                        MessageHandler.getInstance().showError(Messages.getString("User.alreadyEmpty", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key), service));
                        return false;
                    }
                } else {
                    // An empty list leaves that attribute unchanged.
                    if (val.size() > 0) {
                        Set<String> existingValue = (Set) ((Map) destinationMap.get(service)).get(key);
                        if (existingValue.size() == 0) {
                            MessageHandler.getInstance().showError(Messages.getString("User.notPresent", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key), service));
                            return false;
                        }
                        existingValue = (Set) ((Map) destinationMap.get(service)).get(key);
                        List<String> unpresentList = new ArrayList<>();
                        // Every value named for removal must be present: with existing {a, b},
                        // removing [b, c] reports "c", shows the current values, and removes
                        // nothing.
                        for (String value : val) {
                            if (!existingValue.contains(value)) {
                                unpresentList.add(value);
                            }
                        }
                        if (unpresentList.size() > 0) {
                            MessageHandler.getInstance().showError(Messages.getString("User.notPresent1", StringUtils.join(unpresentList, ","), service, ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key), StringUtils.join(existingValue, ",")));
                            return false;
                        }
                        Set<String> remaining = new HashSet<>(existingValue);
                        remaining.removeAll(new HashSet<>(val));
                        ((Map) destinationMap.get(service)).put(key, remaining);
                    }
                }
            }
        }
        securityService.updateUserData(destinationMap);
        this.userConfigMap = destinationMap;
        return true;
    }

    /**
     * The password is hashed with unsalted SHA-1, then with SHA-256 using a fresh salt, and both
     * the hash and the salt go into the map. Because the salt is new on every call, the same
     * password stores a different hash each time.
     */
    private boolean encryptPasswordInMap(String password, Map<String, Object> map){
        String salt = SecurityUtils.getNewSalt();
        try {
            // On failure the method returns false before touching the map, so the caller stores
            // nothing.
            password = SecurityUtils.hash(SecurityUtils.hash(password, "SHA-1", "", ""), "SHA-256", "", salt);
        } catch (IOException e) {
            logger.error("Error encrypting password");
            return false;
        }
        map.put("password", password);
        map.put("salt", salt);
        return true;
    }

    @Override
    public boolean validate(Map<String, Object> keyValueMap, String service) {
        // Lists in keyValueMap are converted to sets in place, so later reads and the "*" rewrite
        // below see sets.
        Util.updateListToSet(keyValueMap);
        // A request carrying a password only has its password checked; roles, services and
        // datasources are validated only when no password is given.
        if(keyValueMap.containsKey("password")){
            // With the secure profile off, any password passes this check.
            boolean isSecureProfileEnabled = (boolean)securityConfigMap.getOrDefault("secureprofile.enabled", false);
            // The pattern requires at least 8 characters drawn from letters, digits and @$!%*#?&,
            // with at least one of each kind: "abc12345" fails for lack of a special character,
            // while "abc1234!" passes.
            regexValidation.setValidationCriteria("^(?=.*[A-Za-z])(?=.*\\d)(?=.*[@$!%*#?&])[A-Za-z\\d@$!%*#?&]{8,}$");
            if(isSecureProfileEnabled && !regexValidation.validate((String) keyValueMap.get("password"))){
                MessageHandler.getInstance().showError(Messages.getString("passwordValidationSecureProfile"));
                return false;
            }
        } else {
            Set<String> services = securityService.loadResource(selectedPath, "coldfusion/security/exposedservices.properties");
            Set<String> roles = securityService.loadResource(selectedPath, "coldfusion/security/roles.properties");
            Set<String> currRolesPlaceHolder = new HashSet<>();
            Set<String> currServicesPlaceholder = new HashSet<>();
            // A missing key is treated as an empty set, so it always passes its check.
            currRolesPlaceHolder.addAll((Set<String>) keyValueMap.getOrDefault("roles", new HashSet<>()));
            currServicesPlaceholder.addAll((Set<String>) keyValueMap.getOrDefault("exposedServices", new HashSet<>()));
            // After subtracting the known and special roles, whatever remains is an unknown role.
            currRolesPlaceHolder.removeAll(roles);
            currRolesPlaceHolder.removeAll(specialRoles);
            if (currRolesPlaceHolder.size() > 0) {
                // The printed list of allowed roles includes the special roles and leaves out
                // coldfusion.admindefault.
                roles.addAll(specialRoles);
                roles.remove("coldfusion.admindefault");
                String roleName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "roles");
                TreeSet sortedRoles = new TreeSet<>(roles);
                MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", roleName));
                Util.printAllowedValues(roleName, sortedRoles);
                return false;
            }
            currServicesPlaceholder.removeAll(services);
            if (currServicesPlaceholder.size() > 0) {
                String serviceName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "exposedServices");
                TreeSet sortedServices = new TreeSet<>(services);
                MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", serviceName));
                Util.printAllowedValues(serviceName, sortedServices);
                return false;
            }
            Set<String> currDatasourcesPlaceholder = new HashSet<>();
            currDatasourcesPlaceholder.addAll((Set<String>) keyValueMap.getOrDefault("datasources", new HashSet<>()));
            // Valid datasource names are the keys of the instance's datasource settings.
            Set<String> datasources = new DatasourceSettings(selectedPath).getMap().keySet();
            currDatasourcesPlaceholder.removeAll(datasources);
            // The wildcard "*" is accepted even though it is not a datasource name; when it is
            // among the unknown names, no error is raised.
            if (currDatasourcesPlaceholder.size() > 0 && !currDatasourcesPlaceholder.contains("*")) {
                TreeSet sortedDatasources = new TreeSet<>(datasources);
                String dbName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "datasources");
                MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", dbName));
                // "*" is offered as an allowed value only when at least one datasource exists.
                if(CollectionUtils.isNotEmpty(sortedDatasources)) {
                    sortedDatasources.add("*");
                }
                Util.printAllowedValues(dbName, sortedDatasources);
                return false;
            }
            // getOrDefault returns the set stored in keyValueMap, so this rewrite changes the
            // caller's input: {"*", "ds1"} becomes {"*"}.
            Set<String> currDatasources = (Set<String>) keyValueMap.getOrDefault("datasources", new HashSet<>());
            if (currDatasources.contains("*")) {
                currDatasources.clear();
                currDatasources.add("*");
            }
        }
        return true;
    }
}
