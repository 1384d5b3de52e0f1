/*
 * Collects static helpers for the setup commands: they convert and check typed setting values,
 * intervals, ports, durations and permission strings, move settings between nested per-service
 * maps and flat slash-separated keys, and encrypt exported setting maps with a passphrase.
 * createFlatMap reads nested config through getSettingValue, while getInternalMap and
 * expandNestedFields rebuild the nesting from slash paths, and deepMerge folds one nested map into
 * another. Two static fields hold shared state: a category-enablement map, cached after the first
 * successful read of Categories.json, and an import-settings map that setImportSettingsMap
 * replaces and getImportSettingsMap returns. getPassphrase supplies the passphrase that encryptMap
 * and decryptMap need, and a round trip only works with the same passphrase.
 */
package com.adobe.cfsetup;

import coldfusion.runtime.Cast;
import coldfusion.scheduling.ScheduleTagData;

import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.base.SettingInstanceProvider;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.adobe.cfsetup.json.JsonUtil;
import com.adobe.cfsetup.validation.SettingValidation;
import com.adobe.cfsetup.validation.ValidationDetails;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

public class Util {

	/**
	 * Cache for getEnabledCategories. It stays null until Categories.json has been parsed once,
	 * and afterwards every caller shares the same map.
	 */
	private static Map<String, Boolean> categoriesMap = null;

	public final static String TAB = "\t";

	/**
	 * Holds the settings of the current import. setImportSettingsMap replaces the reference and
	 * does not copy, so callers share the caller's map.
	 */
	private static Map<String, Object> importSettingsMap = new HashMap();

	public static String getConfigHome() {
		// Comes from a JVM system property, so it is null unless the launcher set configHome.
		return System.getProperty("configHome");
	}

