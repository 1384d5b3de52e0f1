/*
 * Reads a serialized security ConfigMap from one file when constructed, offers views of it
 * reshaped for editing, and writes the whole map back to that file after every update. Getters
 * turn stored forms into sets: Struct vectors carrying CLASS, TARGET and ACTION become permission
 * strings per class, and comma strings become IP sets. The update methods rebuild the stored forms
 * from those sets, so the two sides must agree on key formats and separators. The settings field
 * is the state every method shares, and load must have succeeded first, which the constructor
 * ensures. Changing the seed writes the seed properties file under lib and then re-encrypts the
 * encrypted fields of the other setting categories with the new seed.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.security.SecurityUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.util.FastHashtable;
import coldfusion.util.FileUtils;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.SettingInstanceProvider;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.AdminLdapConfigSettings;
import com.adobe.cfsetup.settings.DatasourceSettings;
import com.adobe.cfsetup.settings.JvmSettings;
import com.adobe.cfsetup.settings.simple.AdminPasswordSettings;
import com.adobe.cfsetup.validation.SettingValidation;
import com.adobe.cfsetup.validation.ValidationDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends ServiceBase, whose deserialize and serialize methods carry the settings map to and from
 * the file. Each update method that succeeds changes the live map and persists it at once; none of
 * them defers the write.
 */
public class SecurityService extends ServiceBase {
    /**
     * The deserialized security configuration. Every getter reads it and every update method
     * changes it in place before serializing all of it back to file, so later getters see changes
     * at once, including through the read-only view from getMap.
     */
    private ConfigMap settings;
    /**
     * The file that load reads and that every update overwrites in full.
     */
    private File file;
    /**
     * Server home directory given at construction. It locates the seed file under lib, the
     * datasource list used for sandboxes, the CFIDE and WEB-INF sandbox paths and the JVM
     * settings; updateSandboxData and the seed methods take their own path argument instead.
     */
    private String selectedPath;
    /**
     * Created anew by each setSeed call that changes the seed and read only by
     * storeSeedProperties, so it is null until then.
     */
    private Properties seedProperties;
    /**
     * Seed read from the seed file at construction, or null if that read fails; setSeed replaces
     * it with the new 16-character hashed value.
     */
    private String seed;
    private static final Logger logger =
            LoggerFactory.getLogger(SecurityService.class);

    /**
     * Every tag the sandbox view can switch on or off. getSandboxMap subtracts a sandbox's
     * disabled tags from a copy of this set to report enabledTags, so a tag missing here can be
     * disabled but never shows as enabled. Entries are lower case, matching mapToVector, which
     * lowercases the disabled list it stores.
     */
    public static Set<String> allTags = new HashSet<>(Arrays.asList("cfcontent",
            "cfdirectory", "cffile", "cfobject", "cfregistry", "cfexecute",
            "cfftp", "cfmail", "cflog", "cfcollection", "cfcookie", "cfhttp",
            "cfhttpparam", "cfindex", "cfldap", "cfinvoke", "cfschedule",
            "cfsearch", "cftransaction", "cfpop", "cfquery", "cfinsert",
            "cfupdate", "cfstoredproc", "cfgridupdate", "cfdocument",
            "cfreport", "cfthread", "cfimage", "cffeed",
            "cfexchangeconnection", "cfexchangecalendar", "cfexchangemail",
            "cfexchangecontact", "cfexchangetask", "cfpdf", "cfprint",
            "cfdbinfo", "cfobjectcache", "cfsharepoint", "cfspreadsheet",
            "cfcache", "cfimap", "cffileupload", "cfexchangeconversation",
            "cfexchangefolder", "cfwebsocket", "cfhtmltopdf"));

    /**
     * Function counterpart of allTags, used the same way for enabledFunctions. Variants such as
     * createobject(java) are separate entries, so disabling one leaves the others in
     * enabledFunctions; getSandboxMap works on a copy because removeAll would otherwise change
     * this shared set.
     */
    public static Set<String> allFunctions = new HashSet<>(
            Arrays.asList("createobject", "createobject(com)",
                    "createobject(corba)", "createobject(java)",
                    "createobject(.net)", "createobject(webservice)",
                    "directoryexists", "expandpath", "fileopen", "fileexists",
                    "filecopy", "filemove", "filedelete", "fileread",
                    "fileupload", "fileuploadall", "filewrite",
                    "filesetattribute", "filesetaccessmode",
                    "filesetlastmodified", "filemismatch", "getfileinfo",
                    "directorycreate", "directorycopy", "directorylist",
                    "directorydelete", "directoryrename", "getdirectoryfrompath",
                    "getfilefrompath", "getgatewayhelper", "getprinterinfo",
                    "getprofilestring", "gettempdirectory", "gettempfile",
                    "getbasetemplatepath", "loadcfobject", "savecfobject",
                    "sendgatewaymessage", "setprofilestring",
                    "createdynamicproxy", "cachegetallids", "cachegetsession",
                    "cacheremoveall", "cacheregionnew", "cacheregionremove",
                    "cachesetproperties", "removecachedquery", "getcpuusage",
                    "getsystemfreememory", "getsystemtotalmemory",
                    "gettotalspace", "getfreespace", "getpagecontext",
                    "islocalhost", "objectsave", "objectload",
                    "getcloudservice", "getmongoservice", "getpropertyfile", "getpropertystring", "setpropertystring", "mcpclient","mcpserver",
                "listmcpservers","getmcpserver","removemcpserver","mcpserverexists", "chatmodel", "agent", "embeddingmodel","documentservice",
                "simplerag","createlanggraphworkflow","vectorstore","generategraphqlmodels"));

    /**
     * Runtime permission targets a sandbox may be granted. getSandboxMap reports those not granted
     * as disabledRuntimePermissions, so this list and the stored grants must use the same
     * spelling, including the wildcard forms such as getenv.*.
     */
    public static Set<String> allRuntimePerms = new HashSet<>(
            Arrays.asList("accessClassInPackage.*", "accessDeclaredMembers",
                    "createSecurityManager", "defineClassInPackage.*",
                    "enableContextClassLoaderOverride", "getClassLoader",
                    "getenv.*", "getProtectionDomain", "getStackTrace",
                    "modifyThread", "preferences", "queuePrintJob",
                    "readFileDescriptor", "setContextClassLoader",
                    "setDefaultUncaughtExceptionHandler", "shutdownHooks",
                    "stopThread", "writeFileDescriptor"));

    // Passkey config constants
    static final String PASSKEY_CONFIG_KEY = "PasskeyConfig";
    static final String PASSKEY_CHALLENGE_STORE = "passkeyChallengeStore";
    static final String PASSKEY_CHALLENGE_TIMEOUT = "passkeyChallengeTimeout";
    static final String PASSKEY_DATASOURCE = "passkeychallengeDatasource";
    /**
     * Names used inside the stored PasskeyConfig map. The three package-visible names above are
     * the ones callers see in getSecurityConfigMap and send to updateSecurityConfigData; store,
     * timeout and datasource map one to one between the two sets.
     */
    private static final String PASSKEY_INTERNAL_STORE = "challengeStore";
    private static final String PASSKEY_INTERNAL_TIMEOUT = "challengeTtl";
    private static final String PASSKEY_INTERNAL_DATASOURCE = "datasource";

    // Defaults
    private static final String DEFAULT_PASSKEY_CHALLENGE_STORE = "memory";
    /**
     * Returned as the timeout when the stored passkey map has no challengeTtl entry, including
     * when no PasskeyConfig exists at all.
     */
    private static final int DEFAULT_PASSKEY_CHALLENGE_TIMEOUT = 60;
    private static final String DEFAULT_PASSKEY_DATASOURCE = "";

