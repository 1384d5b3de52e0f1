/*
 * Holds Solr settings read through SolrService as a flat map, plus a languages map keyed by
 * language name. Every change is written back by converting the languages into a Vector of
 * ConfigMap entries with name and suffix. Only the "language" service supports adding and deleting
 * entries, and setSetting refuses that service. validate merges pending values with the current
 * ones and checks the Solr host and home together.
 */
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
import com.adobe.cfsetup.settings.service.SolrService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringUtils;

public class SolrSettings extends MultiConfigurationBase implements MultilevelSetting {

	/**
	 * populateMap replaces this with a HashMap, so after construction key lookups are
	 * case-sensitive.
	 */
	private Map<String, Object> solrConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Keys are language names compared without case, and each value holds "name" and "suffix"
	 * entries.
	 */
	private Map<String, Map<String, String>> languages;
	/**
	 * Field initializers run after the superclass constructor, so selectedPath is already set
	 * here.
	 */
	private final File solrConfigXmlFile = new File(
			selectedPath + File.separator + "lib" + File.separator + Category.SOLR.getFileName());
	private final SolrService solrService = new SolrService(solrConfigXmlFile);

	public static final String LANGUAGES = "languages";

	private static final String NAME = "name";
	private static final String SUFFIX = "suffix";

	public SolrSettings(String instancePath) {
		super(instancePath);
		populateMap();
	}

	@Override
	public Map<String, Object> getMap() {
		// For display, the stored "languages" entry is swapped for a "language" entry holding the
		// name-keyed map.
		Map<String, Object> map = new HashMap<>();
		solrConfigMap.forEach(map::put);
		map.remove(LANGUAGES);
		map.put("language", languages);
		return map;
	}

	@Override
	public Map<String, ?> getInternalMap() {
		Map<String, Object> map = new HashMap<>();
		solrConfigMap.forEach(map::put);
		// Rebuilds the Vector-of-ConfigMap form the service expects, the same shape
		// storeModifiedMap writes.
		Vector vector = new Vector<>();
		languages.forEach((key,value)->{
			ConfigMap configMap = new ConfigMap();
			configMap.put(NAME, value.get(NAME));
			configMap.put(SUFFIX, value.get(SUFFIX));
			vector.add(configMap);
		});
		map.put(LANGUAGES,vector);
		return map;
	}

	@Override
	public XMLConfiguration getCfg() {
		return null;
	}

	@Override
	public File getXMLFileObject() {
		return solrConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.SOLR;
	}

	@Override
	public void populateMap() {
		Map<String, Object> map = new HashMap<>();
		map.putAll(solrService.getMap());
		solrConfigMap = map;
		// The raw Vector is converted first and then overwritten in solrConfigMap by the map form.
		// Writes turn it back into a Vector on a copy.
		languages = populateLanguages(solrConfigMap);
		solrConfigMap.put(LANGUAGES, languages);
	}

	/**
	 * A missing languages entry gives an empty result, and entries that are not ConfigMap are
	 * skipped. A later entry whose name matches an earlier one, ignoring case, replaces it.
	 */
	private Map<String, Map<String, String>> populateLanguages(Map map) {

		Map<String, Map<String, String>> output = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		((Vector<Object>) map.getOrDefault(LANGUAGES, new Vector<>())).forEach(l -> {
			if (l instanceof ConfigMap) {
				ConfigMap languageMap = (ConfigMap) l;
				Map<String, String> lMap = new HashMap<>();
				lMap.put(NAME, (String) languageMap.get(NAME));
				lMap.put(SUFFIX, (String) languageMap.get(SUFFIX));
				output.put((String) (languageMap.get(NAME)), lMap);
			}
		});
		return output;
	}