	public static boolean isSettingValid(String setting) {
		for (Category xmlName : Category.values()) {
			// The comparison is case-sensitive against the lower-cased enum name: "jvm" matches
			// Category.JVM but "JVM" does not.
			if (xmlName.name().toLowerCase().equals(setting)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isInstance(String instanceFileorCFHome) {
		// Only an alias already registered with RegisterInstanceImpl counts, so a path that has
		// not been registered yet is not treated as an instance.
		if (RegisterInstanceImpl.getAliasFromMap(instanceFileorCFHome) != null)
			return true;

		return false;
	}

	public static Object getValueByType(String type, Object value) {
		type = type.toLowerCase();

		// A null value maps to null before the type switch runs, so no cast is attempted.
		if (Objects.isNull(value)) {
			return null;
		}

		try {
			switch (type) {

			case "int":
				// The int case goes through double so that textual or decimal input is accepted
				// only when it is whole. For example, "42" becomes 42.0, then "42.0", then "42";
				// and "-3" becomes "-3", whose sign is stripped before the digit check, so it
				// yields -3.
				Double doubleVal = Cast._double(value);
				String double_str = BigDecimal.valueOf(doubleVal).toPlainString();
				String v = removeTrailingZeroesAfterDecimalForInteger(double_str);

				v = v != null && v.startsWith("-") ? v.substring(1) : v;
				// A fractional value such as 4.5 keeps its ".5", fails isDigits and gives null
				// instead of being truncated.
				if (!NumberUtils.isDigits(v)) {
					return null;
				}

				Long longValue = doubleVal.longValue();
				// Whole numbers outside the int range, such as 3000000000, give null rather than
				// overflowing.
				if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE) {
					return null;
				}

				return longValue.intValue();

			case "double":
				return Cast._double(value);
			case "string":
				return Cast._String(value);

			case "boolean":
				return Cast._boolean(value);

			}
		} catch (Exception e) {
			// Any failure in the runtime Cast helpers becomes a CFSetupException that names the
			// requested type.
			throw new CFSetupException(Messages.getString("invalidValueOfType", type));
		}

		// Reached only for type names outside the switch; the value is then returned unchanged.
		return value;

	}

	public static boolean isValidCategoryOrAll(List<String> args) {
		// "all" is accepted only on its own: ["all"] is valid and ["all","jvm"] is not.
		if (args.get(0).equals("all"))
			return args.size() == 1;
		else{
			// Each name goes through Category.of for its checks, and this method returns true once
			// the loop finishes.
			for (String category : args)
				Category.of(category);

			return true;
		}
	}

	public static String trimQuotes(String v) {
		// Only one matching pair of quotes is removed, then whitespace is trimmed, so "' a '"
		// becomes "a".
		if ((v.startsWith("'") && v.endsWith("'")) || (v.startsWith("\"") && v.endsWith("\"")))
			v = v.substring(1, v.length() - 1);
		return v.trim();
	}

	private static Map<String, Boolean> getEnabledCategories(String cfhome) {
		// A map that was read successfully is reused, so later edits to Categories.json are not
		// seen within one run.
		if (categoriesMap != null)
			return categoriesMap;
		try {
			File jsonFile = new File(getConfigHome() + File.separator + "Categories.json");
			categoriesMap = (HashMap) JsonUtil.getJsonObjectMapper().readValue(jsonFile, Map.class);
			return categoriesMap;
		} catch (Exception e) {
			// The fallback is neither cached nor mutable, so every call after a failed read tries
			// the file again. In a JEE deployment, JVM and SERVER are marked disabled.
			Map<String, Boolean> newCategoriesMap = (categoriesMap == null) ? new HashMap<>()
					: new HashMap<String, Boolean>(categoriesMap);
			if (isJEEDeployment(cfhome)) {
				newCategoriesMap.put(Category.JVM.name(), false);
				newCategoriesMap.put(Category.SERVER.name(), false);
			}
			return Collections.unmodifiableMap(newCategoriesMap);
		}
	}

	public static boolean isCategoryDisabled(String cfhome, String c) {
		Map<String, Boolean> categoriesMap = getEnabledCategories(cfhome);
		// A category counts as disabled only when it is listed with false; categories that are not
		// listed are treated as enabled.
		return categoriesMap.containsKey(c) && !categoriesMap.get(c);
	}

	public static boolean validateExecutionPath(File executionFile) {
		return Objects.nonNull(executionFile) && executionFile.exists() && validCFHome(executionFile);
	}

	public static boolean validCFHome(File executionFile) {
		return Objects.nonNull(executionFile) && executionFile.exists() && executionFile.isDirectory()
				&& Objects.nonNull(executionFile.list())
				&& new HashSet<>(Arrays.asList(executionFile.list())).containsAll(Arrays.asList("bin", "lib"));
	}

	public static String getIntervalNumberFromString(String interval) {
		String[] splitted = interval.split(":");
		int hour = 0;
		int minute = 0;
		int second = 0;
		String hoursText = "0";
		String minutesText = "0";
		String secondsText = "0";
		boolean convertible = true;
		if (splitted.length > 0) {
			// Segments look like "h:m:s". A trailing ".0" run is stripped first so that "2.0"
			// passes the digit check, while "1.5" or "-1" still fail it.
			hoursText = removeTrailingZeroesAfterDecimal(splitted[0]);
		}
		if (splitted.length > 1) {
			minutesText = removeTrailingZeroesAfterDecimal(splitted[1]);
		}
		if (splitted.length > 2) {
			secondsText = removeTrailingZeroesAfterDecimal(splitted[2]);
		}
		// A segment that is empty or non-numeric makes the interval invalid; any segments after
		// the third are ignored.
		convertible = (NumberUtils.isDigits(hoursText) && NumberUtils.isDigits(minutesText) && NumberUtils.isDigits(secondsText));

		// A single plain number is taken as seconds and must not be zero.
		if (convertible && splitted.length == 1)
			convertible = Long.valueOf(hoursText) != 0;
		if (!convertible) {
			MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", ScheduleTagData.INTERVAL));
			throw new CFSetupException(Messages.getString("invalidAttributeVal", ScheduleTagData.INTERVAL));
		}

		if (splitted.length == 1) {
			// A single-segment interval is returned as the original text, not as the stripped
			// digits.
			return interval;
		}

		hour = (int) Double.parseDouble(hoursText);
		minute = (int) Double.parseDouble(minutesText);
		second = (int) Double.parseDouble(secondsText);
		// Result in seconds, for example "1:30:15" gives 15 + 30*60 + 1*3600 = 5415.
		return String.valueOf(second + minute * 60 + hour * 60 * 60);
	}

	/**
	 * Builds, per service, a map from the category's proposed setting names to
	 * their values in the nested config map.
	 *
	 * @param category
	 * @param settingConfigmap
	 * @return Map<String, Object> flat Map
	 */
	public static Map<String, Object> createFlatMap(Category category,
			Map<String, Map<String, Object>> settingConfigmap) {

		// Service names are compared case-insensitively, so "Mail" and "mail" share one entry.
		Map<String, Object> flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		settingConfigmap.forEach((service, cloudConfig) -> {
			Map<String, Object> flatConfig = new HashMap<String, Object>();
			flatMap.put(service, flatConfig);
			// Every proposed key of the category is looked up for each service. Keys whose value
			// resolves to null are left out of that service's map.
			ProposedSetting.getInstance().getCategoryProposedSettingMap(category).keySet().forEach(actualKey -> {
				Object value = Util.getSettingValue(actualKey, service, settingConfigmap);
				if (Objects.nonNull(value)) {
					flatConfig.put(actualKey, value);
				}

			});
		});
		return flatMap;

	}

	/**
	 * For settings whose own service encrypts secrets as it stores them: the category's encrypted
	 * fields reach them already encrypted with the instance seed (add, set and import encrypt
	 * those), so they are decrypted here, in place, to be stored encrypted once.
	 */
	public static Map<String, Object> decryptEncryptedFields(Category category, Map<String, Object> map) {
		String seed = PasswordUtils.getInstance().getSeedValue();
		// The entry map is changed in place and returned; values that are blank or not strings are
		// left untouched.
		SettingValidation.getInstance().getEncryptedFields(category).forEach(key -> {
			if (map.get(key) instanceof String && StringUtils.isNotBlank((String) map.get(key)))
				map.put(key, PasswordUtils.decryptPassword((String) map.get(key), seed));
		});
		return map;
	}

	/**
	 * Does roughly the reverse of createFlatMap. For each alias, slash paths are turned back into
	 * nested maps, and the leaf key is the category's user-defined name for that setting.
	 */
	public static Map<String, Object> getInternalMap(Map<String, Object> flatMap, Category category) {
		Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		flatMap.forEach((configAlias, flatConfig) -> {
			Map<String, Object> configMap = new HashMap<String, Object>();
			map.put(configAlias, configMap);
			((Map<String, Object>) flatConfig).forEach((String actualKey, Object value) -> {

				String userDefinedKey = ProposedSetting.getInstance().getUserDefinedValue(category, actualKey);
				// For example, "a/b/c" with value v becomes {a:{b:{userName(a/b/c): v}}}, and
				// later keys reuse the intermediate maps already built.
				String[] order = actualKey.split("/");
				Map<String, Object> settingMap = configMap;
				for (int i = 0; i < order.length - 1; i++) {
					Object settingValue;
					if (settingMap.containsKey(order[i]))
						settingValue = settingMap.get(order[i]);
					else {
						settingValue = new HashMap<String, Object>();
						settingMap.put(order[i], settingValue);
					}
					// An intermediate segment that already holds a non-map value makes this cast
					// fail.
					settingMap = (Map<String, Object>) settingValue;
				}
				settingMap.put(userDefinedKey, value);
			});
		});
		return map;
	}

	public static Object getSettingValue(String name, String service, Map<String, Map<String, Object>> configMap) {
		// service must be a key of configMap, because the walk starts from its map.
		String[] order = name.split("/");
		Map<String, Object> cloudConfig = configMap.get(service);
		Map<String, Object> settingMap = cloudConfig;
		for (String settingName : order) {
			Object settingValue = settingMap.get(settingName);
			if (!(settingValue instanceof Map)) {
				// The first value that is not a map ends the walk, even when path segments are
				// left over. A path that ends on a map gives null.
				return settingValue;
			} else {
				settingMap = (Map<String, Object>) settingValue;
				if ("headers".equalsIgnoreCase(settingName)) { // Header value is a map, returned whole
					return settingValue;
				}
			}
		}
		return null;
	}

	/**
	 * This will break down 'name' into map of maps.
	 *
	 * <p>
	 *
	 * For example: {@literal Map<"a/b/c", "val"> ==> Map<"a", Map<"b", Map<"c", "val">>> }
	 *
	 * @param map
	 */
	public static Map<String, Object> expandNestedFields(Map<String, Object> map) {
		// Paths that share a prefix share intermediate maps: "a/b" and "a/c" both land under one
		// map "a".
		Map<String, Object> expandedMap = new HashMap<String, Object>();
		map.forEach((name, value) -> {
			String[] order = name.split("/");
			Map<String, Object> settingMap = expandedMap;
			for (int i = 0; i < order.length - 1; i++) {
				Object settingValue;
				if (settingMap.containsKey(order[i]))
					settingValue = settingMap.get(order[i]);
				else {
					settingValue = new HashMap<String, Object>();
					settingMap.put(order[i], settingValue);
				}
				settingMap = (Map<String, Object>) settingValue;
			}
			String settingKey = order[order.length - 1];
			settingMap.put(settingKey, value);
		});
		return expandedMap;
	}

	public static boolean isEmptyValInMap(Map<String, Object> map, String key) {
		// A missing key, null, or a blank string count as empty; any other object, including an
		// empty collection, does not.
		Object v = map.get(key);
		if (v instanceof String) {
			return StringUtils.isBlank((String) v);
		}
		return v == null;
	}

	public static Integer getInt(Object value) {

		// Only plain integer text parses; "5.0" throws NumberFormatException.
		return Objects.isNull(value) ? null : Integer.parseInt(String.valueOf(value));
	}

	public static String getString(Object value) {

		return Objects.isNull(value) ? null : String.valueOf(value);
	}

	/**
	 * @param key
	 * @return {@link com.adobe.cfsetup.base.GenericSetting}, External dependency
	 *         key
	 */
	public static Pair<GenericSetting, String> getExternalDependency(Category category, String key, File executionPath) {
		Pair<GenericSetting, String> genericSettingKeyPair = null;
		ValidationDetails vd = SettingValidation.getInstance().getValidationDetail(category, key);
		// An external reference has the form "<category>.<key>". For example, "server.a.b" gives
		// the category named "server" and the key "a.b", because only the first dot splits them.
		if (StringUtils.isNotBlank(vd.getExternal())) {
			String externalKey = vd.getExternal();
			Category externalCategory = Category.getCategory(externalKey.split("\\.")[0]).get();
			key = externalKey.substring(externalKey.indexOf(".") + 1);
			GenericSetting genericSetting = SettingInstanceProvider.getInstance().getCategoryInstance(executionPath,
					externalCategory, false);
			genericSettingKeyPair = Pair.of(genericSetting, key);
		}
		// Null when the setting has no external dependency.
		return genericSettingKeyPair;
	}

	public static String removeTrailingZeroesAfterDecimal(String s) {
		// Only unsigned whole numbers lose their zero fraction: "12.000" becomes "12", while
		// "12.50" and "-3.0" are returned unchanged.
		if (Pattern.matches("[0-9]+\\.0+$", s)) {
			s = s.split("\\.")[0];
		}
		return s;
        }

	public static String removeTrailingZeroesAfterDecimalForInteger(String s) {
		// Same as above, but an optional leading minus is allowed: "-3.0" becomes "-3".
		if (Pattern.matches("[-]?[0-9]+\\.0+$", s)) {
			s = s.split("\\.")[0];
		}
		return s;
	}

	public static boolean isJEEDeployment(String cfhome) {
		// Counted as JEE when either the JVM config file under bin or the server config file under
		// runtime/conf is missing.
		return !new File(cfhome + File.separator + "bin" + File.separator + Category.JVM.getFileName()).exists()
				|| !new File(cfhome + File.separator + "runtime" + File.separator + "conf" + File.separator
						+ Category.SERVER.getFileName()).exists();
	}

	public static String getPassphrase() throws IOException {

		// In non-interactive mode no prompt is shown and an empty passphrase is returned, which
		// encryptMap treats as "do not encrypt".
		if (EntryPoint.isNonInteractive)
			return "";

		// Input is masked with '*'. A blank answer also means no passphrase, while a non-blank one
		// must pass isValidPassprase.
		String line = EntryPoint.getCommand().getReader().readLine(Messages.getString("providePassphrase"), '*');
		if (StringUtils.isBlank(line))
			return "";
		if(!isValidPassprase(line))
                	throw new CFSetupException(Messages.getString("invalidPassphrase"));
		return line;
	}

	private static String passphrasePadding(String passphrase) {

		passphrase = passphrase.trim();
		if(passphrase.length()==0)
		    throw new CFSetupException(Messages.getString("invalidPassphrase"));
		// The trimmed passphrase is repeated and cut to 16 characters. For example, "secret"
		// becomes "secretsecretsecr", which is a 16-byte AES-128 key when each character encodes
		// to one byte in the default charset.
		while (passphrase.length() < 16)
			passphrase += passphrase;
		passphrase = passphrase.substring(0, 16);
		return passphrase;
	}

	public static Object encryptMap(String passphrase, Map<String, Object> settingMap) {
		// Without a passphrase, a warning is shown and the plain map is returned instead of a
		// Base64 string, which is why the return type is Object.
		if (StringUtils.isBlank(passphrase)) {
			MessageHandler.getInstance().showWarning(Messages.getString("passphraseMissing"));
			return settingMap;
		}
		Key aesKey = new SecretKeySpec(passphrasePadding(passphrase).getBytes(), "AES");
		Cipher cipher = null;
		byte[] out;
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			// The map is serialized to JSON with Gson, encrypted with the provider's default "AES"
			// transformation, and Base64-encoded below.
			out = cipher.doFinal((new Gson().toJson(settingMap).getBytes()));
			return Base64.getEncoder().encodeToString(out);

		} catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException
				| InvalidKeyException e) {
			throw new CFSetupException("errorEncryptingUsingPassword", e);
		}
	}