    // Client Cert config constants
    static final String CLIENT_CERT_CONFIG_KEY = "ClientCertConfig";
    public static final String CLIENT_CERT_ENABLED = "clientCertEnabled";
    static final String CLIENT_CERT_ROOT_ADMIN_ENABLED = "clientCertRootAdminEnabled";
    static final String CLIENT_CERT_USE_CGI = "clientCertUseCGI";
    static final String CLIENT_CERT_SUBJECT_HEADER = "clientCertSubjectHeader";
    static final String CLIENT_CERT_MATCH_CRITERIA = "clientCertMatchCriteria";

    /**
     * Names inside the stored ClientCertConfig map, paired one to one with the five caller-facing
     * names above; only the caller-facing names appear in getSecurityConfigMap.
     */
    private static final String CLIENT_CERT_INTERNAL_ENABLED = "enabled";
    private static final String CLIENT_CERT_INTERNAL_ROOT_ADMIN_ENABLED = "rootAdminEnabled";
    private static final String CLIENT_CERT_INTERNAL_USE_CGI = "useCGI";
    private static final String CLIENT_CERT_INTERNAL_SUBJECT_HEADER = "subjectHeader";
    private static final String CLIENT_CERT_INTERNAL_MATCH_CRITERIA = "matchCriteria";

    // Client Cert defaults
    private static final boolean DEFAULT_CLIENT_CERT_ENABLED = false;
    private static final boolean DEFAULT_CLIENT_CERT_ROOT_ADMIN_ENABLED = false;
    private static final boolean DEFAULT_CLIENT_CERT_USE_CGI = false;
    private static final String DEFAULT_CLIENT_CERT_SUBJECT_HEADER = "";
    /**
     * Match criteria reported when none is stored. Only getSecurityConfigMap uses these defaults;
     * updateSecurityConfigData stores an empty string, not this value, for a null criteria.
     */
    private static final String DEFAULT_CLIENT_CERT_MATCH_CRITERIA = "exact";

    /**
     * Top-level keys that getSecurityConfigMap reports and updateSecurityConfigData copies back. A
     * key absent from the file reads as false, and externalAuth alone is kept as a string.
     */
    private static List<String> securityConfigSettings = Arrays.asList(
            "admin.userid.required",
            "admin.security.enabled",
            "allowconcurrentadminlogin",
            "rds.enabled",
            "secureprofile.enabled",
            "rds.security.enabled",
            "rds.security.usesinglerdspassword",
            "externalAuth"
    );

