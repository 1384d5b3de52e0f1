/*
 * Manages the sandbox entries of a security configuration, where each directory key maps to a map
 * from permission names to sets of strings. The constructor loads the sandbox map from
 * SecurityService. Add, delete and set each work on a case-insensitive copy, merge changes through
 * processSettingsOfMap, write the copy with securityService.updateSandboxData, and only then
 * replace the in-memory map. Behaviour depends on the static AbstractCommand.commandName: SET
 * overwrites some sets, IMPORT skips several checks, and EXPORT reshapes getMap output. Paired
 * keys in oppositeKeysMap keep enabled and disabled lists apart, so values added to one side are
 * removed from the other.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.CFSetupConstants;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.SecurityService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SandboxSettings extends MultiConfigurationBase implements
		MultilevelSetting {

	/**
	 * Case-insensitive, so directory keys that differ only in case resolve to the same entry. The
	 * whole map is reassigned after each successful write.
	 */
	private Map<String, Object> sandboxConfigMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Field initializers run after the superclass constructor, so selectedPath here is whatever
	 * that constructor left.
	 */
	private final File securityFile = new File(selectedPath + File.separator + "lib" + File.separator
			+ Category.SECURITY.getFileName());

	private final SecurityService securityService = new SecurityService(
			securityFile, selectedPath);

	private static final Logger logger = LoggerFactory
			.getLogger(SandboxSettings.class);

	/**
	 * Both static collections are reassigned on every construction, so all instances share
	 * whichever copy was built last.
	 */
	public SandboxSettings(String instancePath) {
		super(instancePath);
		// Every pair is entered in both directions, so a lookup works from either the enabled or
		// the disabled key of a pair.
		oppositeKeysMap = new HashMap<String, String>();
		oppositeKeysMap.put("enabledTags", "coldfusion.tagext.GenericTagPermission");
		oppositeKeysMap.put("coldfusion.tagext.GenericTagPermission", "enabledTags");
		oppositeKeysMap.put("enabledFunctions", "coldfusion.runtime.FunctionPermission");
		oppositeKeysMap.put("coldfusion.runtime.FunctionPermission", "enabledFunctions");
		oppositeKeysMap.put("coldfusion.sql.DataSourcePermission", "disabledDatasources");
		oppositeKeysMap.put("disabledDatasources", "coldfusion.sql.DataSourcePermission");
		oppositeKeysMap.put("java.lang.RuntimePermission", "disabledRuntimePermissions");
		oppositeKeysMap.put("disabledRuntimePermissions", "java.lang.RuntimePermission");

		// Keys the user may not pass with a nonempty value. processSettingsOfMap and deleteService
		// reject them with keyDisabled, and getMap strips them on EXPORT. The runtime permissions
		// are edited through disabledRuntimePermissions, which is not listed here, instead of
		// java.lang.RuntimePermission.
		disallowedKeys = new HashSet<>();
		disallowedKeys.add("enabledTags");
		disallowedKeys.add("enabledFunctions");
		disallowedKeys.add("disabledDatasources");
		disallowedKeys.add("java.lang.RuntimePermission");

		populateMap();
	}

	static public HashMap<String, String> oppositeKeysMap;

	static public Set<String> disallowedKeys;

	/**
	 * Initializes XML data to map
	 */
	@Override
	public void populateMap() {
		// A fresh case-insensitive map is filled so lookups stay case-insensitive whatever map
		// type getSandboxMap returns.
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(securityService.getSandboxMap());
		sandboxConfigMap = map;
	}

	@SuppressWarnings({ "rawtypes", "serial" })
	@Override
	public boolean addService(Object val) {
		// With a null service, the two-argument overload takes the sandbox directory from the
		// map's "directory" entry.
		return addService((Map) val, null);
	}

	/**
	 * Adds sandbox directories with given properties
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public boolean addService(Map keyValueMap, String service) {
		// Working copy, so sandboxConfigMap is replaced only after the write succeeds. The copy is
		// shallow: the per-directory maps inside are the same objects held by sandboxConfigMap.
		TreeMap<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) {
			{
				putAll(sandboxConfigMap);
			}
		};

		// The service goes through Util.addFileSeparator, as directory keys do elsewhere in this
		// class, so lookups use the same normalized form.
		service = (service != null) ? Util.addFileSeparator(service) : service;	
		String directory = service;
		
		// processSettingsOfMap casts every value to Set, so imported values are first passed
		// through Util.updateListToSet.
		if(AbstractCommand.commandName == CommandName.IMPORT){			
			Util.updateListToSet(keyValueMap);	 		
		}
        
        // Checking if path already exists
		Map sandboxMap = Util.getSandboxMap(map, service);

		// A nonblank service naming an existing sandbox merges into that sandbox's permissions.
		// Otherwise a new sandbox is created from the map's "directory" value.
		if (StringUtils.isNotBlank(service) && sandboxMap != null ) {			
			// Must be removed before processing: processSettingsOfMap casts each value to Set, and
			// a String directory value would fail that cast.
			keyValueMap.remove("directory");
			keyValueMap = processSettingsOfMap(keyValueMap, sandboxMap, service);				
			if (keyValueMap == null) {
				return false;
			}
		}else {
			// New-sandbox path: the directory comes from the input map rather than the service
			// argument.
			directory = (String) keyValueMap.get("directory");
			directory = Util.addFileSeparator(directory);
			// Checking if directory already exists
			String sandboxToBeUpdated = Util.resolveSandboxDirectoryKey(map, directory);
			if(sandboxToBeUpdated != null) {
				MessageHandler.getInstance().showError(Messages.getString("duplicateServiceKey",						
						getCategory().name(), ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "directory"), directory));
				return false;
			}
						
			// Outside IMPORT, the sandbox gets access to its own directory. For "/app/" this adds
			// "read,write,delete:/app/" and "read,write,delete:/app/-". In Java file permissions,
			// a trailing "-" covers everything beneath the directory.
			Set<String> filePerms = keyValueMap.containsKey("java.io.FilePermission")
					? (Set<String>) keyValueMap.get("java.io.FilePermission") : new HashSet<String>();
			if(AbstractCommand.commandName != CommandName.IMPORT){
				filePerms.add("read,write,delete:" + directory);
				filePerms.add("read,write,delete:" + directory + "-");
			}
			
			keyValueMap.remove("directory");
			// The default permission set is the base for the merge, so user values are combined
			// with the defaults, or replace them where processSettingsOfMap overwrites.
			keyValueMap = processSettingsOfMap(keyValueMap, getDefaultPermissions(Util.addFileSeparator(directory)), directory);
			
			if(keyValueMap == null) {
				return false;
			}
			
			// Stored under the normalized directory, the same key form that later lookups resolve.
			map.put(directory, keyValueMap);
		}
		// The last argument tells the service whether the sandbox lies under the instance's
		// wwwroot CFIDE or WEB-INF folders.
		securityService.updateSandboxData(map, selectedPath, isAdminPath(directory));
		// Memory is updated only after the write call returns, keeping sandboxConfigMap in step
		// with what was sent to the file.
		sandboxConfigMap = map;
		showJeeConfigurationMessage();
		return true;
	}
	
	/*
	 * Default set of permissions to be added whenever a sandbox is added
	 */
	@SuppressWarnings("serial")
	private Map getDefaultPermissions(String directory) {
		// The set holding "*" is the same object for the serializable, net, SQL, security, reflect
		// and module keys, so an in-place change to one of them changes all six.
		Map map = new HashMap();		
		Set set = new HashSet();
		set.add("*");		
		map.put("java.io.SerializablePermission", set);
		map.put("java.net.NetPermission", set);
		map.put("java.sql.SQLPermission", set);
		map.put("java.security.SecurityPermission", set);
		map.put("java.lang.reflect.ReflectPermission", set);
		// Starts with no generic tags allowed; tags added later are merged into this empty set.
		map.put("coldfusion.tagext.GenericTagPermission", new HashSet());
		map.put("coldfusion.tagext.lang.ModulePermission", set);
		set = new HashSet();
		set.add("read,write;*");
		map.put("java.util.PropertyPermission", set);
		set = new HashSet();
		set.add("connect,resolve;*");
		map.put("java.net.SocketPermission", set);
		set = new HashSet();
		set.add("createobject(java)");
		map.put("coldfusion.runtime.FunctionPermission", set);
		set = new HashSet();		
		// Copied into a new set so that removing runtime permissions for this sandbox leaves
		// SecurityService.allRuntimePerms unchanged.
		set.addAll(SecurityService.allRuntimePerms);
		map.put("java.lang.RuntimePermission", set);
		set = new HashSet();		
		set.add("read,write,delete:" + directory);
		set.add("read,write,delete:" + directory + "-");
		map.put("java.io.FilePermission", set);		
		return map;

	}

	/**
	 * Deletes the mappings of the given service from map
	 */
	@Override
	public boolean deleteService(String service) {
		// Normalized and then resolved case-insensitively. If nothing matches, the raw key is
		// removed, which changes nothing, and the method still returns true.
		service = Util.addFileSeparator(service);
		TreeMap<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(sandboxConfigMap);
		
		String keyToRemove = Util.resolveSandboxDirectoryKey(map, service);
		if (keyToRemove == null) {			
			keyToRemove = service;
		}		
		// Sandboxes under the instance's CFIDE or WEB-INF folders cannot be removed.
		if (isAdminPath(keyToRemove)) {
			MessageHandler.getInstance().showError(
					Messages.getString("canNotDeleteRestrictedSandbox"));
			return false;
		} else {
			map.remove(keyToRemove);
		}

		securityService.updateSandboxData(map, selectedPath, isAdminPath(selectedPath));
		sandboxConfigMap = map;
		return true;
	}

	/**
	 * Deletes the mappings of given service and given value from map
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean deleteService(Map<String, List> keyValueMap, String service) {
		// An empty or null value map means the whole sandbox is deleted rather than single values.
		if (MapUtils.isEmpty(keyValueMap)) {
			return deleteService(service);
		}

		TreeMap<String, Object> sandboxMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		sandboxMap.putAll(sandboxConfigMap);
		// Returns the nested permission map itself, so the removals below edit sandboxMap in
		// place.
		Map map = Util.getSandboxMap(
				sandboxMap, service);
		if (map == null) {
			MessageHandler.getInstance().showError(
					Messages.getString("SandboxDirectoryNotFound", service, getCategory().name()));
			return false;
		}

		// Collects every disallowed key passed with at least one value, so a single error names
		// all of them in upper case.
		Set<String> disallowedSet = new HashSet<String>();

		for (Map.Entry<String, List> entry : keyValueMap.entrySet()) {
			List v = entry.getValue();
			String k = entry.getKey();
			if (disallowedKeys.contains(k)) {
				if (v.size() > 0) {
					disallowedSet.add(k);
				}
			}
		}
		if (disallowedSet.size() > 0) {
			MessageHandler
					.getInstance()
					.showError(
							Messages.getString(
									"keyDisabled",
									StringUtils.join(disallowedSet, ",").toUpperCase(),
									AbstractCommand.commandName.toString(),
									getCategory().toString()));
			return false;
		}

		// File and socket entries are matched by the text after the first ':', ignoring the action
		// list. Other keys are matched by exact value.
		for (Map.Entry<String, List> entry : keyValueMap.entrySet()) {
			String key = entry.getKey();
			if ("java.io.FilePermission".equalsIgnoreCase(entry.getKey())
					|| "java.net.SocketPermission".equalsIgnoreCase(entry.getKey())) {
				Set<String> newFiles = new HashSet<String>();				
				Iterator<String> newFilesIterator = keyValueMap.get(key)
						.iterator();
				// Deleting all the content of given sandbox
				if (keyValueMap.get(key).contains("")) {
					map.put(key, new HashSet<String>());
					continue;
				}
				while (newFilesIterator.hasNext()) {
					String file = newFilesIterator.next();
					file = file.substring(file.indexOf(":") + 1);
					newFiles.add(file);
				}

				Set<String> existingSet = (Set<String>) map.get(key);
				Iterator<String> it = existingSet.iterator();
				int n = existingSet.size();
				// Checking whether the given permissions Sandbox exists
				Set<String> notPresentSet = new HashSet<String>();
				// Every requested value must be present (path compared ignoring case); otherwise
				// nothing from this key is removed and the method fails.
				for (String fileToBeDeleted : newFiles) {					
					boolean isPresent = false;
					for (String existingFile : existingSet) {
						if (existingFile
								.substring(existingFile.indexOf(":") + 1)
								.equalsIgnoreCase(fileToBeDeleted)) {
							isPresent = true;
							break;
						}
					}
					if (!isPresent)
						notPresentSet.add(fileToBeDeleted);
				}
				if (notPresentSet.size() > 0) {
					MessageHandler.getInstance().showError(Messages.getString("errorDeletingGivenValues",
							StringUtils.join(notPresentSet, ","), ProposedSetting.getInstance().getUserDefinedValue(Category.SANDBOX, key)));
					return false;
				}

				// Walks the stored set once, using the iterator and size taken before, and removes
				// matching entries through it.remove so the stored set shrinks in place.
				for (int i = 0; i < n; i++) {
					String file = it.next();
					file = file.substring(file.indexOf(":") + 1);
					if (newFiles.contains(file)) {
						// Checking whether to delete a restricted path
						if (key.equalsIgnoreCase("java.io.FilePermission") && SecurityService.isRestrictedPath(file) && isAdminPath(service)) {
							MessageHandler.getInstance().showError(Messages.getString("canNotDeleteRestrictedSandbox"));
							return false;
						}
						it.remove();
					}
				}
			} else {
				Set<String> set = new HashSet<String>(entry.getValue());
				// Deleting all the entries with given key
				if (set.contains("")) {
					// Clearing one side of a pair moves its values to the other side. Clearing
					// coldfusion.runtime.FunctionPermission holding "createobject(java)" adds that
					// value to enabledFunctions.
					if (oppositeKeysMap.containsKey(key)) {
						((Set<String>) map.get(oppositeKeysMap.get(key)))
								.addAll((Set<String>) map.get(key));
					}
					map.put(key, new HashSet<String>());
					continue;
				}
				// Validating Datasources
				if (key.equalsIgnoreCase("coldfusion.sql.DataSourcePermission") 
						&& !(validateDbName(set, "coldfusion.sql.DataSourcePermission"))) {
					return false;
				}
				if (key.equalsIgnoreCase("disabledDatasources") 
						&& !(validateDbName(set, "disabledDatasources"))) {
					return false;
				}
				
				// Unlike the file branch, presence here is checked with exact, case-sensitive set
				// membership.
				Set<String> notPresentSet = new HashSet<String>();				
				Set<String> currentSet = (Set<String>) map.get(key);
				for (String x : set) {
					if (!currentSet.contains(x)) {
						notPresentSet.add(x);
					}					
				}
				if (notPresentSet.size() > 0) {
					MessageHandler.getInstance().showError(Messages.getString("errorDeletingGivenValues",
							StringUtils.join(notPresentSet, ","), 
							ProposedSetting.getInstance().getUserDefinedValue(Category.SANDBOX, key)));
					return false;
				}

				// Removed values move to the paired key, so each value stays on one side of the
				// pair.
				if (oppositeKeysMap.containsKey(key)) {
					 ((Set<String>) map.get(oppositeKeysMap.get(key))).addAll(set);
				}
				currentSet.removeAll(set);
			}

		}
		// The nested map was edited in place inside sandboxMap, so writing sandboxMap persists
		// those changes.
		securityService.updateSandboxData(sandboxMap, selectedPath, isAdminPath(selectedPath));
		sandboxConfigMap = sandboxMap;
		return true;
	}

	/**
	 * Updates the value of the given setting
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean setSetting(String name, Object value, String service) {

		// Update sbs.security.enabled
		if ("sbs.security.enabled".equalsIgnoreCase(name)) {
			// The value must be a Boolean. This flag is global, not per sandbox, so no service
			// lookup is done.
			securityService.updateSandboxEnabledStatus((Boolean) value);
			showJeeConfigurationMessage();
			return true;
		}

		// Validate Directory
		if (name.equalsIgnoreCase("directory")) {
			MessageHandler.getInstance().showError(
					Messages.getString("cantChangeThisSetting",
							ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name),
							getCategory().name().toLowerCase()));
			return false;
		}

		String resolvedKey = null;
		// Same normalization and case-insensitive resolution as in addService.
		service = Util.addFileSeparator(service);
		resolvedKey = Util.resolveSandboxDirectoryKey(sandboxConfigMap, service);
		if (resolvedKey == null) {
			MessageHandler.getInstance().showError(
					Messages.getString("SandboxDirectoryNotFound", service,
							getCategory().name()));
			return false;
		}
		Map<String, Object> oldMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER) {
			{
				putAll(sandboxConfigMap);
			}
		};
		Map<String, Object> v = (Map<String, Object>) sandboxConfigMap.get(resolvedKey);
		@SuppressWarnings("serial")
		Map<String, Object> map = new HashMap<String, Object>() {
			{
				// The value is placed as given; processSettingsOfMap casts it to Set, so it must
				// already be a set (validate converts lists).
				put(name, value);
			}
		};

		// Returns v itself, already merged, or null after an error message has been shown.
		map = processSettingsOfMap(map, v, resolvedKey);
		if (map == null) {
			return false;
		}

		oldMap.put(resolvedKey, map);
		securityService.updateSandboxData(oldMap, selectedPath, isAdminPath(resolvedKey));
		// v is the same object processSettingsOfMap returned and already holds the merged values,
		// so memory matches what was written.
		sandboxConfigMap.put(resolvedKey, v);
		showJeeConfigurationMessage();
		
		return true;
	}

	/**
	 * Retrieves the setting value of the given key
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String getSetting(String name, String service) {

		if ("sbs.security.enabled".equalsIgnoreCase(name)) {
			return String.valueOf(securityService.getSandboxEnabledStatus());
		}
		
		// Directory lookup goes through Util.getSandboxMap; the global sbs.security.enabled flag
		// is answered first because it belongs to no sandbox.
		Map<String, Object> v = Util.getSandboxMap(sandboxConfigMap, service);

		if (v == null) {
			MessageHandler.getInstance().showError(
					Messages.getString("SandboxDirectoryNotFound", service, getCategory().name()));
			return null;
		}
		Object object = v.get(name);

		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(
					Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}

		// Sets are sorted before joining, so {"b","a"} is returned as "a,b" and output is stable.
		if (object instanceof Set) {
			return StringUtils.join(new TreeSet<String>((Set<String>) object), ",");
		}
		return object.toString();
	}

	@Override
	public File getXMLFileObject() {
		return securityFile;
	}

	@Override
	public Category getCategory() {
		return Category.SANDBOX;
	}

	/**
	 * Returns the entire sandbox settings map
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ?> getMap() {	
			// A shallow copy: on EXPORT, the per-directory maps edited here are the ones held in
			// sandboxConfigMap.
			Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			sandboxConfigMap.forEach(map::put);
			// Export reshapes each sandbox into import form: the directory is written back as a
			// "directory" entry and the keys that input rejects are dropped.
			if(AbstractCommand.commandName == CommandName.EXPORT){
				map.forEach((k, v) -> {
					((Map) map.get(k)).put("directory", k);
					for(String key : disallowedKeys){
						((Map) map.get(k)).remove(key);
					}
				});
				// Added after the loop, so the loop sees only directory entries. The Boolean flag
				// then sits beside them at the top level.
				map.put("sbs.security.enabled", securityService.getSandboxEnabledStatus());
			}			
		return map;
	}

	/**
	 * Process the settings before updating into configuration
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map processSettingsOfMap(Map newValueMap, Map oldMap, String directory) {
		// Only SET replaces file permissions and datasources wholesale; other commands merge into
		// the stored sets.
		boolean overwrite =  (AbstractCommand.commandName == CommandName.SET);
		
		Set<String> disallowedSet = new HashSet<String>();
		
		// Every value is cast to Set, so callers must convert lists first. A null return signals
		// failure after an error has been shown.
		for (Map.Entry entry : (Set<Map.Entry>)newValueMap.entrySet()) {
			Set v = (Set) entry.getValue();
			String k = (String) entry.getKey();
			if(disallowedKeys.contains(k)){
				if(v.size() > 0){
					disallowedSet.add(k);
				}
			}
		}
		if(disallowedSet.size() > 0){
			MessageHandler.getInstance().showError(
					Messages.getString("keyDisabled", 
							StringUtils.join(disallowedSet, ",").toUpperCase(), 
							AbstractCommand.commandName.toString(), 
							getCategory().toString()));
			return null;
		}
		
		for (Map.Entry entry : (Set<Map.Entry>)newValueMap.entrySet()) {
			String k = (String) entry.getKey();			
			Object v = entry.getValue();

			/*
			 * Validating restricted paths and applying file permissions
			 * to the existing set
			 */
			if ("java.io.FilePermission".equalsIgnoreCase(k)) {				
					// Outside IMPORT, restricted paths cannot be given file permissions inside an
					// admin sandbox; the first hit stops the whole update.
					Iterator<String> newFilesIterator = ((Set<String>) v).iterator();
					while (newFilesIterator.hasNext()) {
						String file = newFilesIterator.next();
						file = file.substring(file.indexOf(":") + 1);
						if (CommandName.IMPORT != AbstractCommand.commandName && SecurityService.isRestrictedPath(file)
								&& isAdminPath(directory)) {
							MessageHandler.getInstance()
									.showError(Messages.getString("canNotEditFilePermission", file));
							return null;
						}
					}
					// When merging, an entry for a path already present with different actions
					// replaces the old one; toBeRemoved holds the stored entries being replaced.
					if(overwrite){					
						((Set<String>) oldMap.get(k)).clear();
						((Set<String>) oldMap.get(k)).addAll((Set<String>) v);
					}
					else{
						// Merge example: stored {"read:/a/"} with new
						// {"read,write:/a/","read:/b/"} gives {"read,write:/a/","read:/b/"}. Paths
						// are compared case-sensitively here.
						newFilesIterator = ((Set<String>) v).iterator();
						List<String> toBeAdded = new ArrayList<String>();
						List<String> toBeRemoved = new ArrayList<String>();
						while (newFilesIterator.hasNext()) {
							String file = newFilesIterator.next();
							String fileName = file.substring(file.indexOf(":") + 1);
							// Each file entry must contain ':'. Without one, substring(0, -1)
							// throws.
							String permissions = file.substring(0, file.indexOf(":"));	
							Set<String> oldFileList = (Set<String>) oldMap.get(k);
							Iterator oldFileIterator = oldFileList.iterator();
							boolean found = false;
							while (oldFileIterator.hasNext()) {
								String oldFile  = (String) oldFileIterator.next();
								String oldFileName = oldFile.substring(oldFile.indexOf(":") + 1);
								String oldPermissions = oldFile.substring(0, oldFile.indexOf(":"));								
								if (oldFileName.equals(fileName)) {
									found = true;
									if(!oldPermissions.equals(permissions)) {
										toBeAdded.add(permissions + ":" + fileName);
										toBeRemoved.add(oldFile);
									}
								}
							}
							if(!found) {
								toBeAdded.add(permissions + ":" + fileName);
							}						
						}
						
						((Set<String>)(oldMap.get(k))).removeAll(toBeRemoved);						
						((Set<String>)(oldMap.get(k))).addAll(toBeAdded);						
					}
			}

			else if ("java.net.SocketPermission".equalsIgnoreCase(k)) {								
				// Sockets always merge as a union, even on SET, and the incoming set becomes the
				// stored object.
				Set<String> newSockets = (Set<String>) v;
				Set<String> existingSockets = (Set<String>) oldMap.get(k);
				if (existingSockets == null)
					existingSockets = new HashSet<String>();
				newSockets.addAll(existingSockets);				
				oldMap.put(k, newSockets);
			}

			else if ("coldfusion.sql.DataSourcePermission".equalsIgnoreCase(k)) {				
				// handling of Datasources permission when set List contains *			
				Set<String> datasources = (Set<String>) v;
				// "*" makes other names redundant: {"*","db1"} is stored as {"*"}.
				if (datasources.contains("*")) {
					datasources.clear();
					datasources.add("*");
					oldMap.put(k, datasources);
				} else {
					Set<String> existingValue = (Set<String>) oldMap.get("coldfusion.sql.DataSourcePermission");
					if (existingValue == null) {
						existingValue = new HashSet<String>();
					}
					// handling of Datasources permission when existing
					// datasources contains *
					if (!overwrite) {
						if (existingValue.contains("*")) {
							datasources.clear();
							datasources.add("*");
						} else {
							datasources.addAll(existingValue);
						}

					}
					oldMap.put(k, datasources);
				}
			}

			else if("disabledRuntimePermissions".equalsIgnoreCase(k)){
				// disabledRuntimePermissions is not stored under its own name: its values are
				// subtracted from java.lang.RuntimePermission, and "*" empties that set.
				if(((Set<String>) v).contains("*")){
					oldMap.put("java.lang.RuntimePermission", new HashSet<String>());
				}else{
					Set<String> enabledPermissions = 
							(Set<String>) oldMap.get("java.lang.RuntimePermission");
					// The sandbox must already hold a java.lang.RuntimePermission set; the default
					// permissions always include one.
					enabledPermissions.removeAll((Set<String>) v);
					oldMap.put("java.lang.RuntimePermission", enabledPermissions);
				}
			}			
			else if ("coldfusion.tagext.GenericTagPermission".equalsIgnoreCase(k)
					|| "coldfusion.runtime.FunctionPermission".equalsIgnoreCase(k)) {				
				// Tags and functions are unions of new and stored values; the incoming set becomes
				// the stored object.
				Set<String> newValues = (Set<String>) v;
				Set<String> existingValue = (Set<String>) oldMap.get(k);
				if (existingValue == null) {
					existingValue = new HashSet<String>();
				}		
				newValues.addAll(existingValue);								
				oldMap.put(k, newValues);
			} else {
				// Any other key is stored as given, replacing the previous value.
				oldMap.put(k, v);
			}
			// Keeps pairs disjoint. Adding "cfexecute" to the tag permission removes it from
			// enabledTags, and "*" empties the counterpart entirely.
			if (oppositeKeysMap.containsKey(k) && oldMap.containsKey(oppositeKeysMap.get(k))) {
				if (((Set<String>) v).contains("*")) {
					oldMap.put(oppositeKeysMap.get(k), new HashSet<String>());
				} else {
					((Set<String>) oldMap.get(oppositeKeysMap.get(k))).removeAll((Set<String>) v);
				}
			}			
		}
		return oldMap;
	}

	/**
	 * Validates the configuration details of sandbox configuration keys
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean validate(Map<String, Object> keyValueMap, String service) {		
		// Each value other than directory and the enable flag must be a List; it is replaced by a
		// set under the same key, which is allowed during iteration because no key is added.
		for(Map.Entry<String, Object> entry : keyValueMap.entrySet()){
			String key = entry.getKey();
			if(key.equalsIgnoreCase("sbs.security.enabled")){
				continue;
			}
			Object object = entry.getValue();
			if(!"directory".equals(key)) {
				keyValueMap.put(key, new HashSet<String>((List<String>)object));
			} 			
		}
		
		// Missing keys get empty sets, which pass the checks below.
		Set<String> ips = keyValueMap.containsKey("java.net.SocketPermission")
				? (Set<String>) keyValueMap.get("java.net.SocketPermission") : new HashSet<String>();
		Set<String> datasources = keyValueMap.containsKey("coldfusion.sql.DataSourcePermission")
				? (Set<String>) keyValueMap.get("coldfusion.sql.DataSourcePermission") : new HashSet<String>();
		Set<String> disabledDatasources = keyValueMap.containsKey("disabledDatasources")
				? (Set<String>) keyValueMap.get("disabledDatasources") : new HashSet<String>();

		if (!validateDbName(datasources, "coldfusion.sql.DataSourcePermission") 
				|| !validateDbName(disabledDatasources, "disabledDatasources")) {
			return false;
		}

		// One bad socket entry makes the sizes differ, so the whole input fails even if the other
		// entries are good.
		Set<String> goodIps = formatIps(ips);

		if (goodIps.size() != ips.size()) {
			return false;
		}
		// The normalized socket entries replace the originals only when the key was supplied.
		if (keyValueMap.containsKey("java.net.SocketPermission"))
			keyValueMap.put("java.net.SocketPermission", goodIps);
		return true;
	}

	/**
	 * checks validity of DB name
	 */
	public boolean validateDbName(Set<String> currDatasources, String settingName) {
		// "*" is accepted without looking up the configured datasources.
		if (currDatasources.contains("*")) {
			return true;
		}
		// Known names are the keys of the instance's datasource configuration. Example:
		// {"db1","x"} with known {"db1"} leaves {"x"}, so an error is shown with the sorted
		// allowed names.
		Set<String> datasources = new DatasourceSettings(selectedPath).getMap().keySet();
		Set<String> currDatasourcesPlaceholder = new HashSet<String>();
		currDatasourcesPlaceholder.addAll(currDatasources);
		currDatasourcesPlaceholder.removeAll(datasources);
		if (currDatasourcesPlaceholder.size() > 0) {
			TreeSet<String> sortedDatasources = new TreeSet<String>(datasources);
			String dbName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), settingName);											
			MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", dbName));
			Util.printAllowedValues(dbName, sortedDatasources);
			return false;
		}
		return true;
	}

	private Set<String> formatIps(Set<String> ips) {
		Set<String> faultyIps = new HashSet<String>();
		Set<String> goodIps = new HashSet<String>();
		boolean isValid = true;
		for (String entry : ips) {
			// Entries look like "actions;host[:port]" or "actions;[v6-address]:port"; a '[' marks
			// the IPv6 form.
			boolean ipv6 = (entry.contains("[") && entry.length() >= 2);
			String ip = !ipv6 ? entry.substring(entry.indexOf(";") + 1, entry.indexOf(":") == -1 ? entry.length() : entry.indexOf(":"))
					: entry.substring(entry.indexOf(";") + 2, entry.indexOf("]") == -1 ? entry.length() : entry.indexOf("]"));
			isValid = Pattern.matches(
					CFSetupConstants.IPv4_REGEX, ip)
					|| Pattern.matches(
							CFSetupConstants.IPv6_REGEX, ip)
					|| Pattern.matches(
							CFSetupConstants.DOMAIN_REGEX, ip);
			// An entry with no port takes this branch and is kept.
			if ((ipv6 && entry.indexOf("]") == entry.length() - 1) || (!ipv6 && entry.indexOf(":") == -1)) {
				// Every stored entry is rewritten with the "connect,resolve;" action prefix,
				// whatever actions the input carried.
				goodIps.add("connect,resolve;" + entry.substring(entry.indexOf(';') + 1));
				continue;
			}
			// With a port, the IPv6 form needs '[' right after ';' and ':' right after ']'.
			if (ipv6 && (entry.charAt(entry.indexOf(']') + 1) != ':' || entry.charAt(entry.indexOf(';') + 1) != '[')) {
				faultyIps.add(entry);
				continue;
			}
			String port = ipv6 ? entry.substring(entry.indexOf("]") + 2) : entry.substring(entry.indexOf(":") + 1);
			if (StringUtils.isEmpty(port) || "-".equals(port)) {
				isValid = false;
			}
			int dashIndex = port.indexOf('-');
			// A missing lower bound (port "-90" or no dash) becomes "0", and a trailing dash
			// ("80-") makes the upper bound "0". With no dash, dashIndex is -1, so highPort is the
			// substring from index 0, the whole port.
			String lowPort = (dashIndex <= 0) ? "0" : port.substring(0, port.indexOf('-'));
			String highPort = (dashIndex == port.length() - 1) ? "0" : port.substring(port.indexOf('-') + 1);
			// Both bounds must be digit strings. "80-90" passes; "80-x" fails because "x" is not
			// digits.
			if (isValid && (!(NumberUtils.isDigits(lowPort)) || !(NumberUtils.isDigits(highPort)))) {
				isValid = false;
			}
			if (!isValid) {
				faultyIps.add(entry);
				continue;
			}
			goodIps.add("connect,resolve;" + entry.substring(entry.indexOf(';') + 1));

		}

		// All faulty entries are reported together after the loop, with one error and one info
		// line.
		if (faultyIps.size() > 0) {
			String settingName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "java.net.SocketPermission");			
			MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", settingName));				
			MessageHandler.getInstance().showInfo(StringUtils.join(faultyIps, ", "));			
		}
		return goodIps;
	}

	/**
	 * A plain string-prefix test against the instance's wwwroot CFIDE and WEB-INF folders. With
	 * selectedPath "/opt/cf", "/opt/cf/wwwroot/CFIDE/x/" is an admin path.
	 */
	private boolean isAdminPath(String directory) {
		String cfide = selectedPath + File.separator + "wwwroot" + File.separator + "CFIDE";
		String webinf = selectedPath + File.separator + "wwwroot" + File.separator + "WEB-INF";
		if (directory.startsWith(cfide) || directory.startsWith(webinf)) {
			return true;
		}
		return false;
	}

	@Override
	public void show(String service) {
		// Listing all sandboxes also shows the global enable flag, which belongs to no single
		// sandbox.
		if (StringUtils.isBlank(service) || "*".equals(service)) {
			super.show(service);
			Util.showSingleSetting(getCategory(), "sbs.security.enabled",
					securityService.getSandboxEnabledStatus());
		} else {
			super.show(service);
		}
	}

	@Override
	public String showSuffix() {
		return "(s)";
	}

	/**
	 * The JVM security flags are printed only for JEE deployments and never during IMPORT. It is
	 * called after adds, sets and enable-flag changes.
	 */
	private void showJeeConfigurationMessage(){
		String jvmFlag = "-Djava.security.manager "
				+ "-Djava.security.policy=" + selectedPath + File.separator + "lib" + File.separator + "coldfusion.policy "
				+ "-Djava.security.auth.policy="+ selectedPath + File.separator + "lib" + File.separator + "neo_jaas.policy";
		if (Util.isJEEDeployment(selectedPath)) {
			if(AbstractCommand.commandName != CommandName.IMPORT)
				MessageHandler.getInstance().showInfo(Messages.getString("SANDBOX.enableJvmArguments", jvmFlag));
		}
	}
}