	public static Map<String, String> decryptMap(String passphrase, String encryptedString) {
		// Must receive the same passphrase as encryptMap. Padding an empty or blank passphrase
		// throws before any decryption is attempted.
		Key aesKey = new SecretKeySpec(passphrasePadding(passphrase).getBytes(), "AES");
		Cipher cipher = null;
		byte[] out;
		try {
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			out = cipher.doFinal((Base64.getDecoder().decode(encryptedString)));
			// Gson parses JSON numbers into Double and objects into maps, so the values are not
			// necessarily strings despite the declared type.
			return new Gson().fromJson(new String(out), Map.class);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException
				| InvalidKeyException e) {
			throw new CFSetupException(Messages.getString("errorDecryptingUsingPassword"), e);
		}
	}

	public static boolean isValidPassprase(String passphrase){
		// At least six characters are required once leading and trailing whitespace is trimmed.
		return StringUtils.isNoneBlank(passphrase) && passphrase.trim().length() >= 6;
	}

	public static void showExitMessage(ExitStatus status) {
		// Prints only in non-interactive mode. FAIL is shown in bold red and every other status in
		// green.
		if (!EntryPoint.isNonInteractive)
			return;
		if (status == ExitStatus.FAIL)
			MessageHandler.getInstance().showBoldRed("ExitStatus: " + status.name());
		else
			MessageHandler.getInstance().showGreen("ExitStatus: " + status.name(), true);
	}