    /**
     * Reads the seed before the settings, so a missing or unreadable seed file leaves seed null
     * without stopping construction, while a settings load failure is rethrown as a
     * CFSetupException and no instance is created.
     */
    public SecurityService(File securityFile, String selectedPath) {
        this.selectedPath = selectedPath;
        file = securityFile;
        seed = getSeed();
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException(
                    "Error while loading security setting, ", e);
        }
    }

    /**
     * Replaces settings with whatever the file now holds. Any failure, including a file that holds
     * something other than a ConfigMap and so fails the cast, is wrapped in a ServiceException.
     */
    public void load() throws ServiceException {
        try {
            settings = (ConfigMap) deserialize(file);
            settings.init(this, "configuration");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns one map per authorized user, keyed by user name. Each user map first gets empty sets
     * from fillMap for its list settings, then the stored values: roles and exposedServices lists
     * become sets, and the stored sandboxes vector is split into file permissions under sandboxes
     * and datasource names under datasources. Struct entries of any other permission class are
     * dropped. The file and datasource branches add to sets that fillMap is expected to have
     * created for Category.USER.
     */
    public Map getUsersMap() {
        HashMap<String, Object> authorizedUsers;
        authorizedUsers = new HashMap<>();
        // Without an AuthorizedUsers entry the loop runs zero times and an empty map is returned.
        if (settings.get("AuthorizedUsers") != null) {
            authorizedUsers = (HashMap) settings.get("AuthorizedUsers");
        }
        Map map = new HashMap<>();

        for(Object o: authorizedUsers.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String k = (String) entry.getKey();
            Map v = (HashMap<String, Object>) entry.getValue();
            Map valueMap = new HashMap<>();
            map.put(k, valueMap);
            fillMap(valueMap, Category.USER);
            v.entrySet().forEach(e -> {
                String key = (String) ((Map.Entry) e).getKey();
                Object value = ((Map.Entry) e).getValue();
                if("roles".equalsIgnoreCase(key) || "exposedServices".equalsIgnoreCase(key)) {
                    // The stored value must be a List; duplicate roles or services collapse into
                    // one set entry.
                    valueMap.put(key, new HashSet<>((List) value));
                }else if("sandboxes".equalsIgnoreCase(key)) {
                    List<Struct> sandboxes = (Vector<Struct>) value;
                    sandboxes.forEach(sandbox -> {
                        String clazz = (String) sandbox.get("CLASS");
                        String permission = (String) sandbox.get("TARGET");
                        if ("java.io.FilePermission".equals(clazz)) {
                            String action = (String) sandbox.get("ACTION");
                            // File actions become letters in the order they appear, and unknown
                            // words are dropped. Example: ACTION "read,write" with TARGET
                            // "/data/-" gives "rw:/data/-", the form getFileSandboxStruct parses
                            // back, while "write,read" gives "wr". When no action is recognised,
                            // the bare target is stored without a colon.
                            String[] actions = action.split(",");
                            action = "";
                            for(String a:actions) {
                                if("read".equalsIgnoreCase(a)){
                                    action+="r";
                                }
                                if("execute".equalsIgnoreCase(a)){
                                    action+="x";
                                }
                                if("write".equalsIgnoreCase(a)){
                                    action+="w";
                                }
                                if("delete".equalsIgnoreCase(a)){
                                    action+="d";
                                }
                            }
                            permission = (StringUtils.isBlank(action) ? "":  action + ":")+permission ;
                            ((Set)valueMap.get("sandboxes")).add(permission);
                        }
                        // Datasource permissions keep their TARGET unchanged; their ACTION field
                        // is not read.
                        if ("coldfusion.sql.DataSourcePermission".equals(clazz)) {
                            ((Set)valueMap.get("datasources")).add(permission);
                        }
                    });
                }else {
                    valueMap.put(key, value);
                }
            });

        }
        // Only the outer map is read-only; the per-user maps and the sets inside them can still be
        // changed by the caller.
        return Collections.unmodifiableMap(map);
    }

    public Map getIpMap() {
        HashMap<String, Set> ipMap = new HashMap<>();
        Set allowedAdminIps =
                (settings.get("allowedAdminIPList") != null && 
                !StringUtils.isBlank((String) settings.get("allowedAdminIPList")))
                        ? new HashSet<>(Arrays.asList(((String) settings
                                .get("allowedAdminIPList")).split(",")))
                        : new HashSet<>();
        ipMap.put("allowedAdminIPList", allowedAdminIps);
        return ipMap;
    }

    /**
     * Stores the set joined with commas in the set's iteration order, then rewrites the file and
     * returns true. Only allowedAdminIPList is read from the map. An empty set stores an empty
     * string, which getIpMap reads back as an empty set.
     */
    public boolean updateIp(Map map) {
        Set<String> allowedAdminIp = (Set<String>) map.get("allowedAdminIPList");
        settings.put("allowedAdminIPList",
        StringUtils.join(allowedAdminIp, ","));
        serialize(settings, file);
        return true;
    }

    /**
     * Converts every sandbox under contexts and root key "/" into a map from permission class to a
     * set of strings, keyed by sandbox name, which is a directory path for the entries
     * updateSandboxEnabledStatus adds. Function and tag permissions are stored as one exclusion
     * TARGET and come back as the disabled set plus derived enabledFunctions and enabledTags;
     * runtime and datasource permissions gain derived disabled sets. Without a contexts entry the
     * result is empty.
     */
    public Map getSandboxMap() {
        HashMap<String, Object> sandboxMap = new HashMap<>();
        String disabledfunctions = "";
        String disabledTags = "";
        if (settings.get("contexts") == null) {
            return sandboxMap;
        }
        ConfigMap contexts = (ConfigMap) settings.get("contexts");
        ConfigMap sandboxes = (ConfigMap) contexts.get("/");
        for(Object o: sandboxes.entrySet()) {
            Map.Entry<String,Object> entry = (Map.Entry<String, Object>) o;
            String name = entry.getKey();
            List<Struct> list = (List<Struct>) entry.getValue();
            HashMap<String, Set<String>> permissionMap = new HashMap<>();
            fillMap(permissionMap, Category.SANDBOX);
            for(Struct st:list){
                String clazz = (String) st.get("CLASS"), action = (String) st.get("ACTION"),
                        target = (String) st.get("TARGET");
                if(clazz.equalsIgnoreCase("coldfusion.runtime.FunctionPermission")) {
                    // A TARGET such as "*-cfexecute,cfobject" loses its leading star here and its
                    // dash after the loop, leaving "cfexecute,cfobject"; a bare "*" becomes an
                    // empty string, meaning nothing is disabled.
                    disabledfunctions = target.substring(1);
                    continue;
                }
                if(clazz.equalsIgnoreCase("coldfusion.tagext.GenericTagPermission")) {
                    disabledTags =target.substring(1);
                    continue;
                }
                if(permissionMap.get(clazz) == null) {
                    permissionMap.put(clazz, new HashSet<>());
                }
                // Permission strings join ACTION and TARGET with ":" for file permissions and ";"
                // for all other classes, the separators mapToVector and getFileSandboxStruct split
                // on. Example: SocketPermission with ACTION "connect,resolve" and TARGET "*" gives
                // "connect,resolve;*", and FilePermission with "read" and "/tmp/-" gives
                // "read:/tmp/-". An empty ACTION leaves the bare target.
                permissionMap.get(clazz).add(StringUtils.isEmpty(action) ? target :
                        action + ("java.io.FilePermission".equalsIgnoreCase(clazz) ? ":" : ";") + target );

            }
            if(!StringUtils.isEmpty(disabledfunctions))
                disabledfunctions = disabledfunctions.substring(1);
            if(!StringUtils.isEmpty(disabledTags))
                disabledTags = disabledTags.substring(1);
            Set<String> disabledFnList =
                    StringUtils.isEmpty(disabledfunctions) ? new HashSet<>() :
                            new HashSet<>(Arrays.asList(disabledfunctions.split(",")));
            Set<String> disabledTagList =
                    StringUtils.isEmpty(disabledTags) ? new HashSet<>() :
                            new HashSet<>(Arrays.asList(disabledTags.split(",")));
            permissionMap.put("coldfusion.runtime.FunctionPermission", disabledFnList);
            permissionMap.put("coldfusion.tagext.GenericTagPermission", disabledTagList);
            // Enabled lists are the full lists minus the disabled ones, computed on copies; a "*"
            // in a disabled list empties the enabled list instead.
            Set<String> enabledFns = new HashSet<>(SecurityService.allFunctions);
                    Set<String> enabledTags = new HashSet<>(SecurityService.allTags);
            enabledFns.removeAll(disabledFnList);
            enabledTags.removeAll(disabledTagList);
            if(disabledFnList.contains("*"))
                enabledFns = new HashSet<>();
            if(disabledTagList.contains("*"))
                enabledTags = new HashSet<>();
            permissionMap.put("enabledFunctions", enabledFns);
            permissionMap.put("enabledTags", enabledTags);
            // Reads the granted RuntimePermission set, which comes from the stored Structs or from
            // fillMap. A granted "*" means nothing is reported as disabled.
            Set<String> disabledRuntimePermissions =
                    new HashSet<>(SecurityService.allRuntimePerms);
            disabledRuntimePermissions.removeAll(permissionMap.get("java.lang.RuntimePermission"));
            if(permissionMap.get("java.lang.RuntimePermission").contains("*"))
                disabledRuntimePermissions = new HashSet<>();
            permissionMap.put("disabledRuntimePermissions", disabledRuntimePermissions);
            // Joining and resplitting on commas turns a TARGET that lists several datasources into
            // separate entries. Example: targets "dsA,dsB" and "dsC" give the set dsA, dsB, dsC.
            Set<String> enabledDatasources = CollectionUtils.isEmpty(permissionMap.get("coldfusion.sql.DataSourcePermission")) ? new HashSet<>() :
                    new HashSet<>(Arrays.asList(StringUtils.join(permissionMap.get("coldfusion.sql.DataSourcePermission"),",").split(",")));
            permissionMap.put("coldfusion.sql.DataSourcePermission",enabledDatasources);
            // The known datasource names are read again from the datasource settings for each
            // sandbox. Disabled datasources are the known names not granted, or none when "*" is
            // granted; a granted name that no longer exists does not appear in the disabled set.
            Set<String> allDatasources = new DatasourceSettings(selectedPath).getMap().keySet();
            Set<String> disabledDatasources = new HashSet<>(allDatasources);
            if(enabledDatasources.contains("*"))
                disabledDatasources= new HashSet<>();
            else
                disabledDatasources.removeAll(enabledDatasources);
            permissionMap.put("disabledDatasources", disabledDatasources);
            sandboxMap.put(name, permissionMap);
        }
        return sandboxMap;
    }

    /**
     * Copies the given map so later changes to the caller's map itself do not reach settings. A
     * null or empty map removes SamlConfig and a non-empty one replaces it whole; the file is
     * written and true returned in every case.
     */
    public boolean updateSamlConfig(Map samlConfig) {
        Map adminSamlConfig = new HashMap<>();
        if(samlConfig != null)
             adminSamlConfig.putAll(samlConfig);

        if(adminSamlConfig.isEmpty() && settings.containsKey("SamlConfig")){
            settings.remove("SamlConfig");
        }else if(!adminSamlConfig.isEmpty()){
            settings.put("SamlConfig", adminSamlConfig);
        }

        serialize(settings, file);
        return true;
    }

    /**
     * Returns the stored SamlConfig map itself, not a copy, so changes to it alter settings in
     * memory and are written by the next update of any kind. Without an entry a new empty map is
     * returned.
     */
    public Map getAdminSamlConfigMap() {
        Map samlConfig = new HashMap<>();
        if(settings.containsKey("SamlConfig") && settings.get("SamlConfig") != null){
            samlConfig = (HashMap<String, Object>) settings.get("SamlConfig");
        }
        return samlConfig;
    }

    /**
     * The seed file sits in the lib directory of the server home, and the property name comes from
     * PasswordUtils. A ServiceException while loading it gives null.
     */
    private String getSeed(){
        try{ 
            Map SeedProps = PasswordUtils.loadSeedForMigration(selectedPath 
                            + File.separator +"lib" + File.separator + PasswordUtils.SEEDFILE);
            return (String)SeedProps.get(PasswordUtils.SEED);
        }catch(ServiceException e){
            return null;
        }
    }

    /**
     * Stores the LDAP settings after splitting the combined credentials value into userbindDN and
     * password, the form getAdminLdapConfigMap reverses. A malformed credentials value returns
     * false before settings or the file change. A null or empty map removes the stored
     * configuration, and anything else replaces it whole.
     */
    public boolean updateLdapConfig(Map ldapConfig) {

        Map adminLdapConfig = new HashMap<>();
        if(ldapConfig != null)
            adminLdapConfig.putAll(ldapConfig);

        if(adminLdapConfig.containsKey("credentials")){
            Map credential = processLdapConfigCredentials((String)ldapConfig.get("credentials"));
            if(credential == null)
                return false;
            adminLdapConfig.put("userbindDN", (String)credential.get("userbindDN"));
            adminLdapConfig.put("password", (String)credential.get("password"));
            adminLdapConfig.remove("credentials");
        }
        if(adminLdapConfig.isEmpty() && settings.containsKey("ldapConfiguration")){
            settings.remove("ldapConfiguration");
        }else if(!adminLdapConfig.isEmpty()){
            settings.put("ldapConfiguration", adminLdapConfig);
        }


        serialize(settings, file);
        return true;
    }

    /**
     * True only when ldapConfiguration holds a non-null value; an empty stored map still counts as
     * present.
     */
    public boolean isLdapConfigPresent(){
       if(settings.get("ldapConfiguration") != null)
            return true;
        return false;
    }

    /**
     * Returns an empty map when nothing is stored, so callers need no null check.
     */
    public Map getAdminLdapConfigMap() {
        Map ldapConfig = new HashMap<>();
        String credential = "";
        if(settings.get("ldapConfiguration") != null) {
            ldapConfig = new HashMap<>((HashMap<String, Object>) settings.get("ldapConfiguration"));
        }
        if(ldapConfig.containsKey("userbindDN")){
            // The stored DN and password are merged into one "userbindDN;password" value, the
            // reverse of updateLdapConfig. This changes a copy, so the map held in settings keeps
            // its stored form.
            credential = (String)ldapConfig.get("userbindDN") + ";" + (String)ldapConfig.get("password");
            ldapConfig.put("credentials", credential);
            ldapConfig.remove("userbindDN");
            ldapConfig.remove("password");
        }
        return ldapConfig;
    }

    public Map processLdapConfigCredentials(String credentials){
        Map processedCred = new HashMap<>();
        // The format is "userbindDN;password". Anything after a second ";" is ignored, so a
        // password containing ";" gets cut short. Fewer than two parts shows an error and returns
        // null; updateLdapConfig then saves nothing and returns false.
        String[] credential = credentials.split(";");
        if (credential.length < 2) {
            MessageHandler.getInstance().showError(Messages.getString("LDAPCONFIG.credentialFormat"));
            return null;
        }
        // Both parts are trimmed. Example: "cn=admin ; s3cret" gives userbindDN "cn=admin" and
        // password "s3cret".
        processedCred.put("userbindDN", credential[0].trim());
        processedCred.put("password", credential[1].trim());
        return processedCred;
    }

    /**
     * A read-only view of the live settings rather than a copy, so it reflects later updates;
     * nested maps inside it remain changeable.
     */
    public Map getMap() {
        return Collections.unmodifiableMap(settings);
    }

    /**
     * Flattens the top-level security flags and the passkey and client certificate sub-maps into
     * one read-only map under caller-facing names. Missing flags read as false, and string flags
     * become Booleans, where Boolean.valueOf turns only a case-insensitive "true" into true.
     * Sub-map fields missing from the file fall back to the defaults declared above.
     */
    public Map getSecurityConfigMap(){
        Map<String, Object> securityConfigMap = new HashMap<>();
        for(String s:securityConfigSettings){
            Object val = settings.containsKey(s) ? settings.get(s):false;
            if(val instanceof String && !s.equalsIgnoreCase("externalAuth"))
                val = Boolean.valueOf((String)val);
            // externalAuth is the one string-valued setting; when it is absent, the false
            // placeholder from above makes it "NONE", and a stored Boolean does the same.
            if(s.equalsIgnoreCase("externalAuth") && val instanceof Boolean)
                val ="NONE";
            securityConfigMap.put(s,val);
        }
        // Load Passkey config
        Map passkeyConfig = settings.containsKey(PASSKEY_CONFIG_KEY)
                ? (Map) settings.get(PASSKEY_CONFIG_KEY) : new HashMap<>();
        // Example: with no PasskeyConfig stored, the caller sees passkeyChallengeStore "memory",
        // passkeyChallengeTimeout 60 and passkeychallengeDatasource as an empty string.
        securityConfigMap.put(PASSKEY_CHALLENGE_STORE,
                passkeyConfig.getOrDefault(PASSKEY_INTERNAL_STORE,
                        DEFAULT_PASSKEY_CHALLENGE_STORE));
        securityConfigMap.put(PASSKEY_CHALLENGE_TIMEOUT,
                passkeyConfig.getOrDefault(PASSKEY_INTERNAL_TIMEOUT,
                        DEFAULT_PASSKEY_CHALLENGE_TIMEOUT));
        securityConfigMap.put(PASSKEY_DATASOURCE,
                passkeyConfig.getOrDefault(PASSKEY_INTERNAL_DATASOURCE,
                        DEFAULT_PASSKEY_DATASOURCE));
        // Load ClientCert config
        Map clientCertConfig = settings.containsKey(CLIENT_CERT_CONFIG_KEY)
                ? (Map) settings.get(CLIENT_CERT_CONFIG_KEY) : new HashMap<>();
        // Client certificate fields follow the same pattern and come back as stored;
        // updateSecurityConfigData saves the three flags as Booleans and the header and criteria
        // as strings.
        securityConfigMap.put(CLIENT_CERT_ENABLED,
                clientCertConfig.getOrDefault(CLIENT_CERT_INTERNAL_ENABLED,
                        DEFAULT_CLIENT_CERT_ENABLED));
        securityConfigMap.put(CLIENT_CERT_ROOT_ADMIN_ENABLED,
                clientCertConfig.getOrDefault(CLIENT_CERT_INTERNAL_ROOT_ADMIN_ENABLED,
                        DEFAULT_CLIENT_CERT_ROOT_ADMIN_ENABLED));
        securityConfigMap.put(CLIENT_CERT_USE_CGI,
                clientCertConfig.getOrDefault(CLIENT_CERT_INTERNAL_USE_CGI,
                        DEFAULT_CLIENT_CERT_USE_CGI));
        securityConfigMap.put(CLIENT_CERT_SUBJECT_HEADER,
                clientCertConfig.getOrDefault(CLIENT_CERT_INTERNAL_SUBJECT_HEADER,
                        DEFAULT_CLIENT_CERT_SUBJECT_HEADER));
        securityConfigMap.put(CLIENT_CERT_MATCH_CRITERIA,
                clientCertConfig.getOrDefault(CLIENT_CERT_INTERNAL_MATCH_CRITERIA,
                        DEFAULT_CLIENT_CERT_MATCH_CRITERIA));
        return Collections.unmodifiableMap(securityConfigMap);
    }

    /**
     * Writes back only the listed keys the map contains, so omitted flags keep their stored
     * values. The two RDS flags are stored as strings such as "true", the others as the caller's
     * objects. Passkey and client certificate fields are merged into copies of the stored
     * sub-maps, so a partial update keeps the other fields, and each copy replaces its sub-map
     * only when at least one of its keys is present.
     */
    public boolean updateSecurityConfigData(Map<String, Object>  map){
        for(String s:securityConfigSettings){
            if(map.containsKey(s)){
                Object val = map.get(s);
                if(s.equalsIgnoreCase("rds.security.enabled") ||
                        s.equalsIgnoreCase("rds.enabled"))
                    val = String.valueOf(val);
                settings.put(s,val);
            }
        }
        // Save Passkey config
        if (map.containsKey(PASSKEY_CHALLENGE_STORE)
                || map.containsKey(PASSKEY_CHALLENGE_TIMEOUT)
                || map.containsKey(PASSKEY_DATASOURCE)) {
            Map<String, Object> passkeyConfig = settings.containsKey(PASSKEY_CONFIG_KEY)
                    ? new HashMap<>((Map) settings.get(PASSKEY_CONFIG_KEY)) : new HashMap<>();
            if (map.containsKey(PASSKEY_CHALLENGE_STORE)) {
                passkeyConfig.put(PASSKEY_INTERNAL_STORE,
                        String.valueOf(map.get(PASSKEY_CHALLENGE_STORE)));
            }
            // A Number is truncated to int, so 90.7 becomes 90; any other value is parsed as text,
            // and a non-numeric one such as "abc" throws NumberFormatException before the file is
            // written, though earlier in-memory changes stay in settings.
            if (map.containsKey(PASSKEY_CHALLENGE_TIMEOUT)) {
                Object ttl = map.get(PASSKEY_CHALLENGE_TIMEOUT);
                passkeyConfig.put(PASSKEY_INTERNAL_TIMEOUT,
                        (ttl instanceof Number)
                                ? ((Number) ttl).intValue()
                                : Integer.parseInt(String.valueOf(ttl)));
            }
            if (map.containsKey(PASSKEY_DATASOURCE)) {
                passkeyConfig.put(PASSKEY_INTERNAL_DATASOURCE,
                        String.valueOf(map.get(PASSKEY_DATASOURCE)));
            }
            settings.put(PASSKEY_CONFIG_KEY, passkeyConfig);
        }

        // Save ClientCert config
        if (map.containsKey(CLIENT_CERT_ENABLED)
                || map.containsKey(CLIENT_CERT_ROOT_ADMIN_ENABLED)
                || map.containsKey(CLIENT_CERT_USE_CGI)
                || map.containsKey(CLIENT_CERT_SUBJECT_HEADER)
                || map.containsKey(CLIENT_CERT_MATCH_CRITERIA)) {
            Map<String, Object> clientCertConfig = settings.containsKey(CLIENT_CERT_CONFIG_KEY)
                    ? new HashMap<>((Map) settings.get(CLIENT_CERT_CONFIG_KEY)) : new HashMap<>();
            // Flags accept a Boolean or text; Boolean.parseBoolean treats only a case-insensitive
            // "true" as true, so "yes" or null stores false.
            if (map.containsKey(CLIENT_CERT_ENABLED)) {
                Object val = map.get(CLIENT_CERT_ENABLED);
                clientCertConfig.put(CLIENT_CERT_INTERNAL_ENABLED,
                        (val instanceof Boolean) ? (Boolean) val : Boolean.parseBoolean(String.valueOf(val)));
            }
            if (map.containsKey(CLIENT_CERT_ROOT_ADMIN_ENABLED)) {
                Object val = map.get(CLIENT_CERT_ROOT_ADMIN_ENABLED);
                clientCertConfig.put(CLIENT_CERT_INTERNAL_ROOT_ADMIN_ENABLED,
                        (val instanceof Boolean) ? (Boolean) val : Boolean.parseBoolean(String.valueOf(val)));
            }
            if (map.containsKey(CLIENT_CERT_USE_CGI)) {
                Object val = map.get(CLIENT_CERT_USE_CGI);
                clientCertConfig.put(CLIENT_CERT_INTERNAL_USE_CGI,
                        (val instanceof Boolean) ? (Boolean) val : Boolean.parseBoolean(String.valueOf(val)));
            }
            // Null header and criteria values are stored as empty strings rather than the text
            // "null" that String.valueOf would give.
            if (map.containsKey(CLIENT_CERT_SUBJECT_HEADER)) {
                Object headerVal = map.get(CLIENT_CERT_SUBJECT_HEADER);
                clientCertConfig.put(CLIENT_CERT_INTERNAL_SUBJECT_HEADER,
                        headerVal != null ? String.valueOf(headerVal) : "");
            }
            if (map.containsKey(CLIENT_CERT_MATCH_CRITERIA)) {
                Object criteriaVal = map.get(CLIENT_CERT_MATCH_CRITERIA);
                clientCertConfig.put(CLIENT_CERT_INTERNAL_MATCH_CRITERIA,
                        criteriaVal != null ? String.valueOf(criteriaVal) : "");
            }
            settings.put(CLIENT_CERT_CONFIG_KEY, clientCertConfig);
        }

        // Runs whether or not the map has the key, so callers must always send the current IP set;
        // otherwise the stored list is replaced by what StringUtils.join returns for null.
        Set<String> allowedAdminIp = (Set<String>) map.get("allowedAdminIPList");
        settings.put("allowedAdminIPList",
                StringUtils.join(allowedAdminIp,","));
        serialize(settings, file);
        return true;
    }

    /**
     * Ensures the administrator directories, CFIDE and WEB-INF, each have a sandbox, adding one
     * with broad grants only when none exists, then records the new status. A change of status
     * outside a JEE deployment also edits the JVM arguments, adding or removing the security
     * manager and policy settings; JEE deployments keep their JVM arguments as they are.
     */
    public boolean updateSandboxEnabledStatus(boolean value){
        boolean oldSandboxStatus;
        ConfigMap contexts = settings !=null && settings.get("contexts") != null ? (ConfigMap) settings.get("contexts") : new ConfigMap();
        ConfigMap sandboxes = contexts !=null && contexts.get("/") != null ? (ConfigMap) contexts.get("/") : new ConfigMap();
        String cfide = "";
        String webinf = "";
        // In a JEE deployment selectedPath lies inside WEB-INF, so its parent is the WEB-INF key
        // and CFIDE is looked up in its grandparent. Example for a standalone home
        // "/opt/srv/cfusion": the keys become "/opt/srv/cfusion/wwwroot/CFIDE/" and
        // "/opt/srv/cfusion/wwwroot/WEB-INF/".
        if(Util.isJEEDeployment(selectedPath)){
            cfide = new File(new File(selectedPath).getParent()).getParent() +
                    File.separator + "CFIDE" + File.separator;
            webinf = new File(selectedPath).getParent() + File.separator;
        } else {
            cfide = selectedPath + File.separator + "wwwroot" + File.separator + "CFIDE" + File.separator;
            webinf = selectedPath + File.separator + "wwwroot" + File.separator + "WEB-INF" + File.separator;
        }
        // Existing sandboxes for these paths are left as they are, so turning the status on again
        // never resets their permissions.
        if(sandboxes.get(cfide) == null){
            sandboxes.put(cfide, generateSandboxAdminMap());
        }
        if(sandboxes.get(webinf) == null){
            sandboxes.put(webinf, generateSandboxAdminMap());
        }
        contexts.put("/", sandboxes);
        settings.put("contexts", contexts );
        // The stored status must be a Boolean; the JVM arguments change only when the requested
        // value differs from it.
        oldSandboxStatus = (boolean)settings.get("sbs.security.enabled");
        if(oldSandboxStatus != value && !Util.isJEEDeployment(selectedPath)) {
            JvmSettings jvmSettings = new JvmSettings(selectedPath);
            if(value == true){
                Map map = new HashMap();
                // The three arguments enable the security manager and point the security and JAAS
                // policies at coldfusion.policy and neo_jaas.policy in the server's lib directory.
                // The JVM settings are changed before the status is saved, so a failure there
                // leaves the stored status unchanged.
                map.put("jvmArgs","-Djava.security.manager " + "-Djava.security.policy=" + selectedPath + File.separator + "lib" + File.separator + "coldfusion.policy " + "-Djava.security.auth.policy=" + selectedPath + File.separator + "lib" + File.separator + "neo_jaas.policy");
                jvmSettings.addService(map);
            }
            else{
                jvmSettings.deleteSandboxArgs();
            }
        }
        settings.put("sbs.security.enabled", value);
        serialize(settings, file);
        return true;
    }

    /**
     * Returns the flag as text; an absent entry yields "null".
     */
    public String getSandboxEnabledStatus(){
        return String.valueOf(settings.get("sbs.security.enabled"));
    }

    /**
     * Replaces every sandbox under "/" with the ones in the map, so a sandbox left out of the map
     * is deleted, including the administrator ones updateSandboxEnabledStatus adds. fillMap adds
     * empty sets to the caller's own sandbox maps before mapToVector converts each one.
     */
    public boolean updateSandboxData(Map map, String selectedPath, boolean isAdminReservedPath) {
        ConfigMap contexts = settings.get("contexts") != null ? (ConfigMap) settings.get("contexts") : new ConfigMap();
        ConfigMap sandboxes = (ConfigMap) contexts.get("/");

        ConfigMap rootMap = new ConfigMap();
        for(Object o: map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String name = (String) entry.getKey();
            HashMap<String, Object> sandboxMap = (HashMap<String, Object>) entry.getValue();

            fillMap(sandboxMap, Category.SANDBOX);
            Vector sandboxList = mapToVector(sandboxMap);
            rootMap.put(name, sandboxList);
        }
        contexts.put("/", rootMap);
        settings.put("contexts",contexts);
        serialize(settings, file);
        return true;
    }

    /**
     * Reverses getSandboxMap for one sandbox, turning its per-class sets back into permission
     * Structs. The derived keys enabledFunctions, enabledTags, disabledDatasources and
     * disabledRuntimePermissions are skipped, since only the disabled function and tag sets and
     * the granted sets are stored.
     */
    private Vector mapToVector(Object value) {
        Vector sandboxList = new Vector<>();
        Map map = (Map) value;
        for(Object o: map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            Object val = entry.getValue();
            if (!"enabledFunctions".equalsIgnoreCase(key) && !"enabledTags".equalsIgnoreCase(key)
            && !"disabledDatasources".equalsIgnoreCase(key) && !"disabledRuntimePermissions".equalsIgnoreCase(key)) {
                if ("coldfusion.runtime.FunctionPermission".equalsIgnoreCase(key) ||
                        "coldfusion.tagext.GenericTagPermission".equalsIgnoreCase(key)) {
                    // An empty disabled set is stored as "*", which getSandboxMap reads as nothing
                    // disabled; otherwise the names are lowercased after joining. Example:
                    // {"cfexecute","CFObject"} gives "*-cfexecute,cfobject", in the set's
                    // iteration order.
                    String target =  CollectionUtils.isEmpty((Set) val) ? "*" : "*-"+
                            StringUtils.join((Set)val,",").toLowerCase();
                    sandboxList.add(getSandboxStruct(target, "", key));
                    continue;
                }
                if ("coldfusion.sql.DataSourcePermission".equalsIgnoreCase(key)) {
                    // One Struct per datasource name; blank names are skipped.
                    for(String v : (Set<String>) val) {
                        if(StringUtils.isNotBlank(v))
                            sandboxList.add(getSandboxStruct(v, "", key));
                    }
                    continue;
                }
                if("java.io.FilePermission".equalsIgnoreCase(key)){
                    Set<String> set = (Set<String>) val;
                    for(String v : set) {
                        sandboxList.add(getFileSandboxStruct(v));
                    }
                    continue;
                }
                // Other classes use "action;target", and a value without ";" is a target with no
                // action. Example: "connect,resolve;host:80" gives ACTION "connect,resolve" and
                // TARGET "host:80". Parts after a second ";" are dropped, and values that are
                // neither a String nor a Set add nothing.
                if(val instanceof String) {
                    String[] ar = ((String) val).split(";");
                    String target = ar.length == 1 ? ar[0] : ar[1];
                    String action = ar.length == 1 ? "" : ar[0];
                    sandboxList.add(getSandboxStruct(target, action, key));
                }else if(val instanceof Set){
                    Set<String> set = (Set<String>) val;
                    for(String v : set) {
                        String[] ar = v.split(";");
                        String target = ar.length == 1 ? ar[0] : ar[1];
                        String action = ar.length == 1 ? "" : ar[0];
                        sandboxList.add(getSandboxStruct(target, action, key));
                    }
                }

            }
        }
        return sandboxList;
    }

    /**
     * Rebuilds AuthorizedUsers entirely from the map, so users absent from it are removed. Each
     * user's file permissions and datasource grants are merged into one sandboxes Array of
     * Structs, the stored form getUsersMap splits apart again, and roles and exposedServices
     * become Arrays. Several steps change the caller's own maps and sets: fillMap and the
     * description default add entries, and the datasource and role rules below alter their sets.
     */
    public boolean updateUserData(Map map) {
        FastHashtable authorizedUsers = new FastHashtable();
        for(Object o: map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            HashMap userValueMap = new HashMap<>();
            String name = (String) entry.getKey();
            HashMap<String, Object> userMap = (HashMap<String, Object>) entry.getValue();

            fillMap(userMap, Category.USER);
            // A user without a description gets an empty one, so the stored entry always has that
            // key.
            if(!userMap.containsKey("description"))
                userMap.put("description", "");

            for(Map.Entry<String,Object> userEntry :userMap.entrySet()) {
                String key = userEntry.getKey();
                Object val = userEntry.getValue();
                if ("sandboxes".equalsIgnoreCase(key)) {
                    Set<String> list = (Set<String>) val;
                    // The sandboxes and datasources branches both append to the same Array,
                    // whichever the map yields first, so neither overwrites the other.
                    Array array = userValueMap.get("sandboxes") == null
                            ? new Array() : (Array) userValueMap.get("sandboxes");
                    for (String v : list) {
                        Struct sandboxStruct = getFileSandboxStruct(v);
                        array.add(sandboxStruct);
                    }
                    userValueMap.put("sandboxes", array);
                    continue;
                }
                if ("datasources".equalsIgnoreCase(key)) {
                    Set<String> list = (Set<String>) val;
                    Array array = userValueMap.get("sandboxes") == null
                            ? new Array() : (Array) userValueMap.get("sandboxes");
                    // A "*" grant makes every other datasource name redundant, so the set is cut
                    // to "*" alone before Structs are made.
                    if(list.contains("*")){
                        list.clear();
                        list.add("*");
                    }
                    for (String v : list) {
                        Struct sandboxStruct = getSandboxStruct(v, "",
                                "coldfusion.sql.DataSourcePermission");
                        array.add(sandboxStruct);
                    }
                    userValueMap.put("sandboxes", array);
                    continue;
                }
                if ("exposedServices".toLowerCase().equalsIgnoreCase(key)) {
                    Array array = new Array();
                    Set<String> list = (Set<String>) val;
                    for (String v : list) {
                        array.add(v);
                    }
                    userValueMap.put("exposedServices", array);
                    continue;
                }

                if ("roles".equalsIgnoreCase(key)) {
                    Array array = new Array();
                    Set<String> list = (Set<String>) val;
                    // Holding coldfusion.administrator also adds coldfusion.adminapi to the roles;
                    // the set ignores the addition if it is already there.
                    if(list.contains("coldfusion.administrator"))
                        list.add("coldfusion.adminapi");
                    for (String v : list) {
                        array.add(v);
                    }
                    userValueMap.put("roles", array);
                    continue;
                }
                userValueMap.put(key, val);
            }

            authorizedUsers.put(name, userValueMap);
        }
        settings.put("AuthorizedUsers",authorizedUsers);
        serialize(settings, file);
        return true;
    }

    /**
     * Returns the key names of a properties resource read from cfusion.jar, looking first in
     * currentCFHome/lib and then in the lib directory beside currentCFHome. A new class loader
     * over that jar, with this class's loader as parent, serves the resource, so a copy on the
     * parent's path is found first. An IOException is logged and gives an empty set.
     */
    public Set<String> loadResource(String currentCFHome, String propFilePath){
        String cfusionJar = currentCFHome +File.separator + "lib" + File.separator + "cfusion.jar";
        if(!new File(cfusionJar).exists()) {
            cfusionJar =
                    currentCFHome +File.separator + ".." + File.separator + "lib" + File.separator + "cfusion.jar";
        }
        try {
            URLClassLoader
                    child =
                    new URLClassLoader(new URL[] {new File(cfusionJar).toURI().toURL()},
                            this.getClass().getClassLoader());
            InputStream
                    builtInRolesStream = child.getResourceAsStream(propFilePath);
            Properties cfRolesProps = new Properties();
            cfRolesProps.load(builtInRolesStream);
            // Only keys are kept; values in the properties file are ignored. Example: a line
            // "role1=desc" contributes "role1".
            return Collections.list(cfRolesProps.keys()).stream().map(v -> (String)v).collect(Collectors.toSet());
        } catch (IOException io){
            logger.error("Failed to load built-in properties", io);
        }
        return new HashSet<>();
    }

    /**
     * Parses a file permission written by getUsersMap or getSandboxMap. Text before the first ":"
     * is the action code and the rest is the path; without ":" the action is empty and the whole
     * string is the path. Example: "rw:C:\data" gives code "rw" and path "C:\data", and "*" alone
     * becomes "<<ALL FILES>>". Util.getFilePermissionsValue turns the code into the stored ACTION.
     */
    private Struct getFileSandboxStruct(String v){
        String p = v.substring(0,(v.indexOf(":") == -1) ? 0 : v.indexOf(":"));
        String file = v.substring(v.indexOf(":") + 1);
        Struct sandboxStruct = new Struct();
        sandboxStruct.put("TARGET", file.equals("*") ? "<<ALL FILES>>": file);
        sandboxStruct.put("ACTION", Util.getFilePermissionsValue(p));
        sandboxStruct.put("CLASS", "java.io.FilePermission");
        return sandboxStruct;
    }

    /**
     * Hashes the new seed with SHA-256 and keeps the first 16 characters of the digest, so
     * oldSeedValue must be in that same hashed form for an unchanged seed to be detected and
     * skipped. Otherwise the new seed and algorithm are written to the seed file and every
     * encrypted setting is re-encrypted inside a privileged action. The seed field is updated
     * before either step runs.
     */
    public void setSeed(String seedVal, String oldSeedValue, String algo, String selectedPath) throws Exception {
        if(seedVal!=null){
            String digest = SecurityUtils.hash(seedVal, "SHA-256", "", "");
            seedVal = digest.substring(0,16);
        }
        if(seedVal.equals(oldSeedValue))
            return ;

        String finalSeedVal = seedVal;
        String finalOldSeedValue = oldSeedValue;
        seedProperties = new Properties();
        seed = finalSeedVal;
        // The seed file is written before re-encryption starts, so if re-encryption stops part way
        // the file already holds the new seed while some settings are still encrypted under the
        // old one.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                seedProperties.setProperty(PasswordUtils.SEED, finalSeedVal);
                seedProperties.setProperty(PasswordUtils.ALGORITHM, algo);
                storeSeedProperties(selectedPath);
                updateEncryptedSettingsWithNewSeed(finalOldSeedValue, finalSeedVal, selectedPath);
                return null;
            }
        });
    }

    /**
     * Writes seedProperties to lib under the seed file name. A hidden file is made normal first,
     * written, then hidden again; owner read and write are set before writing and Unix mode 600
     * after. A write failure becomes a CFSetupException, while failures of the final mode and
     * attribute steps are ignored.
     */
    private final void storeSeedProperties(String selectedPath) {
        FileOutputStream foutput = null;
        final String SEEDFILEPATH = selectedPath + File.separatorChar + "lib" + File.separatorChar + PasswordUtils.SEEDFILE;
        File seedPropertiesFile = new File(SEEDFILEPATH);
        boolean isHidden = seedPropertiesFile.isHidden();
 
        try{
            if(isHidden){
                FileUtils.setFileAttributes(seedPropertiesFile, "NORMAL");
            }
            seedPropertiesFile.setExecutable(false, false);
            seedPropertiesFile.setReadable(true, true);
            seedPropertiesFile.setWritable(true, true);
            foutput = new FileOutputStream(seedPropertiesFile);
            seedProperties.store(foutput, null);            
        } catch (Exception ex) {
            throw new CFSetupException(ex);
        } finally {
            if (foutput != null) {
                try {
                    foutput.close();
                } catch (Exception ignored) {}
            }
        }
        try{
            FileUtils.setUnixModes(SEEDFILEPATH, 600);/* Modify permission of seed.props to 600 */
            if(isHidden){
                FileUtils.setFileAttributes(seedPropertiesFile, "HIDDEN");
            }
        } catch (Exception ex) {}
    }

    public void updateEncryptedSettingsWithNewSeed(String oldSeed, String seed, String selectedPath) {
        // Messages are silenced while settings are saved one by one. The finally block restores
        // them even if a step fails. Any exception stops the remaining re-encryption and is
        // passed on to the caller.
        EntryPoint.isSilent = true;
        // The categories come from the validation rules, so a category with encrypted fields is
        // covered once its fields are declared there.
        Set<Category> settingsWithEnccryptedFields = SettingValidation.getInstance().
                getCategoriesWithEncryptedFields();
        MessageHandler.getInstance().showInfo(Messages.getString("encryptingWithNewSeed"));
        try {
            for(Category category : settingsWithEnccryptedFields){
                // A setting reads its stored values under the old seed and writes them back under
                // the new one, which PasswordUtils then keeps.
                PasswordUtils.getInstance(selectedPath).setSeedValue(oldSeed);
                GenericSetting genericSetting =  SettingInstanceProvider.getInstance().
                    getSettingInstanceFromCFHome(selectedPath, category, false);
                PasswordUtils.getInstance().setSeedValue(seed);
                    // A category with no declared encrypted fields gets an empty set and is
                    // skipped.
                    Set<String> encryptedFields = (Set) Optional.ofNullable(
                        SettingValidation.getInstance().getEncryptedFields(
                                genericSetting.getCategory())).orElse(new HashSet<>());
                for(String settingKey : encryptedFields){
                    String currValue = "";
                    // Multi-level settings hold one value per service name and are re-encrypted
                    // entry by entry; the SOLR category is handled as a single-level setting with
                    // a null service.
                    if(genericSetting instanceof MultilevelSetting && 
                    genericSetting.getCategory() != Category.SOLR){
                        Map<String , ?> map = genericSetting.getMap();
                        for(String service : map.keySet()){
                            currValue = genericSetting.getSetting(settingKey, service);
                            // Blank values and the literal text "null" are left as they are, since
                            // there is nothing to re-encrypt.
                            if(StringUtils.isNotBlank(currValue) && 
                            !"null".equalsIgnoreCase(currValue))
                                genericSetting.setSetting(settingKey, PasswordUtils.reEncryptWithNewSeed(
                                                        currValue, oldSeed, seed), service);
                        }
                    }else{
                        currValue = genericSetting.getSetting(settingKey, null);
                        if(StringUtils.isNotBlank(currValue) && 
                        !"null".equalsIgnoreCase(currValue))
                            genericSetting.setSetting(settingKey, PasswordUtils.reEncryptWithNewSeed(
                                                currValue, oldSeed, seed), null);
                    }
                }
            }
            // The RDS password is decrypted with the old seed and handed back with the new seed as
            // the third argument.
            AdminPasswordSettings passwordsSettings = (AdminPasswordSettings)SettingInstanceProvider.getInstance().
            getSettingInstanceFromCFHome(selectedPath, Category.SECURITY, false);
            passwordsSettings.setSetting("rdspassword", PasswordUtils.decryptPassword(passwordsSettings.getRdspassword(),oldSeed), seed);

            AdminLdapConfigSettings ldapSettings = (AdminLdapConfigSettings)SettingInstanceProvider.getInstance().
            getSettingInstanceFromCFHome(selectedPath, Category.LDAPCONFIG, false);
            // When LDAP credentials exist, the password is decrypted with the old seed and set
            // again as the combined "userbindDN;password" value, the same form updateLdapConfig
            // accepts.
            Map credentials = ldapSettings.getCredentials();
            if(credentials !=null){
                String userbindDN = (String) credentials.get("userbindDN");
                String newPassword = PasswordUtils.decryptPassword((String)credentials.get("password"), oldSeed);
                ldapSettings.setSetting("credentials", userbindDN+";"+newPassword, "");
           }
            // The GraphQL services encrypt their header values themselves: each is told the old
            // seed and then the new one, and re-encrypts its own file.
            SettingInstanceProvider provider = SettingInstanceProvider.getInstance();
            for (Observer graphQLService : new Observer[] {
                    new GraphQLClientConfigService(provider.getSettingInstanceFromCFHome(selectedPath, Category.GRAPHQLCLIENTCONFIG, false).getXMLFileObject()),
                    new GraphQLServiceConfigService(provider.getSettingInstanceFromCFHome(selectedPath, Category.GRAPHQLSERVICECONFIG, false).getXMLFileObject())}) {
                graphQLService.update(PasswordUtils.getInstance(), oldSeed);
                graphQLService.update(PasswordUtils.getInstance(), seed);
            }
        } catch (Exception e) {
            throw new CFSetupException(e);
        } finally {
            EntryPoint.isSilent = false;
        }
    }

    /**
     * Builds the three-field Struct used for every stored permission, with the same CLASS, TARGET
     * and ACTION keys that getUsersMap and getSandboxMap read.
     */
    private Struct getSandboxStruct(String target, String action, String clazz){
        Struct sandboxStruct = new Struct();
        sandboxStruct.put("TARGET", target);
        sandboxStruct.put("ACTION", action);
        sandboxStruct.put("CLASS", clazz);
        return sandboxStruct;
    }

    // Adds an empty set for every unrestricted list setting of the category that the map lacks
    public void fillMap(Map map, Category category) {
        // A setting is added only when it is a list and not restricted, and keys already in the
        // map keep their values, even null ones. Example: a USER map lacking roles gains an empty
        // roles set if roles is an unrestricted list rule.
        Map<String, ValidationDetails> validationMap =
                SettingValidation.getInstance().getcategoryValidationMap(category);
        for (Map.Entry<String, ValidationDetails> entry : validationMap.entrySet()) {
            String key = entry.getKey();
            ValidationDetails vd = entry.getValue();
            if (!vd.isRestricted() && vd.isList() && !map.containsKey(key)) {
                    map.put(key, new HashSet<>());
            }
        }
    }

    private static Vector generateSandboxAdminMap(){
        Vector vec = new Vector<>();
        vec.add(new Struct());
        ((Struct)vec.get(0)).put("ACTION", "");
        ((Struct)vec.get(0)).put("CLASS", "java.io.SerializablePermission");
        ((Struct)vec.get(0)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(1)).put("ACTION", "read,write");
        ((Struct)vec.get(1)).put("CLASS", "java.util.PropertyPermission");
        ((Struct)vec.get(1)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(2)).put("ACTION", "");
        ((Struct)vec.get(2)).put("CLASS", "java.net.NetPermission");
        ((Struct)vec.get(2)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(3)).put("ACTION", "");
        ((Struct)vec.get(3)).put("CLASS", "java.sql.SQLPermission");
        ((Struct)vec.get(3)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(4)).put("ACTION", "");
        ((Struct)vec.get(4)).put("CLASS", "java.security.SecurityPermission");
        ((Struct)vec.get(4)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(5)).put("ACTION", "connect,resolve");
        ((Struct)vec.get(5)).put("CLASS", "java.net.SocketPermission");
        ((Struct)vec.get(5)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(6)).put("ACTION", "");
        ((Struct)vec.get(6)).put("CLASS", "java.lang.RuntimePermission");
        ((Struct)vec.get(6)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(7)).put("ACTION", "");
        ((Struct)vec.get(7)).put("CLASS", "coldfusion.sql.DataSourcePermission");
        ((Struct)vec.get(7)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(8)).put("ACTION", "read,write,execute,delete");
        ((Struct)vec.get(8)).put("CLASS", "java.io.FilePermission");
        ((Struct)vec.get(8)).put("TARGET", "<<ALL FILES>>");
        vec.add(new Struct());
        ((Struct)vec.get(9)).put("ACTION", "read,write,execute,delete");
        ((Struct)vec.get(9)).put("CLASS", "coldfusion.vfs.VFilePermission");
        ((Struct)vec.get(9)).put("TARGET", "ram:///-");
        vec.add(new Struct());
        ((Struct)vec.get(10)).put("ACTION", "read,write,execute,delete");
        ((Struct)vec.get(10)).put("CLASS", "coldfusion.vfs.VFilePermission");
        ((Struct)vec.get(10)).put("TARGET", "ram:///");
        vec.add(new Struct());
        ((Struct)vec.get(11)).put("ACTION", "");
        ((Struct)vec.get(11)).put("CLASS", "coldfusion.runtime.FunctionPermission");
        ((Struct)vec.get(11)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(12)).put("ACTION", "");
        ((Struct)vec.get(12)).put("CLASS", "org.osgi.framework.AdminPermission");
        ((Struct)vec.get(12)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(13)).put("ACTION", "get,register");
        ((Struct)vec.get(13)).put("CLASS", "org.osgi.framework.ServicePermission");
        ((Struct)vec.get(13)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(14)).put("ACTION", "");
        ((Struct)vec.get(14)).put("CLASS", "java.lang.reflect.ReflectPermission");
        ((Struct)vec.get(14)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(15)).put("ACTION", "");
        ((Struct)vec.get(15)).put("CLASS", "coldfusion.tagext.GenericTagPermission");
        ((Struct)vec.get(15)).put("TARGET", "*");
        vec.add(new Struct());
        ((Struct)vec.get(16)).put("ACTION", "");
        ((Struct)vec.get(16)).put("CLASS", "coldfusion.tagext.lang.ModulePermission");
        ((Struct)vec.get(16)).put("TARGET", "*");
        return vec;
    }

    /**
     * Fills a null target with "*" and a null action with an empty string, so the returned Struct
     * always has all three keys set.
     */
    private Struct getRuntimePermissionStruct(String target, String action){
        if(target == null) {
            target = "*";
        }
        if(action == null) {
            action = "";
        }
        Struct struct = new Struct();
        struct.put("CLASS", "java.lang.RuntimePermission");
        struct.put("TARGET", target);
        struct.put("ACTION", action);
        return struct;
    }

    public static boolean isRestrictedPath(String path){
        return "ram:///-".equalsIgnoreCase(path) || "ram:///".equalsIgnoreCase(path) ||
                "ALL FILES".equalsIgnoreCase(path);
    }
}
