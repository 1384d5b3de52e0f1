package com.adobe.cfsetup.settings;

import coldfusion.server.ConfigMap;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.ClientVariableService;
import com.adobe.cfsetup.settings.simple.MapObject;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class is used to perform actual operations related to client variable on client variable xml data.
 */
public class ClientVariableSettings extends MultiConfigurationBase implements MultilevelSetting {

	/**
	 * Field initializers run after super(instancePath) returns, so selectedPath is already set
	 * here. This field must stay above the service field, which is built from it.
	 */
	private File clientValiablesXMLFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.CLIENTVARIABLE.getFileName());
	private Map<String, Object> clientVariablesMap;
	private ClientVariableService service = new ClientVariableService(clientValiablesXMLFile);

	private static final List<String> defaultClientStores = Arrays.asList("NONE", "COOKIE", "REGISTRY");
	private static final List<String> clientVariableSettings = Arrays.asList("default","uuidToken","PURGE_INTERVAL");

	public ClientVariableSettings(String instancePath) {
		super(instancePath);
		populateMap();
	}

	@Override
	public void populateMap() {
		// Keys are kept case-insensitive, so lookups such as containsKey("Default") or
		// containsKey("cookie") find entries whatever their case in the XML.
		clientVariablesMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		clientVariablesMap.putAll(service.getClientVariables());
	}

	/**
	 * Treats every top-level entry except the three global settings as a client store. The
	 * exclusion test against clientVariableSettings is case-sensitive, so a key must match
	 * "default", "uuidToken" or "PURGE_INTERVAL" exactly to be left out.
	 */
	private Map getClientStoresMap(Map map) {
		Map<String, Object> clientStores = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.forEach((key, value) -> {
			if (!clientVariableSettings.contains(key))
				clientStores.put((String) key, value);
		});
		return clientStores;
	}

	/**
	 * This method will set setting value of the target setting in xml file.
	 *
	 * @param name Name of the setting
	 * @param value Value of the setting
	 * @param service Name of the service
	 * 
	 * @return true/false based on success/failure.
	 */
	@Override
	public boolean setSetting(String name, Object value, String service) {
		// A non-blank service means the setting belongs to a named client store, and that store
		// must already exist.
		if (StringUtils.isNoneBlank(service)) {
			if (!clientVariablesMap.containsKey(service)) {
				MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.invalidClientVariableOption"));
				return false;
			}
		}

		if (StringUtils.isNoneBlank(name)) {
			// Only a String value for "default" is checked against the known client stores. Values
			// of other types pass through unchecked.
			if ("default".equalsIgnoreCase(name) && value instanceof String && !isClientStorageValid((String) value)) {
				MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.invalidClientStoreValue"));
				return false;
			}
		}

		// With a service, the value goes into that store's own map. Without one, it becomes a
		// top-level client variable setting.
		if (StringUtils.isNoneBlank(service) && clientVariablesMap.containsKey(service)) {
			Map<String,Object> clientSettingMap = (Map<String,Object>) clientVariablesMap.get(service);
			clientSettingMap.put(name, value);
		}
		else {
			clientVariablesMap.put(name, value);
		}

		// Every successful change is written straight to the XML file.
		return saveModifiedMap();
	}

	private boolean isClientStorageValid(String value) {
		// An empty default is accepted and means no default store. deleteService writes this value
		// when it removes the current default.
		if (value.isEmpty()) {
			return true;
		}
		// Matching is case-insensitive, so "cookie" is accepted as the COOKIE store.
		for (String validValue : getClientStores()) {
			if (validValue.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will save the modified setting values on the target xml file.
	 *
	 * @return true/false based on success/failure.
	 */
	private boolean saveModifiedMap() {
		return this.service.saveModifiedMap(this.clientVariablesMap);
	}

	/**
	 * This method will return the setting value of the target setting in xml file.
	 *
	 * @param name Name of the setting
	 * @param service Name of the service
	 * 
	 * @return setting value
	 */
	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isNoneBlank(service)) {
			if (!clientVariablesMap.containsKey(service)) {
				MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.invalidClientVariableOption"));
				return null;
			}
		}
		if (StringUtils.isNoneBlank(service)) {
			// The earlier check guarantees this entry exists. It is cast to a map because named
			// services are client stores.
			Map<String, Object> clientSettingMap = (Map<String, Object>) clientVariablesMap.get(service);
			if (!clientSettingMap.containsKey(name)) {
				MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
				return null;
			}

			// Store values are returned as their toString form.
			return clientSettingMap.get(name).toString();
		}

		if (!clientVariablesMap.containsKey(name)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}

		// String.valueOf turns a stored null into the text "null" rather than throwing.
		return String.valueOf(clientVariablesMap.get(name));
	}

	/**
	 * This method will validate the setting keys and also validate if the setting is allowed for add/update
	 *
	 * @param keyValue Client variable key-value pair.
	 * @param service Name of the service
	 * 
	 * @return true/false if setting is valid for operation
	 */
	@Override
	public boolean validate(Map<String, Object> keyValue, String service) {
		
		String name = (String) keyValue.get("name");
		
		//check if we try to update any of the default client store
		if (AbstractCommand.commandName == CommandName.SET && name != null && defaultClientStores.contains(service.toUpperCase())) {
			MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.cannotRenameDefaultClientStores"));
			return false;
		}

		//check if we try to update the name of a JDBC client store
		if(AbstractCommand.commandName == CommandName.SET && name != null && ((Map)getClientStoresMap(clientVariablesMap).get(service)).get("type").toString().equalsIgnoreCase("JDBC")){
			MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.cannotRenameJDBCClientStores"));
			return false;
		}

		//check if we try to add default client stores
		if (AbstractCommand.commandName == CommandName.ADD && name != null && defaultClientStores.contains(name.toUpperCase())) {
			MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.cannotAddDefaultClientStores"));
			return false;
		}

		//check is datasource exists with mentioned name as client store
		if(AbstractCommand.commandName == CommandName.ADD && !isDatasourceNameValid(name)){
			MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.canOnlyAddDatasourceAsClientStore"));
			return false;
		}

		//check if we try to add datasource which is already added as client store
		if(AbstractCommand.commandName == CommandName.ADD && getClientStores().contains(name)){
			MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.cannotAddDatasourceAsClientStoreAlreadyExists", name));
			return false;
		}

		return true;
	}

	/**
	 * This method will show client variable settings.
	 *
	 * @param service Name of the service
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void show(String service) {
		Map<String, Object> internalMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		internalMap.putAll(getInternalMap());

		putDependentSettings(internalMap);

		Map<String, Object> map = sortMap(internalMap, 0);

		// A blank service or "*" lists everything. Any other value shows just that one entry.
		if (StringUtils.isBlank(service) || "*".equals(service)) {
			MessageHandler.getInstance().showGreenAndBold(
					StringUtils.capitalize("Clientstore".concat(showSuffix())), true);

			if (MapUtils.isEmpty(map)) {
				MessageHandler.getInstance().showInfo("\t" + Messages.getString("NoSettingsFound"));
				return;
			} else {
				map.forEach((sname, value) -> {

					if (value instanceof Map) {
						// This class always implements MultilevelSetting. So a blank service
						// prints only store names, and only "*" prints each store's full details.
						if ("*".equals(service)
								|| !(this instanceof MultilevelSetting)) {
							MessageHandler.getInstance().showBlueAndBold(
									"\t" + sname + ":", true);
							printMap((Map<String, Object>) value, "\t");
						} else {
							MessageHandler.getInstance().showInfo(sname);
						}
					}

				});
			}
			MessageHandler
					.getInstance()
					.showGreenAndBold(
							StringUtils.capitalize(getCategory().name()
									.toLowerCase().concat(" Settings:")), true);

			if (MapUtils.isEmpty(map)) {
				MessageHandler.getInstance().showInfo("\t" + Messages.getString("NoSettingsFound"));
			} else {

				map.forEach((sname, value) -> {
					// This second pass prints the plain top-level settings. Store maps and
					// collections were handled above or are skipped.
					if (!(value instanceof Map) && !(value instanceof Collection)) {
						String userDefinedName = sname;
						if (!Objects.isNull(userDefinedName)) {
							String stringValue;
							if (value instanceof MapObject) {
								MessageHandler.getInstance().showGreen("\t" + userDefinedName + ": ", false);
								stringValue = ((MapObject) value).getValue();
							} else {
								MessageHandler.getInstance().showGreen("\t" + userDefinedName + ": ", false);
								stringValue = String.valueOf(value);
							}
							// We need to transform some internal value to user
							// readable value for some settings
							String actualSetting = ProposedSetting.getInstance().getActualSetting(getCategory(),userDefinedName);
							// Internal stored values are turned into their user-facing form before
							// they are printed.
							stringValue = SettingValidation.getInstance().transformToUserValue(getCategory(), actualSetting, stringValue);
							
							MessageHandler.getInstance().showInfo(stringValue);
						}
					}
				});
			}
		} else {
			// The check runs on the sorted map, so a key is found under the name it is shown with.
			if (!map.containsKey(service)) {
				throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			}

			Object value = map.get(service);

			if (value instanceof Map) {
				MessageHandler.getInstance().showGreenAndBold(service + ":", true);
				printMap((Map<String, Object>) value, "");
			} else if (value instanceof Collection) {
				MessageHandler.getInstance().showGreen(service + ":", true);
				printCollection((Collection<String>) value, "");
			} else {
				String userDefinedName = service;
				if (!Objects.isNull(userDefinedName)) {
					String stringValue = value instanceof MapObject ? ((MapObject) value).getValue() :  String.valueOf(value);
					String actualSetting = ProposedSetting.getInstance().getActualSetting(getCategory(),userDefinedName);
					stringValue = SettingValidation.getInstance().transformToUserValue(getCategory(),actualSetting,stringValue);
					MessageHandler.getInstance().showGreen("\t" + userDefinedName + ": ", false);
					MessageHandler.getInstance().showInfo(stringValue);
				}
			}
		}
	}

	/**
	 * This method will add client store to server settings.
	 *
	 * @param val Client store detail
	 */
	@Override
	public boolean addService(Object val) {
		try {
			ConfigMap map = new ConfigMap((Map)val);
			String name = (String) map.get("name");
			// An import keeps the store map exactly as given. Every other add replaces it with the
			// default field set.
			if (!CommandName.IMPORT.equals(AbstractCommand.commandName)) {
				map = hydrateMapWithDefaultFields(map);
			}

			clientVariablesMap.put(name, map);
			// The file is reloaded after saving, so the in-memory map matches what was written.
			boolean saved = saveModifiedMap();
			populateMap();
			return saved;
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e);
		}
		return false;
	}

	/**
	 * This method will put default values for a new client store.
	 *
	 * @param map Client store detail
	 */
	private ConfigMap hydrateMapWithDefaultFields(ConfigMap map) {
		// Only name, timeout, description and disable_globals are carried over from the input. For
		// example, adding "mydsn" with no options gives type JDBC, dsn "mydsn", purge true,
		// timeout 90, description "" and disable_globals false.
		ConfigMap defaultMap = new ConfigMap();
		defaultMap.put("name",map.get("name"));
		defaultMap.put("type","JDBC");
		defaultMap.put("dsn",map.get("name"));
		defaultMap.put("purge",true);
		defaultMap.put("timeout",map.getOrDefault("timeout",90));
		defaultMap.put("description",map.getOrDefault("description",""));
		defaultMap.put("disable_globals",map.getOrDefault("disable_globals",false));

		return defaultMap;
	}


	/**
	 * This method will return the internal map for the needed setting.
	 *
	 * @return internal map of the client variable
	 */
	@Override
	public Map<String, ?> getInternalMap() {

		return super.getInternalMap();
	}

	/**
	 * This method will delete the client store.
	 *
	 * @param service Name of the service
	 * 
	 * @return true/false based on success/failure.
	 */
	@Override
	public boolean deleteService(String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(
					Messages.getString("blankServiceName", this
							.getCategory().name().toLowerCase()));
			return false;
		}

		//given setting name is inputted with proposed name. So getting actual setting name for it
		service = ProposedSetting.getInstance().getActualSetting(getCategory(), service) != null ? ProposedSetting.getInstance().getActualSetting(getCategory(),service) : service;

		if (!clientVariablesMap.containsKey(service)) {
			MessageHandler.getInstance().showError(
					Messages.getString("serviceDoesNotExist", service, this
							.getCategory().name()));
			return false;
		}

		// The three global settings live beside the stores in the same map, so they are refused
		// before any store checks.
		if(clientVariableSettings.contains(service)){
			MessageHandler.getInstance().showError(
					Messages.getString("CLIENTVARIABLE.cannotDeleteDefaultClientVariableSettings", service, this.getCategory().name()));
			return false;
		}

		// The built-in stores are checked in any letter case.
		if(defaultClientStores.contains(service.toUpperCase())){
			MessageHandler.getInstance().showError(Messages.getString("CLIENTVARIABLE.cannotDeleteDefaultClientStores"));
			return false;
		}

		try{
			if (clientVariablesMap.containsKey(service)){
				// Only map entries are stores. Any other value here is refused.
				if(!(clientVariablesMap.get(service) instanceof Map))
					return false;

				Map<String,Object> clientStore = (Map<String, Object>) clientVariablesMap.get(service);

				// Only JDBC stores can be deleted. If the store is the current default, the
				// default is first reset to "", which setSetting also accepts as no default.
				if(clientStore.containsKey("type") && clientStore.get("type").toString().equalsIgnoreCase("jdbc")){
					if(clientVariablesMap.containsKey("default") && clientVariablesMap.get("default").toString().equalsIgnoreCase(service)){
						clientVariablesMap.put("default","");
					}
					clientVariablesMap.remove(service);
					return saveModifiedMap();
				}
				return false;
			}
		}
		catch (Exception e){
			MessageHandler.getInstance().showError(e.getMessage());
		}
		return false;
	}

	/**
	 * This method will return the target xml file object.
	 *
	 * @return file object of target xml
	 */
	@Override
	public File getXMLFileObject() {
		return clientValiablesXMLFile;
	}

	/**
	 * This method will return the target xml file category.
	 *
	 * @return category of the target xml
	 */
	@Override
	public Category getCategory() {
		return Category.CLIENTVARIABLE;
	}

	/**
	 * This method will return the map of given setting.
	 *
	 * @return map of the setting
	 */
	@Override
	public Map<String, ?> getMap() {
		return this.service.getClientVariables();
	}

	/**
	 * This method will return the names of the client stores.
	 *
	 * @return set of client store names
	 */
	private Set<String> getClientStores(){
		return getClientStoresMap(clientVariablesMap).keySet();
	}

	/**
	 * This method will validate if client store name is a valid datasource name.
	 *
	 * @param name Name of client store
	 * @return true if name is a valid data source
	 * false if name is not a valid data source
	 */
	private boolean isDatasourceNameValid(String name){
		if(StringUtils.isEmpty(name))
			return false;

		// The datasource configuration is loaded fresh on each call. The name match ignores case.
		DatasourceSettings datasourceSettings = new DatasourceSettings(selectedPath);
		return datasourceSettings.getMap().entrySet().stream().filter(entry -> entry.getKey().equalsIgnoreCase(name)).findFirst().isPresent();

	}

}
