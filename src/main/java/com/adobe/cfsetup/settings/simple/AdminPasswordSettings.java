/*
 * Reads and writes the administrator and RDS passwords and the security settings of the server
 * instance at a given path. Passwords live in lib/password.properties, which is loaded once into a
 * Properties object and rewritten in full on each password change. Other security values come from
 * a SecurityService built on the lib security file and are cached in a case-insensitive map.
 * populateMap folds the stored enable and user-id flag pairs into adminAuthType and rdsAuthType
 * values, and setSetting expands them back before writing. Switching secureprofile.enabled swaps
 * several other setting groups between saved and secure defaults, and the allowed admin IP list
 * can be validated, extended or pruned.
 */
package com.adobe.cfsetup.settings.simple;

import coldfusion.security.SecurityUtils;
import coldfusion.server.ConfigMap;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.ClientVariableSettings;
import com.adobe.cfsetup.settings.DebugSettings;
import com.adobe.cfsetup.settings.RuntimeSettings;
import com.adobe.cfsetup.settings.service.SecureProfileService;
import com.adobe.cfsetup.settings.service.SecurityService;
import com.adobe.cfsetup.validation.SettingValidation;
import com.adobe.cfsetup.validation.ValidationDetails;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class manages adminpassword and rdspassword on adobe coldfusion server present at given filepath
 */
public class AdminPasswordSettings extends MultiConfigurationBase implements MultilevelSetting {

    private static final Logger logger = LoggerFactory.getLogger(AdminPasswordSettings.class);
    private static final String ADMIN = "adminpassword";
    private static final String ENCRYPTED = "encrypted";
    private static final String PASSWORD = "password";
    public static final String RDSPASSWORD = "rdspassword";
    public static final String ALGORITHM = "algorithm";
    /**
     * Absolute path of lib/password.properties under the instance path; setSetting truncates and
     * rewrites this file on each password change.
     */
    private String adminPasswordFilePath;
    private static final String ADMIN_PASSWORD_PROPERTIES = "password.properties";
    private static final String ADMIN_USERID_ROOT_SALT = "admin.userid.root.salt";
	/**
	 * In-memory copy of password.properties. It stays empty if the file could not be read, so the
	 * encrypted flag then reads as false.
	 */
	private Properties properties;
	private final SecurityService securityService;
	private File securityFile;
	private String seed;
	/**
	 * Seeds shorter than this are rejected by setSetting; a 7-character seed fails and an
	 * 8-character one is accepted.
	 */
	private final int SEED_LENGTH_MIN = 8;
	/**
	 * Cached, case-insensitive view of the security settings, with the auth-type flags folded into
	 * adminAuthType and rdsAuthType. Writers replace it with a new map only after the server data
	 * has been updated.
	 */
	private Map<String, Object> securityConfigMap;
	