	public static void showSingleSetting(Category category, String actualSettingName, String value) {
		MessageHandler.getInstance()
				.showGreenAndBold(StringUtils.capitalize(category.name().toLowerCase().concat(" setting(s)")), true);
		MessageHandler.getInstance().showGreen(
				TAB + ProposedSetting.getInstance().getUserDefinedValue(category, actualSettingName) + ": ", false);
		MessageHandler.getInstance().showInfo(value);
	}

	public static String getServiceName(String key, Map<String, ?> keyValueMap,Category category){

		// Scheduled tasks are keyed by a composite name. Task "backup" with no group or mode gives
		// "BACKUP:DEFAULT:SERVER"; with mode "application" and appname "shop" it gives
		// "BACKUP:DEFAULT:APPLICATION:SHOP".
		if(category == Category.SCHEDULETASK ) {
			String groupName=keyValueMap.get("group")==null ?
					"default": (String)keyValueMap.get("group");
			String mode = keyValueMap.get("mode")==null ?
					"server": (String)keyValueMap.get("mode");
			String appname=keyValueMap.get("appname")==null ?
						 "" : (String)keyValueMap.get("appname");

			String task = (String)keyValueMap.get("task");
			String appnameAppender = "server".equalsIgnoreCase(mode) ? "" : ":"+appname;
			return (task  + ":" + groupName +":" + mode + appnameAppender).toUpperCase();
		}
		// For other categories the key's value is used; a missing value becomes the text "null".
		return String.valueOf(keyValueMap.get(key));
	}

