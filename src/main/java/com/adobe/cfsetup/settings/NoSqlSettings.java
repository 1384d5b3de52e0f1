/*
 * Manages NoSQL datasources kept in a configuration file under the instance's lib directory, as a
 * case-insensitive map from datasource name to a map of its details. populateMap loads the
 * datasources through NoSQLService. Reads, edits, additions and deletions all act on this map.
 * Each change then rebuilds a nested ConfigMap from the whole map and passes it to saveDatasource,
 * so the service always receives every datasource, not only the one that changed. Setting lookups
 * need a datasource name, which this class receives as the service argument.
 */
package com.adobe.cfsetup.settings;

import coldfusion.server.ConfigMap;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.NoSQLService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoSqlSettings extends MultiConfigurationBase  implements MultilevelSetting{
	
	private static final Logger logger = LoggerFactory.getLogger(NoSqlSettings.class);
	private static final String NAME = "name";

	private File noSqlXmlFile;
	private NoSQLService service;
	/**
	 * The outer key, the datasource name, ignores case. The inner detail maps are HashMaps, so
	 * detail names must match case exactly.
	 */
	private Map<String, Object> nosqlMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public NoSqlSettings(String instancePath) {
		super(instancePath);
		noSqlXmlFile = new File(
				selectedPath + File.separator + "lib" + File.separator + Category.NOSQL.getFileName());
		service = new NoSQLService(noSqlXmlFile, noSqlXmlFile.getParentFile().getParent());
		populateMap();

	}

	@Override
	public Map<String, Object> getMap() {
		return nosqlMap;
	}

	@Override
	public void populateMap() {
		// Adds entries to the existing map without clearing it first. Each detail map is copied,
		// so later edits do not touch the service's own map.
		service.getDatasources().forEach((dsname, details) -> {
			Map dsDetails = new HashMap<>();
			dsDetails.putAll((Map) details);
			nosqlMap.put(String.valueOf((Object) dsname), dsDetails);
		});
	}

	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isBlank(service)) {
			System.out.println("Please Provide Valid Datasource");
		}
		// The datasource name is looked up case-insensitively. For example, "MyDS" finds a
		// datasource stored as "myds".
		if (service == null || !nosqlMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return null;
		}
		Map<String, Object> dsDetails = (Map<String, Object>) nosqlMap.get(service);
		if (!dsDetails.containsKey(name)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}
		return dsDetails.get(name).toString();
	}

	@Override
	public File getXMLFileObject() {
		return noSqlXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.NOSQL;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		if (StringUtils.isBlank(service)) {
			System.out.println("Please Provide Datasource");
		}
		if (!nosqlMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return false;
		}
		return updateMap(name, value, service);
	}

	@Override
	public boolean addService(Object val) {
		Map<String, String> map = (Map<String, String>) val;
		// The datasource is validated before anything is stored. An authMechanism of "none", in
		// any case, is dropped from the map before it is kept.
		if (service.validateDataSource(map)) {
			if (("none").equalsIgnoreCase(map.get("authMechanism"))) {
				map.remove("authMechanism");
			}
			// The datasource is stored under its own name entry. Adding a name that already exists
			// replaces the earlier datasource.
			nosqlMap.put(map.get("name"), map);
			return saveModifiedMap();
		}
		return false;
	}

	@Override
	public boolean deleteService(String service) {

		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("Invalid Nosql datasource"));
		}
		if (!nosqlMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return false;
		}
		nosqlMap.remove(service);
		return saveModifiedMap();

	}

	private boolean updateMap(String name, Object newValue, String service) {
		// The datasource name cannot be changed through a setting, because the name is also the
		// key of the outer map.
		if (name.equalsIgnoreCase(NAME)) {
			MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
			return false;
		}
		if (!nosqlMap.containsKey(service)) {
			MessageHandler.getInstance()
					.showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			return false;
		}
		Map<String, Object> datascource = (Map<String, Object>) nosqlMap.get(service);
		// Validation checks the datasource as it is before the new value is applied.
		if (this.service.validateDataSource(datascource)) {
			// If the current authMechanism is NONE, a new authMechanism is not written, but the
			// map is still saved and the result returned.
			if (!name.equalsIgnoreCase("authMechanism")
					|| !("NONE").equalsIgnoreCase((String) datascource.get("authMechanism"))) {
				datascource.put(name, newValue);
			}
			return saveModifiedMap();
		}
		// Returns false without saving when validation fails.
		return false;
	}

	/**
	 * Builds a ConfigMap for each datasource so the service receives nested ConfigMaps throughout.
	 */
	private boolean saveModifiedMap() {
		ConfigMap configMap = new ConfigMap();
		nosqlMap.forEach((key, value) -> {
			ConfigMap dsdetail = new ConfigMap();
			dsdetail.putAll((Map<String, Object>) value);
			configMap.put(key, dsdetail);
		});
		return service.saveDatasource(configMap);
	}
}