	/**
	 * Constructor which gives handle to password.properties file
	 * @param selectedPath instance path on which coldfusion server is present
	 */
	public AdminPasswordSettings(String selectedPath) {
		super(selectedPath);
		// Both files sit in the instance's lib directory; the security file name comes from the
		// SECURITY category.
		this.securityFile = new File(this.selectedPath + File.separator + "lib" + File.separator+Category.SECURITY.getFileName());
		this.adminPasswordFilePath = this.selectedPath + File.separator + "lib" + File.separator
				+ ADMIN_PASSWORD_PROPERTIES;
		this.properties = new Properties();
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(adminPasswordFilePath)))) {
			properties.load(reader);
		} catch (IOException e) {
			// A read failure is only logged, so construction continues with empty properties
			// rather than failing.
			logger.error("unable to read properties file from :" + adminPasswordFilePath);
		}
		// The service must exist before populateMap runs, because populateMap reads all of its
		// data from it.
		this.securityService = new SecurityService(securityFile, this.selectedPath);
		seed = getSeed();
		populateMap();
	}
	
	/**
	 * Returns a case-insensitive copy of the current security settings
	 * @return map object with all current security settings
	 */
	@Override
	public Map<String, Object> getMap() {
		// The copy is shallow: set values such as allowedAdminIPList are the same objects that the
		// cached map holds, so changing them through the copy changes the cache too.
		Map<String, Object> currentMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		this.securityConfigMap.forEach(currentMap::put);
		return currentMap;
	}

	
	@Override
	public void populateMap() {
		Map<String, Object> currentMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		currentMap.putAll(securityService.getSecurityConfigMap());
		// The casts require each flag to be present and stored as a Boolean; a missing key makes
		// unboxing throw.
		boolean adminSecurityEnabled = (boolean) currentMap.get("admin.security.enabled");
		boolean adminUserIdRequired = (boolean) currentMap.get("admin.userid.required");
		// The two admin flags collapse into one value, for example enabled=true and
		// userid.required=false give SINGLEUSER. The raw flags are then removed so only the
		// combined form is exposed.
		currentMap.put("adminAuthType", getType(adminSecurityEnabled, adminUserIdRequired));
		currentMap.remove("admin.security.enabled");
		currentMap.remove("admin.userid.required");

		boolean rdsSecurityEnabled = (boolean) currentMap.get("rds.security.enabled");
		boolean rdsUserIdRequired = (boolean) currentMap.get("rds.security.usesinglerdspassword");
		// The single-password flag is negated because getType treats its second argument as
		// "per-user"; enabled=true with usesinglerdspassword=true gives SINGLEUSER.
		currentMap.put("rdsAuthType", getType(rdsSecurityEnabled, !rdsUserIdRequired));
		currentMap.remove("rds.security.enabled");
		currentMap.remove("rds.security.usesinglerdspassword");

		currentMap.putAll(securityService.getIpMap());
		
		this.securityConfigMap = currentMap;
	}

	/**
	 * Returns the specific property from map
	 * @param command name of the setting
	 * @param category unused
	 * @return value of the setting; sets are returned sorted and comma separated
	 */
	@Override
	public  String getSetting(String command, String category) {
		// The lookup ignores case because the cached map is always a CASE_INSENSITIVE_ORDER
		// TreeMap.
		if (securityConfigMap.containsKey(command)) {
			Object object = securityConfigMap.get(command);
			if (object instanceof Set) {
				// Sets are sorted before joining so the output is stable, for example {"b","a"}
				// prints as "a,b".
				return StringUtils.join(new TreeSet<String>((Set) object), ",");
			} else {
				return String.valueOf(object);
			}
		} else {
			// The error message shows the name the user typed, found through ProposedSetting,
			// rather than the internal key.
			throw new CFSetupException(
					Messages.getString("operationNotSupported2", ProposedSetting.getInstance().getUserDefinedValue(Category.SECURITY, command)));
		}
	}

	public  String getSetting(String command, String category, String server) {
		return null;
	}

	
	/**
	 * Sets the property in server and also to map object 
	 * @param command name of the setting being set
	 * @param value new value of property being set
	 * @param category unused
	 * @return true: if setting set successfully false: if setting set unsuccessfully
	 */
	@Override
	public boolean setSetting(String command, Object value, String category) {
		// The value is turned into a string up front; the seed, password and externalAuth paths
		// all use this string.
		String password = String.valueOf(value);
		if ("seed".equalsIgnoreCase(command)) {
			if (password.length() < SEED_LENGTH_MIN) {
				MessageHandler.getInstance().showError(Messages.getString("seedLengthInvalid", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "seed"),
						String.valueOf(SEED_LENGTH_MIN)));
				return false;
			}
			try {
				// The existing seed and algorithm are read from the seed file and handed to
				// setSeed together with the new seed. Any failure, including a missing file,
				// returns false without a message.
				Map SeedProps = PasswordUtils.loadSeedForMigration(
						selectedPath + File.separator + "lib" + File.separator + PasswordUtils.SEEDFILE);
				securityService.setSeed(password, (String) SeedProps.get(PasswordUtils.SEED), (String) SeedProps.get(PasswordUtils.ALGORITHM),
						selectedPath);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else if (ADMIN.equalsIgnoreCase(command) || RDSPASSWORD.equalsIgnoreCase(command)) {
			if (StringUtils.isBlank(password)) {
				logger.error("password can't be empty");
				MessageHandler.getInstance().showError(Messages.getString("blankPassword"));
				return false;
			}
			if (password.contains("\\")) {
				// Each backslash is doubled before hashing or storing, so a\b is handled as a\\b.
				password = password.replace("\\", "\\\\");
			}
			// The admin password is stored under the "password" key and the RDS password under
			// "rdspassword".
			String key = (ADMIN.equalsIgnoreCase(command)) ? PASSWORD : RDSPASSWORD;
			// If "encrypted" is absent or not "true", Boolean.valueOf gives false and the password
			// is stored as given.
			if (Boolean.valueOf(properties.getProperty(ENCRYPTED))) {
				password = encrypt(password, key);
			}
			// Guards against encrypt returning an empty value. The file has not been opened
			// at this point.
			if (StringUtils.isEmpty(password)) {
				return false;
			}
			// Opening the FileWriter truncates password.properties at once, so it is opened
			// only after the value to store is ready.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(adminPasswordFilePath)));) {
				// The full Properties set is written back, so all other keys loaded at
				// construction are kept in the rewritten file.
				properties.setProperty(key, password);
				properties.store(writer, "");
				return true;
			} catch (IOException e) {
				logger.error("Error in file write" + e);
				return false;
			}

		} else {
			// The other settings are edited on a fresh copy so the cache stays unchanged if
			// validation below returns false.
			Map<String, Object> map = getMap();
			if (value instanceof List)
				value = new HashSet<>((List<? extends String>) value);
            if (command.equalsIgnoreCase("adminAuthType")) {
                String v = (String)value;
                // The auth type is expanded into its two stored flags before being put into the
                // map, since updateSecurityConfigData receives this map.
                updateMapForAdminAuthType(v, map);
                map.put("adminAuthType", v);
            } else if (command.equalsIgnoreCase("rdsAuthType")) {
                String v = (String)value;
                // As with adminAuthType, rdsAuthType itself is also put into the map.
                updateMapForRdsAuthType(v, map);
                map.put("rdsAuthType", v);
            } else {
				map.put(command, value);
            }
			if ("secureprofile.enabled".equalsIgnoreCase(command)) {
				SecureProfileService secureProfileService = new SecureProfileService(this.selectedPath + File.separator + "lib");
				Map secureProfileMap = secureProfileService.getMap();
				// The previous value is read from the cache, which has not been replaced yet, so
				// the groups are only swapped when the value actually changes. Both values must be
				// Booleans.
				boolean prevValue = (boolean) this.securityConfigMap.get("secureprofile.enabled");
				boolean newValue = (boolean) value;
				if (prevValue != newValue) {
					updateValuesForSecureProfile((ConfigMap) secureProfileMap.get("neometric"), new MetricSettings(this.selectedPath), newValue);
					updateValuesForSecureProfile((ConfigMap) secureProfileMap.get("neowebsocket"), new WebsocketSettings(this.selectedPath), newValue);
					updateValuesForSecureProfile((ConfigMap) secureProfileMap.get("neodebug"), new DebugSettings(this.selectedPath), newValue);
					updateValuesForSecureProfile((ConfigMap) secureProfileMap.get("neoruntime"), new RuntimeSettings(this.selectedPath), newValue);
					updateValuesForSecureProfile((ConfigMap) secureProfileMap.get("neoclientstore"), new ClientVariableSettings(this.selectedPath), newValue);
					updateValuesOfDriver((ConfigMap) secureProfileMap.get("neodriver"), secureProfileService, newValue);
					// The security group edits the same map that is written at the end of this
					// method, so its changes are saved along with the new flag.
					updateValuesOfSecurity((ConfigMap) secureProfileMap.get("neosecurity"), map, newValue);
				}
				// The profile map is stored even when nothing changed; when the value did change,
				// it now holds the saved pre-change values as each entry's default.
				secureProfileService.storeModifiedMap(secureProfileMap);
            }
            if ("externalAuth".equalsIgnoreCase(command)) {
				String adminAuthType = (String) this.securityConfigMap.get("adminAuthType");
				// The check uses the cached adminAuthType, not one set in this same call; a
				// non-null result is an error message.
				String error = validateExternalAuth(password, adminAuthType, securityService.getAdminSamlConfigMap(), securityService.isLdapConfigPresent());
				if (error != null) {
					MessageHandler.getInstance().showError(error);
					return false;
				}
			}
			securityService.updateSecurityConfigData(map);
			// After writing, the flag keys are removed again so the new cache has the same shape
			// that populateMap produces.
			map.remove("admin.userid.required");
			map.remove("admin.security.enabled");
			map.remove("rds.security.usesinglerdspassword");
			map.remove("rds.security.enabled");
			this.securityConfigMap = map;
			return true;
		}
	}

	/**
	 * Returns null when the combination is allowed, otherwise an error message. The adminAuthType
	 * match is case-sensitive. Under MULTIUSER, SAML needs a non-empty SAML config and LDAP needs
	 * an LDAP config; any other value passes. Under SINGLEUSER or NONE, SAML and LDAP are rejected
	 * in any case, for example NONE with "ldap" gives invalidAuthType.
	 */
	static String validateExternalAuth(String externalAuth, String adminAuthType, Map<String, Object> samlConfig, boolean isLdapConfig) {
		if (adminAuthType == null) {
			// A null or unknown auth type is reported as invalid rather than thrown.
			return Messages.getString("invalidAuthType");
		}
		switch (adminAuthType) {
            case "MULTIUSER": {
                if ("SAML".equalsIgnoreCase(externalAuth)) {
                    if (samlConfig == null || samlConfig.isEmpty()) {
						return Messages.getString("requiredCategoryValues", "samlConfig");
					}
                } else if ("LDAP".equalsIgnoreCase(externalAuth) && !isLdapConfig) {
                    return Messages.getString("requiredCategoryValues", "ldapConfig");
                }
                break;
            }
            case "SINGLEUSER":
            case "NONE": {
                if ("SAML".equalsIgnoreCase(externalAuth) || "LDAP".equalsIgnoreCase(externalAuth)) {
                    return Messages.getString("invalidAuthType");
                }
                break;
            }
            default:
                return Messages.getString("invalidAuthType");
        }
		return null;
	}

	/**
	 * @return returns rdspassword
	 */
	public String getRdspassword() {
		// Returns the stored value as held in the file, which is encrypted if the encrypted flag
		// was set when it was written.
		return properties.getProperty(RDSPASSWORD);
	}

	@Override
	public File getXMLFileObject() {
		return securityFile;
	}

	@Override
	public Category getCategory() {
		return Category.SECURITY;
	}

	/**
	 * Encrypts password using specified key
	 * 
	 * @param password
	 *            password entered
	 * @param key
	 *            key either password or rdspassword
	 * @return encrypted password
	 */
	private String encrypt(String password, String key) {
		// The admin password is hashed with SHA-1 and then with SHA-256 salted by the root salt
		// from the security settings. The RDS password goes through PasswordUtils with the seed.
		// Any other key returns the input unchanged.
		if (PASSWORD.equals(key)) {
			Map<String, Object> map = securityService.getMap();
			String rootSalt = (String) map.get(ADMIN_USERID_ROOT_SALT);
			try {
				password = SecurityUtils.hash(SecurityUtils.hash(password, "SHA-1", "", ""), "SHA-256", "", rootSalt);
			} catch (IOException e) {
				MessageHandler.getInstance().showError(Messages.getString("errorEncryption"));
				// The error is shown to the user and also thrown, so setSetting never reaches the
				// file write.
				throw new CFSetupException(Messages.getString("errorEncryption"));
			}

		} else if (RDSPASSWORD.equals(key)) {
			password = PasswordUtils.encryptPassword(password, getSeed());

		}

		return password;
	}

	/**
	 * Clears the allowed admin IP list
	 *
	 * @param category name of the setting to clear
	 */
	@Override
	public boolean deleteService(String category) {
		// The user-facing name is first mapped to the internal setting name; only
		// allowedAdminIPList may be cleared.
		category = ProposedSetting.getInstance().getActualSetting(Category.SECURITY, category);
		if (!category.equalsIgnoreCase("allowedAdminIPList")) {
			throw new CFSetupException(Messages.getString("operationNotSupported1"));
		}
		Map<String, Object> map = getMap();
		if (category.equalsIgnoreCase("allowedAdminIPList")) {
			category = "allowedAdminIPList";
		}
		// Clearing an already empty or missing list is reported as an error and returns false.
		if (CollectionUtils.isEmpty((Set) map.get(category))) {
			MessageHandler.getInstance().showError(Messages.getString("IP.empty", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), category)));
			return false;
		}
		// The list is replaced with a new empty set, and only the IP data is written back.
		map.put(category, new HashSet<>());
		securityService.updateIp(map);
		this.securityConfigMap = map;
		return true;
	}

	@Override
	public boolean deleteService(Map<String, List> val, String category) {
		Map<String, List> keyValueMap = val;
		if (MapUtils.isEmpty(keyValueMap)) {
			// With no values given, the whole list is cleared instead.
			return deleteService(category);
		}
		// A key other than allowedAdminIPList, in any case, aborts the whole request with an
		// exception.
		if (keyValueMap.keySet().stream().filter(k -> !k.equalsIgnoreCase("allowedAdminIPList")).findFirst().isPresent()) {
			throw new CFSetupException(Messages.getString("operationNotSupported1"));
		}
		Map<String, Object> map = getMap();
		Set<String> list;
		if (keyValueMap.containsKey("allowedAdminIPList")) {
			list = new HashSet<String>(keyValueMap.get("allowedAdminIPList"));
			// Every address to remove must already be listed; if one is missing, nothing is
			// removed and false is returned.
			if (handleIfNotPresent(list, (Set) map.get("allowedAdminIPList"), "allowedAdminIPList")) {
				return false;
			}
			((Set) map.get("allowedAdminIPList")).removeAll(list);
		}
		securityService.updateIp(map);
		this.securityConfigMap = map;
		return true;
	}

	@Override
	public boolean addService(Object val) {
		Map<String, Object> keyValueMap = (Map) val;
		// As in deleteService, only allowedAdminIPList is accepted.
		if (keyValueMap.keySet().stream().filter(k -> !k.equalsIgnoreCase("allowedAdminIPList")).findFirst().isPresent()) {
			throw new CFSetupException(Messages.getString("operationNotSupported1"));
		}
		Map<String, Object> map = getMap();
		Set<String> list;
		if (keyValueMap.containsKey("allowedAdminIPList")) {
			list = new HashSet<String>(((List<String>)keyValueMap.get("allowedAdminIPList")));
			// Addresses already in the list make the add fail as a whole, except during IMPORT,
			// where duplicates are allowed and merged by the set.
			if (handleIfAlreadyPresent(list, ((Set)map.get("allowedAdminIPList")), "allowedAdminIPList")) {
				return false;
			}
			((Set)map.get("allowedAdminIPList")).addAll(list);
			
		}
		securityService.updateIp(map);
		this.securityConfigMap = map;
		return true;
	}

	@Override
	public boolean validate(Map<String, Object> keyValueMap, String category) {
		// Each entry is checked on its own so that every invalid address can be reported at once,
		// joined by ", ".
		List<String> invalidIps = new ArrayList<String>();
		List<String> ips = new ArrayList<String>();
		if (keyValueMap.containsKey("allowedAdminIPList")) {
			ips.addAll((List<String>) keyValueMap.get("allowedAdminIPList"));
		}
		for (String ip : ips) {
			boolean result = getExpandedIPNValidate(ip);
			if (result == false)
				invalidIps.add(ip);
		}
		if (invalidIps.size() > 0) {
			MessageHandler.getInstance().showError(Messages.getString("invalidIp"));
			MessageHandler.getInstance().showInfo(StringUtils.join(invalidIps, ", "));
		}
		return invalidIps.size() == 0;
	}

	/**
	 * Plain addresses or host names without '*' or '-' go through InetAddress.getByName, which may
	 * do a DNS lookup; any exception counts as invalid. Patterns with wildcards or ranges are
	 * checked by shape only. For example, "10.0.*.1-50" splits into 10, 0, *, 1-50 and passes.
	 */
	private boolean getExpandedIPNValidate(String s) {
		boolean validIP = true;
		boolean isIPv6 = false;
		String[] IParr = null;
		try {
			if (s.indexOf('*') == -1 && s.indexOf('-') == -1) {
				InetAddress addr = InetAddress.getByName(s);
				s = addr.getHostAddress();
			} else {
				// A colon selects the IPv6 form: only decimal digits, ':', '-' and '*' are
				// allowed, and there must be exactly eight groups.
				if (s.indexOf(':') != -1) {
					isIPv6 = true;
				}
				if (isIPv6) {
					/* Pattern has digits - : and * */
					if (!Pattern.matches("[0-9:\\-\\*]*", s)) {
						validIP = false;
					} else {
						IParr = s.split(":");
						if (IParr.length != 8) {
							validIP = false;
						}
					}
				} else if (!Pattern.matches("[0-9\\.\\-\\*]*", s)) {
					validIP = false;
				} else {
					// The IPv4 form needs exactly four dot-separated parts; String.split drops
					// trailing empty parts, so "1.2.3." has three parts and fails.
					IParr = s.split("\\.");
					if (IParr.length != 4) {
						validIP = false;
					}
				}
				if (validIP) { // if no invalid IP format
								// scan
								// IP parts
					validIP = scanIndividualIPTokenValidity(IParr);
				}
			}
		} catch (Exception e) {
			validIP = false;
		}
		return validIP;
	}

	/**
	 * Each part must be digits with dashes, or a single '*'. A dash may not come first or last, so
	 * "1-50" passes while "-5" and "5-" fail.
	 */
	private boolean scanIndividualIPTokenValidity(String[] iparr) {
		boolean validity = true;
		for (int i = 0; i < iparr.length; i++) {
			String token = iparr[i];
			if (!Pattern.matches("[0-9\\-]*|[\\*]", token)) {
				return false;
			} else {
				int indexOfDash = token.indexOf('-');
				/* pattern starts with '-' or ends with '-' */
				if (indexOfDash != -1 && (indexOfDash == 0 || indexOfDash == token.length() - 1)) {
					return false;
				}
			}
		}
		return validity;
	}

	/**
	 * The first flag says security is on and the second that a user id is needed: false/any gives
	 * NONE, true/false gives SINGLEUSER, true/true gives MULTIUSER.
	 */
	private String getType(boolean firstParam, boolean secondParam) {
		if (!firstParam) {
			return "NONE";
		} else if (firstParam && !secondParam) {
			return "SINGLEUSER";
		} else
			return "MULTIUSER";
	}

	/**
	 * Each entry maps a setting key to a struct holding "default" and "securedefault". Turning the
	 * profile off applies the saved default. Turning it on first saves the current value into
	 * "default" so it can be restored later, then applies the secure default. Runtime keys are
	 * first rewritten to their qualified names.
	 */
	private void updateValuesForSecureProfile(Map neoMap, GenericSetting genericSetting, boolean newValue) {
		for (Object e : neoMap.entrySet()) {
			Map.Entry<String, ConfigMap> entry = (Map.Entry) e;
			String k = entry.getKey();
			if (genericSetting.getCategory() == Category.RUNTIME) {
				k = getRuntimeSettingKeyName(k);
			}
			ConfigMap valueStruct = entry.getValue();
			ValidationDetails vd = SettingValidation.getInstance().getValidationDetail(genericSetting.getCategory(), k);
			// scriptProtect is stored as a list string but set as a boolean, so a non-blank stored
			// value counts as true.
			Object defaultValue = (genericSetting.getCategory() == Category.RUNTIME
					&& k.equalsIgnoreCase("otherSettings/scriptProtect"))
							? !StringUtils.isBlank((String) valueStruct.get("default"))
							: Util.getValueByType(vd.getType(), valueStruct.get("default"));
			Object secureDefaultValue = (genericSetting.getCategory() == Category.RUNTIME
					&& k.equalsIgnoreCase("otherSettings/scriptProtect"))
							? !StringUtils.isBlank((String) valueStruct.get("securedefault"))
							: Util.getValueByType(vd.getType(), valueStruct.get("securedefault"));
			if (!newValue) {
				genericSetting.setSetting(k, defaultValue, null);
			} else {
				if (genericSetting.getCategory() == Category.RUNTIME
						&& k.equalsIgnoreCase("misc_settings/sessionCookieTimeout")) {
					String timeoutString = genericSetting.getSetting(k, null);
					Integer timeout = Double.valueOf(timeoutString).intValue();
					// The current value is truncated and rounded down to a multiple of 60 before
					// it is saved, for example 3599.5 becomes 3599 and then 3540.
					timeout = timeout - timeout % 60;
					valueStruct.put("default", String.valueOf(timeout));
				} else if (genericSetting.getCategory() == Category.RUNTIME
						&& k.equalsIgnoreCase("otherSettings/scriptProtect")) {
					// A true scriptProtect is saved as "FORM,URL,COOKIE,CGI" and false as an empty
					// string, the inverse of the conversion above.
					valueStruct.put("default", Boolean.valueOf(genericSetting.getSetting(k, null)) ? "FORM,URL,COOKIE,CGI" : "");
				} else {
					valueStruct.put("default", genericSetting.getSetting(k, null));
				}
				if (genericSetting.getCategory() == Category.RUNTIME
						&& k.equalsIgnoreCase("errors/queue_timeout")) {
					String secureErrorPage = (String) secureDefaultValue;
					// Only the text before the first dot is kept and ".htm" is appended, so
					// "page.cfm" becomes "page.htm".
					secureErrorPage = secureErrorPage.split("\\.")[0] + ".htm";
					genericSetting.setSetting(k, secureErrorPage, null);
				} else if (genericSetting.getCategory() == Category.RUNTIME
						&& k.equalsIgnoreCase("misc_settings/sessionCookieTimeout")) {
					// The secure default is multiplied by 60 before it is applied, for example
					// 30.0 becomes 1800.0.
					genericSetting.setSetting(k, (Double) secureDefaultValue * 60, null);
				} else
					genericSetting.setSetting(k, secureDefaultValue, null);
			}
		}
	}

	private void updateValuesOfDriver(Map neoMap, SecureProfileService secureProfileService, boolean newValue) {
		// All changes go into one driver configuration map, which is written back once after the
		// loop.
		Map map = secureProfileService.getDriverConfigurationMap();
		for (Object e : neoMap.entrySet()) {
			Map.Entry<String, ConfigMap> entry = (Map.Entry) e;
			String k = entry.getKey();
			ConfigMap valueStruct = entry.getValue();
			if (!newValue) {
				map.put(k, Util.getValueByType("boolean", valueStruct.get("default")));
			} else {
				// The current driver value is saved as the default before the secure default is
				// applied, so turning the profile off later restores it.
				valueStruct.put("default", String.valueOf(secureProfileService.getDriverSetting(k)));
				map.put(k, Util.getValueByType("boolean", valueStruct.get("securedefault")));
			}
		}
		secureProfileService.setDriverConfigurationMap(map);
	}

	private void updateValuesOfSecurity(Map neoMap, Map securityMap, boolean newValue) {
        // The auth types are expanded first so that profile entries keyed on the raw flags can
        // read and overwrite them in this map.
        updateMapForAdminAuthType((String)securityMap.get("adminAuthType"), securityMap);
        updateMapForRdsAuthType((String)securityMap.get("rdsAuthType"), securityMap);
		for (Object e : neoMap.entrySet()) {
			Map.Entry<String, ConfigMap> entry = (Map.Entry) e;
			String k = entry.getKey();
			ConfigMap valueStruct = entry.getValue();
			if (!newValue) {
				String defaultValue = (String) valueStruct.get("default");
				Object value = defaultValue;
				if (k.equalsIgnoreCase("sbs.security.enabled")) {
					// The sandbox flag is applied through the service and never placed in the map.
					securityService.updateSandboxEnabledStatus(Boolean.valueOf(defaultValue));
				} else {
					if (k.equalsIgnoreCase("allowedAdminIPList")) {
						value = new HashSet<String>();
						if (StringUtils.isNotBlank(defaultValue)) {
							// The comma-separated default becomes a set; a blank default gives an
							// empty set.
							value = new HashSet<String>(Arrays.asList(StringUtils.split(defaultValue, ",")));
						}
					} else if (k.equalsIgnoreCase("rds.security.enabled") || k.equalsIgnoreCase("rds.enabled")) {
					} else {
						// rds.security.enabled and rds.enabled keep the raw string; every other
						// key is converted to a boolean.
						value = Util.getValueByType("boolean", defaultValue);
					}
					securityMap.put(k, value);
				}
			} else {
				if (k.equalsIgnoreCase("allowedAdminIPList")) {
					// The current IP set is saved as a comma-joined string so the off path can
					// split it back.
					valueStruct.put("default", StringUtils.join((Set) securityMap.get(k), ","));
				} else if ("sbs.security.enabled".equalsIgnoreCase(k)) {
					valueStruct.put("default", securityService.getSandboxEnabledStatus());
				} else {
					valueStruct.put("default", String.valueOf(securityMap.get(k)));
				}
				String secureDefaultValue = (String) valueStruct.get("securedefault");
				Object value = secureDefaultValue;
				if (k.equalsIgnoreCase("sbs.security.enabled")) {
					securityService.updateSandboxEnabledStatus(Boolean.valueOf(secureDefaultValue));
				} else {
					if (k.equalsIgnoreCase("allowedAdminIPList")) {
						value = new HashSet<String>();
						if (StringUtils.isNotBlank(secureDefaultValue)) {
							value = new HashSet<String>(Arrays.asList(StringUtils.split(secureDefaultValue, ",")));
						}
					} else if (k.equalsIgnoreCase("rds.security.enabled") || k.equalsIgnoreCase("rds.enabled")) {
					} else {
						value = Util.getValueByType("boolean", secureDefaultValue);
					}
					securityMap.put(k, value);
				}
			}
		}
	}

	/**
	 * Maps short runtime names to their section-qualified keys, ignoring case, for example
	 * "postSizeLimit" becomes "request_settings/postSizeLimit". Unknown names are returned as
	 * given.
	 */
	private String getRuntimeSettingKeyName(String k) {
		if (k.equalsIgnoreCase("compileextforinclude")) {
			k = "misc_settings/compileextforinclude";
		}
		if (k.equalsIgnoreCase("postSizeLimit")) {
			k = "request_settings/postSizeLimit";
		}
		if (k.equalsIgnoreCase("queue_timeout")) {
			k = "errors/queue_timeout";
		}
		if (k.equalsIgnoreCase("internalCookiesDisableUpdate")) {
			k = "misc_settings/internalCookiesDisableUpdate";
		}
		if (k.equalsIgnoreCase("site_wide")) {
			k = "errors/site_wide";
		}
		if (k.equalsIgnoreCase("missing_template")) {
			k = "errors/missing_template";
		}
		if (k.equalsIgnoreCase("sessionCookieTimeout")) {
			k = "misc_settings/sessionCookieTimeout";
		}
		if (k.equalsIgnoreCase("disableServiceFactory")) {
			k = "misc_settings/disableServiceFactory";
		}
		if (k.equalsIgnoreCase("scriptprotect")) {
			k = "otherSettings/scriptProtect";
		}
		return k;
	}

    /**
     * Expands an RDS auth type into its two stored flags. A null type makes the switch throw, and
     * an unknown value leaves the map unchanged.
     */
    private void updateMapForRdsAuthType(String authType, Map map) {
        switch(authType) {
        case "MULTIUSER":
            map.put("rds.security.enabled", "true");
            map.put("rds.security.usesinglerdspassword", false);
            break;
        case "SINGLEUSER":
            map.put("rds.security.enabled", "true");
            map.put("rds.security.usesinglerdspassword", true);
            break;
        case "NONE":
            map.put("rds.security.enabled", "false");
            map.put("rds.security.usesinglerdspassword", false);
            break;
        }
    }

    /**
     * Expands an admin auth type into its two stored flags, the reverse of getType. A null type
     * makes the switch throw, and an unknown value leaves the map unchanged.
     */
    private void updateMapForAdminAuthType(String authType, Map map) {
        switch(authType) {
        case "MULTIUSER":
            map.put("admin.security.enabled", true);
            map.put("admin.userid.required", true);
            break;
        case "SINGLEUSER":
            map.put("admin.security.enabled", true);
            map.put("admin.userid.required", false);
            break;
        case "NONE":
            map.put("admin.security.enabled", false);
            map.put("admin.userid.required", false);
            break;
        }
    }
	
	/**
	 * Returns true after showing an error when any requested address is already listed. The caller
	 * then aborts the add.
	 */
	private boolean handleIfAlreadyPresent(Set<String> currentList, Set<String> existingList, String category) {

		if(AbstractCommand.commandName == CommandName.IMPORT){
			return false;
		}
		
		List<String> alreadyPresentList = new ArrayList<String>();
		for (String ip : currentList) {
			if (existingList.contains(ip)) {
				alreadyPresentList.add(ip);
			}
		}

		if (alreadyPresentList.size() > 0) {
			MessageHandler.getInstance().showError(Messages.getString("IP.alreadyPresent", StringUtils.join(alreadyPresentList, ", "),
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), category)));
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true after showing an error when any requested address is not listed, naming all
	 * missing ones.
	 */
	private boolean handleIfNotPresent(Set<String> currentList, Set<String> existingList, String category) {
		List<String> notPresentList = new ArrayList<String>();

		for (String ip : currentList) {
			if (!existingList.contains(ip)) {
				notPresentList.add(ip);
			}
		}
		if (notPresentList.size() > 0) {
			MessageHandler.getInstance().showError(Messages.getString("IP.notPresent", StringUtils.join(notPresentList, ", "),
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), category)));
			return true;
		}
		return false;
	}
	
}
