/*
 * Manages the scheduled tasks of a server instance, stored in an XML file under the instance's lib
 * directory and read and written through CronService. The constructor loads every task into
 * cronConfigMap, keyed in the task:group:mode form. Get, set, add and delete expand short task
 * names to that form, change the in-memory map and validate the task's attributes. updateMap then
 * rekeys every task and hands the whole map to CronService to store. The log flag and datasource
 * go straight to CronService, and the running command (import or export) changes what is validated
 * or returned.
 */
package com.adobe.cfsetup.settings;

import coldfusion.scheduling.ScheduleTagData;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.CronService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class CronSettings extends MultiConfigurationBase implements MultilevelSetting {

	private final String cronConfigXml = com.adobe.cfsetup.constants.Category.SCHEDULETASK.getFileName();

	/**
	 * In-memory task table, replaced as a whole by populateMap and changed in place by the set,
	 * add and delete methods.
	 */
	private ScheduleTagData cronConfigMap = new ScheduleTagData();

	private final File cronConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator
			+ cronConfigXml);

	private final CronService cronService = new CronService(cronConfigXmlFile);

	/**
	 * Driver names accepted by validateDatasourceName, matched exactly against a datasource's
	 * DRIVER entry.
	 */
	private static final List<String> allowedDsDrivers = Arrays.asList("MySQL5", "Oracle", "MSSQLServer");

	public CronSettings(String instancePath) {
		super(instancePath);
		// Field initializers have run by this point, so cronService is ready to supply the tasks.
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		// Works on a copy, so the datasource entry added for export never enters cronConfigMap.
		ScheduleTagData map = new ScheduleTagData();
		cronConfigMap.forEach(map::put);

		if (CommandName.EXPORT.equals(AbstractCommand.commandName)) {
			map.put("datasource", cronService.getDatasource());
		}

		return map;
	}

	@Override
	public void populateMap() {
		ScheduleTagData map = new ScheduleTagData();
		map.putAll(cronService.getMap());
		cronConfigMap = map;
	}

	@Override
	public String getSetting(String name, String service) {

		// These two names are answered from CronService before any service lookup, so the service
		// argument is ignored for them.
		if ("enableScheduleTaskLog".equalsIgnoreCase(name))
			return cronService.getLogFlag().toString();

		if ("datasource".equalsIgnoreCase(name))
			return cronService.getDatasource();

		// Expands short names, e.g. "backup" becomes "backup:default:server".
		service = getServiceName(service);

		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(
					Messages.getString("GET.blankServiceName", com.adobe.cfsetup.constants.Category.SCHEDULETASK.name()));
			return null;
		}

		if (StringUtils.isBlank(name)) {
			MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
			return null;
		}

		TreeMap<String, Object> v = (TreeMap<String, Object>) cronConfigMap.get(service);

		if (v == null) {
			MessageHandler.getInstance().showError(
					Messages.getString("serviceDoesNotExist", service, com.adobe.cfsetup.constants.Category.SCHEDULETASK.name()));
			return null;
		}

		Object object = v.get(name);

		// The error names the setting by its user-facing name from ProposedSetting.
		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(
					Messages.getString("SettingKeyNotPresentInTargetFile",
							ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}

		return object.toString();
	}

	@Override
	public File getXMLFileObject() {
		return cronConfigXmlFile;
	}

	@Override
	public com.adobe.cfsetup.constants.Category getCategory() {
		return com.adobe.cfsetup.constants.Category.SCHEDULETASK;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {

		// The value must be a Boolean, or the cast throws ClassCastException.
		if ("enableScheduleTaskLog".equalsIgnoreCase(name)) {
			cronService.updateLogging((Boolean) value);
			return true;
		}

		if ("datasource".equalsIgnoreCase(name)) {
			// The name is checked against existing datasources except during import, and an empty
			// name is accepted.
			if (!CommandName.IMPORT.equals(AbstractCommand.commandName) && !validateDatasourceName((String) value)) {
				MessageHandler.getInstance().showError(Messages.getString("invalidDsNameProbe"));
				return false;
			}
			cronService.updateDatasource((String) value);
			return true;
		}
		service = getServiceName(service);

		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(
					Messages.getString("GET.blankServiceName", com.adobe.cfsetup.constants.Category.SCHEDULETASK.name()));
			return false;
		}

		// The task name is part of the task's key, so changing it is refused.
		if (name.equalsIgnoreCase("task")) {
			MessageHandler.getInstance().showError(
					Messages.getString("cantChangeThisSetting",
							ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name),
							getCategory().name().toLowerCase()));
			return false;
		}

		ScheduleTagData serviceMap = (ScheduleTagData) cronConfigMap.get(service);

		if (serviceMap != null) {
			serviceMap.put(name, convertValue(name, value));

			// Outside import, a non-blank eventhandler is also copied into eventhandlerrp.
			if (!CommandName.IMPORT.equals(AbstractCommand.commandName)
					&& "eventhandler".equalsIgnoreCase(name)
					&& StringUtils.isNotBlank((String) value)) {
				serviceMap.put("eventhandlerrp", value);
			}

			// On failure the exception is thrown before updateMap, so the file is not rewritten.
			if (!serviceMap.validateData()) {
				MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal"));
				throw new CFSetupException(Messages.getString("invalidAttributeVal"));
			}

			cronConfigMap.put(service, serviceMap);
			// Rewrites every task, not just this one.
			updateMap();
			return true;
		}

		MessageHandler.getInstance().showError(
				Messages.getString("serviceDoesNotExist", service, com.adobe.cfsetup.constants.Category.SCHEDULETASK.name()));

		throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, com.adobe.cfsetup.constants.Category.SCHEDULETASK.name()));
	}

	@Override
	public boolean addService(Object val) {
		String service = (String) ((Map) val).get("task");

		// Starts from the defaults, so keys missing from the input keep their default values.
		ScheduleTagData map = ScheduleTagData.defaultMap();
		map.putAll((Map) val);

		String eventHandler = (String) ((Map) val).get("eventhandler");

		if (!CommandName.IMPORT.equals(AbstractCommand.commandName) && StringUtils.isNotBlank(eventHandler)) {
			map.put("eventhandlerrp", eventHandler);
		}

		// A second pass puts back each input value after conversion, which turns a named interval
		// into a number.
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) val).entrySet()) {
			map.put(entry.getKey(), convertValue(entry.getKey(), entry.getValue()));
		}

		if (!map.validateData()) {
			MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal"));
			throw new CFSetupException(Messages.getString("invalidAttributeVal"));
		}
		// Drops both the raw name and the composed key, so replacing an existing task leaves one
		// entry. For example, task "t" with a blank group, mode "app" and appname "a" gives the
		// key "t:default:app:a".
		if (service != null) {
			cronConfigMap.remove(service);
			String group = StringUtils.defaultIfBlank((String) map.get("group"), "default");
			String mode = StringUtils.defaultIfBlank((String) map.get("mode"), "server");
			// Same key form as CronService.getMap: TASK:GROUP:MODE, plus :APPNAME outside server mode.
			String appname = "server".equalsIgnoreCase(mode) ? "" : ":" + map.get("appname");
			cronConfigMap.remove(service + ":" + group + ":" + mode + appname);
		}

		// Stored under the raw task name; updateMap builds the stored keys from the task's own
		// fields.
		cronConfigMap.put(service, map);
		updateMap();

		return true;
	}

	@Override
	public boolean deleteService(String service) {
		service = getServiceName(service);
		// Only an existing key can be deleted, so the name is expanded first.
		if (cronConfigMap.get(service) == null) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.SCHEDULETASK
					.name()));
			throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.SCHEDULETASK.name()));

		}
		cronConfigMap.remove(service);
		updateMap();
		return true;
	}

	private Object convertValue(String name, Object value) {
		Object val = value;
		// Converts only an interval that is not blank, not all digits and not already a valid
		// interval name; such a value must be a String.
		if (name.equals(ScheduleTagData.INTERVAL)
				&& !ScheduleTagData.isValidInterval(String.valueOf(value))
				&& !NumberUtils.isDigits(String.valueOf(value))
				&& !StringUtils.isBlank(String.valueOf(value))) {

			val = Util.getIntervalNumberFromString((String) value);
		}
		return val;
	}

	private void updateMap() {

		ScheduleTagData map = new ScheduleTagData();

		// Builds the stored key from prefix, group and task name. For example, task "Backup" with
		// a blank group, server mode and no appname gives
		// "SERVERSCHEDULETASK#$%^DEFAULT#$%^BACKUP".
		for (Object obj : cronConfigMap.entrySet()) {

			Map val = (Map) ((Map.Entry) obj).getValue();
			String groupName = (String) val.get("group");
			String cronPrefix = val.get("appname") == null ? ""
					: (String) val.get("appname");
			String mode = (String) val.get("mode");
			String key = (String) val.get("task");

			if (StringUtils.isBlank(groupName)) {
				groupName = "default";
			}

			// Server mode, or no mode, with no appname uses the server prefix. Other modes use the
			// appname, or an empty prefix if there is none.
			if ((StringUtils.isEmpty(mode) || "server".equalsIgnoreCase(mode))
					&& StringUtils.isBlank(cronPrefix)) {
				cronPrefix = "serverscheduletask";
			}

			// Probe tasks are always stored under the server prefix and default group
			key = key.toUpperCase().startsWith("CFPROBE___") ?
					"SERVERSCHEDULETASK#$%^DEFAULT#$%^" + key.toUpperCase() :
					cronPrefix + "#$%^" + groupName + "#$%^" + key;

			// Keys are uppercased, so names differing only in case collapse to one entry.
			map.put(key.toUpperCase(), val);
		}

		cronService.storeModifiedMap(map);

	}

	@Override
	public String showSuffix() {
		return "(s)";
	}

	@Override
	public Map getInternalMap() {
		// Keys are lowercased and lookups ignore case, and probe tasks are left out of this view.
		TreeMap<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		cronConfigMap.forEach((key, value) -> {
			String k = (String) key;
			String task = (String) ((Map) value).get("task");

			if (!task.toUpperCase().startsWith("CFPROBE___"))
				map.put(k.toLowerCase(), value);
		});

		return map;
	}

	@Override
	public void show(String service) {

		// A blank name or "*" lists every task, then the shared datasource setting.
		if (StringUtils.isBlank(service) || "*".equals(service)) {

			super.show(service);

			Util.showSingleSetting(getCategory(), "datasource", cronService.getDatasource());

		} else {
			String caseInsensitiveService = getServiceName(service);

			// Lowercased to match the keys produced by getInternalMap.
			if (caseInsensitiveService != null)
				caseInsensitiveService = caseInsensitiveService.toLowerCase();
			else
				caseInsensitiveService = service;

			super.show(caseInsensitiveService);
		}
	}

	// Completes a task name to the task:group:mode form
	private String getServiceName(String service) {
		// "t" becomes "t:default:server" and "t:g" becomes "t:g:server". Names with two or more
		// colons are left as they are.
		final int counts = StringUtils.countMatches(service, ":");

		if (counts == 0) {
			service += ":default:server";
		} else if (counts == 1) {
			service += ":server";
		}

		return service;
	}

	private boolean validateDatasourceName(String name) {
		if (StringUtils.isEmpty(name)) {
			return true;
		}

		// True only if a datasource of this instance has this name, ignoring case, and one of the
		// allowed drivers.
		DatasourceSettings datasourceSettings = new DatasourceSettings(selectedPath);

		return datasourceSettings.getMap().entrySet().stream()
				.filter(entry -> entry.getKey().equalsIgnoreCase(name)
						&& allowedDsDrivers.contains((String) ((Map) entry.getValue()).get("DRIVER")))
				.findFirst().isPresent();
	}
}