	public static void parseUserList(Map map,String key,Object value){
		String v = (String) value;
		String[] valueAr = v.split(",");
		// During import, a comma-containing value for one of these permission keys is stored whole
		// as a single item, because such values carry their own commas (target and actions). In
		// this branch only these keys get an entry.
		if(valueAr.length > 1 && AbstractCommand.commandName == CommandName.IMPORT) {
			if(key.equalsIgnoreCase("java.net.SocketPermission")
					|| key.equalsIgnoreCase("coldfusion.vfs.VFilePermission")
					|| key.equalsIgnoreCase("java.io.FilePermission")
					|| key.equalsIgnoreCase("java.util.PropertyPermission")
					|| key.equals("org.osgi.framework.ServicePermission")){
						List list =(List)map.get(key);
						if(list == null){
							list = new ArrayList();
						}
						list.add((String)value);
						map.put(key,list);
			}
		}
		else {
			// In every other case each comma-separated part is appended; an existing list under
			// the key must be mutable.
			List<String> valueList = Arrays.asList(valueAr);
			if(map.get(key) == null) {
				List list = new ArrayList();
				list.addAll(valueList);
				map.put(key,list);
			}
			else
				((List)map.get(key)).addAll(valueList);
		}
	}

	public static void addListToMap(Map map,String key,Object value){
		if(map.get(key) == null){
			List list = new ArrayList();
			// The value must be a String; it is appended to the key's list, and the list is
			// created on first use.
			list.add((String)value);
			map.put(key,list);
		}else{
			((List)map.get(key)).add((String)value);
		}
	}