	@Override
	public String getSetting(String name, String service) {
		if (StringUtils.isBlank(name)) {
			MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
			return null;
		} else if (LANGUAGES.equals(name)) {
			StringBuilder languagesString = new StringBuilder();
			languages.forEach((key, value) -> {
				languagesString.append(key).append(": ").append(value).append("\n");
			});
			return languagesString.toString();

		}
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("SOLR.invalidService"));
			return null;
		}
		// An absent key and a key stored with a null value both report the same error.
		Object object = solrConfigMap.get(name);
		if (Objects.isNull(object)) {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
			return null;
		}
		return String.valueOf(object);
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		// "language" is tested first so it gets its own message before the general service
		// rejection.
		if("language".equals(service)){
			MessageHandler.getInstance().showError(Messages.getString("setOperationAllowedForLanguage"));
			return false;
		}
		if (StringUtils.isNotBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("SOLR.invalidService"));
			return false;
		}
		// true is returned whatever storeModifiedMap reports.
		solrConfigMap.put(name, value);
		storeModifiedMap();
		return true;
	}

	@Override
	public boolean validate(Map<String, Object> keyValue, String service) {

		// Incoming values override current ones, so a change to only solrhost is checked with the
		// existing solrhome. The check is skipped during import.
		Map<String, Object> map = new HashMap<>(getMap());
		map.putAll(keyValue);
		if (!CommandName.IMPORT.equals(AbstractCommand.commandName)) {
			solrService.checkSolrHomePath((String) map.get("solrhost"), (String) map.get("solrhome"));
		}
		return true;
	}

	private boolean updateLanguage(Map<String, String> languages, Map<String, Object> solrConfigMap) {
		Vector vector=new Vector<>();
		languages.forEach((key,value)->{
			ConfigMap configMap=new ConfigMap();
			configMap.put(NAME,key);
			configMap.put(SUFFIX,value);
			vector.add(configMap);
		});
		solrConfigMap.put(LANGUAGES, vector);
		return solrService.storeModifiedMap(solrConfigMap);
	}

	@Override
	public synchronized boolean addService(Object val) {
		MessageHandler.getInstance().showError(Messages.getString("SOLR.onlyAddLanguage"));
		return false;
	}

	@Override
	public boolean addService(Map val, String service) {

		// Two input shapes are accepted: a single map with name and suffix, or a map whose values
		// are such maps. A blank name or suffix shows an error, and processing continues.
		if (!StringUtils.isBlank(service) && "language".equals(service)) {

			Map<String, Object> languageMap = val;

			if (languageMap.containsKey(NAME)) {
				// An existing entry is reused, so re-adding a known name updates its suffix. A
				// missing suffix is stored as the string "null".
				Map<String, String> lMap = languages.getOrDefault(languageMap.get(NAME), new HashMap<>());
				if (StringUtils.isBlank((String) languageMap.get(NAME)) || StringUtils.isBlank((String) languageMap.get(SUFFIX)))
					MessageHandler.getInstance().showError(Messages.getString("solrLanguageError"));
				lMap.put(NAME, String.valueOf(languageMap.get(NAME)));
				lMap.put(SUFFIX, String.valueOf(languageMap.get(SUFFIX)));
				languages.put(String.valueOf(languageMap.get(NAME)), lMap);
			} else {
				// Values that are not maps, or that lack a name, are ignored. The rest are
				// collected first and merged in one putAll.
				Map<String, Map<String, String>> langMapToAdd = new HashMap<>();
				for(Object value:languageMap.values()){
					if(value instanceof  Map) {
						Map<String, String> map = (Map<String, String>)value;
						Map<String, String> lMap = languages.getOrDefault(map.get(NAME), new HashMap<>());
						if (map.containsKey(NAME)) {
							if (StringUtils.isBlank(map.get(NAME)) || StringUtils.isBlank(map.get(SUFFIX)))
								MessageHandler.getInstance().showError(Messages.getString("solrLanguageError"));
							lMap.put(NAME, String.valueOf(map.get(NAME)));
							lMap.put(SUFFIX, String.valueOf(map.get(SUFFIX)));
							langMapToAdd.put(String.valueOf(map.get(NAME)), lMap);
						}
					}
				}
				languages.putAll(langMapToAdd);
			}
			return storeModifiedMap();
		}
		MessageHandler.getInstance().showError(Messages.getString("SOLR.onlyAddLanguage"));
		return false;
	}

	private boolean storeModifiedMap() {
		 // A copy is written so that the in-memory solrConfigMap keeps languages in map form.
		 Map<String, Object> map = new HashMap<>(solrConfigMap);
		Vector vector=new Vector<>();
		languages.forEach((key,value)->{
			ConfigMap configMap=new ConfigMap();
			configMap.put(NAME,value.get(NAME));
			configMap.put(SUFFIX,value.get(SUFFIX));
			vector.add(configMap);
		});
		map.put(LANGUAGES,vector);
		return solrService.storeModifiedMap(map);

	}

	@Override
	public boolean deleteService( String service) {
		MessageHandler.getInstance().showError(Messages.getString("SOLR.onlyAddLanguage"));
		return false;
	}

	@Override
	public boolean deleteService(Map<String,List> keyValueMap, String service) {
		if (!StringUtils.isBlank(service) && "language".equals(service)) {
			// Names are read as a list under the "name" key. The first unknown name returns false
			// without saving, while names removed before it stay removed in memory.
			List<String> list = (List<String>) keyValueMap.get(NAME);
			for(String name :list) {
				if (languages.containsKey(name)) {
					languages.remove(name);
				}else{
					MessageHandler.getInstance().showError(Messages.getString("SOLR.languageNotFound",name));
					return false;
				}
			}
			return storeModifiedMap();
		}
			MessageHandler.getInstance().showError(Messages.getString("SOLR.onlyDeleteLanguage"));
			return false;
	}
}
