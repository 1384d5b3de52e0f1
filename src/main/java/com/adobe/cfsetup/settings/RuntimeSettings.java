/*
 * Reads an instance's runtime XML settings through RuntimeService into nested maps keyed by
 * section, and writes the whole structure back after each change. Settings are addressed by
 * slash-separated paths such as "errors/queue_timeout". getSetting and setSetting walk the nested
 * maps one path segment at a time, and getMap flattens them into path strings for display. The
 * service argument must be blank, and validate checks a queue timeout page against the instance's
 * wwwroot folder.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.ValidationException;
import com.adobe.cfsetup.settings.service.RuntimeService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Manages Runtime horizontal setting for CF instance. 
 * exports the runtime XML and perform the modification 
 * on imported XML.
 */

public class RuntimeSettings extends MultiConfigurationBase {

	private File runtimeXmlFile;
	private Map<String, Map<String, Object>> runtimeMap = new HashMap<>();
	private static final Logger logger = LoggerFactory.getLogger(RuntimeSettings.class);
	private RuntimeService service ;
	
	public RuntimeSettings(String instancePath) {
		
				super(instancePath);
				// selectedPath is set by the superclass constructor, so it must run first; the
				// file resolves to selectedPath/lib/<runtime file name>.
				runtimeXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.RUNTIME.getFileName());
				// The second argument is the parent of the lib folder, which is the instance root.
				service = new RuntimeService(runtimeXmlFile,runtimeXmlFile.getAbsoluteFile().getParentFile().getParent());		
				// This must come after the service is created, because populateMap reads through
				// it.
				populateMap();
			}
	/*
	 * returns map to show on console while export
	 */
	@Override
	public Map<String, Object> getMap() {

		Map<String, Object> showMap = new HashMap<>();
		// Outer keys become the first path segment and nested maps are recursed into. At this
		// level blank strings and nulls are left out.
		runtimeMap.forEach((name, section) -> {
			String pathPrefix = name;
			section.forEach((key, value) -> {
				if (value instanceof Map) {
					addMapToShow((Map<String, Object>) value, showMap, pathPrefix + "/" + key);
				} else if (value instanceof String) {
					if (StringUtils.isNotBlank((String) value))
						showMap.put(pathPrefix + "/" + key, value);
				} else if (Objects.nonNull(value)) {
					showMap.put(pathPrefix + "/" + key, value);
				}
			});
		});
		return showMap;
	}
/*
 * getting incoming map and update into show map
 */
	static void addMapToShow(Map<String, Object> map, Map<String, Object> showMap, String pathPrefix) {
		// Unlike the top level in getMap, nested values are added without any blank or null
		// filtering.
		map.forEach((key, value) -> {
			if (value instanceof Map) {
				addMapToShow((Map<String, Object>) value, showMap, pathPrefix + "/" + key);
			} else
				showMap.put(pathPrefix + "/" + key, value);
		});
	}
/*
 * perform setting operations (setup,default,import)
 * this is the source of all data required for above operation
 */
	@Override
	public void populateMap() {

		// Only the outer map is copied; the section maps inside are the same objects the service
		// returned.
		Map<String, Map<String, Object>> map = new HashMap<>();
		map.putAll(service.getRuntimeSetting());

		runtimeMap = map;
	}
/*
 * search key of runtime map and get value according to request
 */
	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return null;
		}
		// Example: "errors/queue_timeout" splits into two parts, so the loop runs once with i == 0
		// == length-2 and returns the queue_timeout entry of the errors section. A name with no
		// slash skips the loop and returns null.
		String[] str = name.split("/");
		Map settingMap = runtimeMap;
		for (int i = 0; i < str.length - 1; i++) {
			// A missing section yields an empty map, so the walk never throws. A missing final key
			// comes back as the string "null" through String.valueOf.
			Map<String, Object> map = (Map<String, Object>) settingMap.getOrDefault(str[i], new HashMap<>());
			if (i == str.length - 2) {
				return String.valueOf(map.get(str[str.length - 1]));
			} else
				settingMap = map;
		}
		return null;
	}

	@Override
	public File getXMLFileObject() {
		return runtimeXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.RUNTIME;
	}
/*
 * set the provided value with provided key
 */
	@Override
	public boolean setSetting(String name, Object value, String service) {
		if(StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("ServiceNotRequired"));
			return false;
		}
		// The key is renamed before splitting so that both path forms reach the same entry.
		// replaceFirst takes a regex, but these patterns contain no special characters.
		name=replaceKey(name);
		String[] str = name.split("/");
		Map settingMap = runtimeMap;
		for (int i = 0; i < str.length - 1; i++) {
			// For "a/b/c" the walk descends into a, then b, and puts c into b's map.
			Map<String, Object> map = (Map<String, Object>) settingMap.getOrDefault(str[i], new HashMap<>());
			if (i == str.length - 2) {
				map.put(str[str.length - 1], value);
			} else
				settingMap = map;
		}
		// The whole runtime map is saved, not just the changed entry, and the service's result is
		// returned.
		return this.service.saveModifiedRuntimeMap(runtimeMap);
	
	}
	
	@Override
	public boolean validate(Map<String, Object> keyValue,String service) {

		// The check runs only when this key is supplied, and a blank page is accepted as is.
		if (keyValue.containsKey("errors/queue_timeout")) {
			String queueTimeoutPage = String.valueOf(keyValue.get("errors/queue_timeout")).trim();
			if (StringUtils.isEmpty(queueTimeoutPage)) {
				return true;
			}
			// lib's parent is the instance root, so for example "busy.html" resolves to
			// <root>/wwwroot/busy.html.
			File queueTimeoutPageFile = new File(runtimeXmlFile.getParentFile().getParent() + File.separator
					+ "wwwroot" + File.separator + queueTimeoutPage);
			// The extension is checked before the file exists, so a wrong extension reports its
			// own message.
			if (!isHtmlExtension(queueTimeoutPage)) {
				MessageHandler.getInstance().showError(Messages.getString("RUNTIME.invalidQueueTimeoutPageExtension"));
				throw new ValidationException(Messages.getString("RUNTIME.invalidQueueTimeoutPageExtension"));
			}
			// A directory with a matching name fails here, because it must be a regular file.
			if (!queueTimeoutPageFile.exists() || !queueTimeoutPageFile.isFile()) {
				MessageHandler.getInstance().showError(Messages.getString("RUNTIME.invalidQueueTimeoutPage"));
				throw new ValidationException(Messages.getString("RUNTIME.invalidQueueTimeoutPage"));
			}
		}
		return true;

	}

	private boolean isHtmlExtension(String queueTimeoutPage) {
		// The match is case-sensitive, so "page.HTML" is rejected.
		return queueTimeoutPage.endsWith(".html") || queueTimeoutPage.endsWith(".htm");
	}
	
	 private String replaceKey(String key) {
		 key=key.replaceFirst("corePoolSizeAzureServiceBus", "corePoolSizeCloudServices");
		 key=key.replaceFirst("maxPoolSizeAzureServiceBus", "maxPoolSizeCloudServices");
		 key=key.replaceFirst("keepAliveTimeAzureServiceBus", "keepAliveTimeCloudServices");
		 return key;
	 }
}