	public static void updateListToSet(Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			Object object = entry.getValue();
			if (object instanceof List)
				map.put(key, new HashSet((List) object));
		}
	}

	public static String addFileSeparator(String file){
		// Paths that already end in "/", "\" or "-" are left as they are. Otherwise the separator
		// style already in the path is kept, so "C:\data" gets "\", while a path with no separator
		// gets the platform's.
		if(!file.endsWith("/") && !file.endsWith("\\") && !file.endsWith("-")){
			if(file.contains("/"))
				file = file+"/";
			else if(file.contains("\\"))
				file = file+"\\";
			else
				file = file + File.separator;
		}
		return file;
	}

	public static String resolveSandboxDirectoryKey(Map<String, Object> map, String directory) {
		if (StringUtils.isBlank(directory)) {
			return null;
		}
		// Text containing a NUL character is rejected before any path resolution.
		if (directory.indexOf('\0') >= 0) {
			return null;
		}
		String dirFingerprint = sandboxPathFingerprint(directory);
		if (dirFingerprint == null) {
			return null;
		}
		// The first key in the map's iteration order whose resolved path equals the directory's
		// wins. For example, "/opt/app/../app/" matches the key "/opt/app".
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			if (StringUtils.isBlank(key) || key.indexOf('\0') >= 0) {
				continue;
			}
			String keyFingerprint = sandboxPathFingerprint(key);
			if (keyFingerprint != null && dirFingerprint.equals(keyFingerprint)) {
				return key;
			}
		}
		return null;
	}

	private static String sandboxPathFingerprint(String path) {
		if (path == null || path.indexOf('\0') >= 0) {
			return null;
		}
		File file = new File(path);
		try {
			// The canonical form resolves "..", "." and symbolic links. When that fails with an
			// IOException, a lexical absolute normalisation is used without touching the file
			// system.
			return file.getCanonicalFile().getPath();
		} catch (IOException e) {
			Path p = file.toPath().toAbsolutePath().normalize();
			return p.toString();
		}
	}

	public static Map getSandboxMap(Map<String, Object> map, String directory) {
		String key = resolveSandboxDirectoryKey(map, directory);
		// The value found under the matched key must be a Map; when no key matches, the result is
		// null.
		return (key != null) ? (Map) map.get(key) : null;
	}
	public static Object getFilePermissionsValue(String p){
		List<String> permission = new ArrayList<String>();
		if(StringUtils.isEmpty(p))
			return p;
		String permissionKey = p;
		// Comma lists and single full words are kept. Otherwise letters map to names in a fixed
		// order, so "wr" becomes "read,write", "RWXD" becomes all four names, and "q" becomes "".
		if(!p.contains(",")&& ! p.equalsIgnoreCase("read") && !p.equalsIgnoreCase("write") && !p.equalsIgnoreCase("execute") && !p.equalsIgnoreCase("delete")){
			if(StringUtils.containsIgnoreCase(p, "r"))
				permission.add("read");
			if(StringUtils.containsIgnoreCase(p, "w"))
				permission.add("write");
			if(StringUtils.containsIgnoreCase(p, "x"))
				permission.add("execute");
			if(StringUtils.containsIgnoreCase(p, "d"))
				permission.add("delete");
			permissionKey = StringUtils.join(permission,",");
		}
		return permissionKey;
	}
	public static void printAllowedValues(String settingName,Collection collection){
		// Lists the allowed values joined with ", ", or a message saying there are none; both are
		// shown as errors.
		if(CollectionUtils.isNotEmpty(collection))
			MessageHandler.getInstance().showError(Messages.getString("allowedValuesForSetting",settingName,org.apache.commons.lang.StringUtils.join(collection,", ")));
		else
			MessageHandler.getInstance().showError(Messages.getString("noAllowedValuesForSetting",settingName));
	}

	public static void setImportSettingsMap(Map<String, Object> importSettings){
		importSettingsMap = importSettings;
	}
	public static Map<String, Object> getImportSettingsMap(){
		return importSettingsMap;
	}
	public static boolean isValidPort(String port){
		try{
			// Only 1 to 65535 is valid; non-numeric text and null both end in
			// NumberFormatException and give false.
			int validPort = Integer.parseInt(port);
			if (validPort > 0 && validPort <= 65535){
				return true;
			}
			return false;
		}catch(NumberFormatException e){
			return false;
		}
	}

	public static Duration getDurationProperty(Object val) {
		String stringDuration = Cast._String(val);
		int length = stringDuration.length();
		// The last character is the unit and is case-sensitive: "500m" is 500 milliseconds and
		// "15M" is 15 minutes. An unknown unit gives null, and "10" reads "0" as its unit.
		String unit = stringDuration.substring(length-1);
		long response = 1;
		response = Long.parseLong(stringDuration.substring(0, length-1));
		switch (unit) {
			case "m":
				return Duration.ofMillis(response);
			case "M":
				return Duration.ofMinutes(response);
			case "d":
				return Duration.ofDays(response);
			case "h":
				return Duration.ofHours(response);
			case "s":
				return Duration.ofSeconds(response);
			case "n":
				return Duration.ofNanos(response);
			default:
			  return null;
		}
	}

	/**
	 * Merges update into target in place. For example, target {a:{x:1,y:2}} with update
	 * {a:{y:3},b:4} gives {a:{x:1,y:3},b:4}.
	 */
	public static void deepMerge(Map<String, Object> target, Map<String, Object> update) {
		if (update == null) {
			return;
		}
		update.forEach((key, updateValue) -> {
			// Recursion happens only when both sides hold maps at the same key. Otherwise the
			// update value replaces the target value, including a null or a map that replaces a
			// scalar.
			if (updateValue instanceof Map && target.get(key) instanceof Map) {
				deepMerge((Map<String, Object>) target.get(key), (Map<String, Object>) updateValue);
			} else {
				target.put(key, updateValue);
			}
		});
	}


}
