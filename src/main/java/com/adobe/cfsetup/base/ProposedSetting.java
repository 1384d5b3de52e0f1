/*
 * Loads proposedSettings.json from the config home once and builds, for each category, a lookup
 * from user-facing setting names to actual setting names and its reverse. Each JSON key is a
 * dotted path whose first segment names the category, and getActualSetting derives the actual name
 * from that path. Lookups from user name to actual name ignore case, but the reverse lookup is
 * exact.
 */
package com.adobe.cfsetup.base;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.json.JsonUtil;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps user defined setting names to actual setting names per category and back
 */
public class ProposedSetting {
	
	private static Logger logger = LoggerFactory.getLogger(ProposedSetting.class);
	
	/**
	 * Raw JSON contents, mapping each dotted setting path to its user-facing name.
	 */
	private static Map<String, String> userSettingMap;
	
	private static Map<Category,Map<String,String>> aggregatedMap = new HashMap<Category,Map<String,String>>();
	
	private static Map<Category,Map<String,String>> aggregatedReverseMap = new HashMap<Category,Map<String,String>>();
	
	private static ProposedSetting instance;
	
	public static ProposedSetting getInstance(){
		if(instance == null){
			synchronized (ProposedSetting.class) {
				instance = new ProposedSetting(Util.getConfigHome());
			}
		}
		return instance;
	}
	
	private ProposedSetting(String jarPath){
		readProposedSettings(jarPath);
		// An entry whose first segment is not a valid category is logged and skipped.
		userSettingMap.forEach((settingPath,userSetting) -> {
			String [] settingSplit = settingPath.split("\\.");
			if(!Util.isSettingValid(settingSplit[0])){
				logger.error(Messages.getString("invalidSettingCategory")+": "+settingSplit[0]);
				return;
			}
			Category settingClass = Category.of(settingSplit[0]);
			String actualSetting = getActualSetting(settingSplit,settingClass,settingPath);
			Map<String,String> map  =  aggregatedMap.get(settingClass);
			Map<String,String> reverseMap  =  aggregatedReverseMap.get(settingClass);
			// The forward and reverse maps are created together, so a missing forward map means
			// the reverse one is missing too.
			if(Objects.isNull(map)){
				map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				reverseMap = new HashMap<>();
				aggregatedMap.put(settingClass, map);
				aggregatedReverseMap.put(settingClass, reverseMap);
			}
			map.put(userSetting, actualSetting);
			// When two paths share a user name in one category, the later entry wins in the
			// forward map.
			reverseMap.put(actualSetting, userSetting);
		});
	}
	
	/**
	 * DOCUMENT paths containing "localhost" keep only the last segment, prefixed with
	 * "localhost.". METRIC, WATCH, JVM, SANDBOX and SECURITY keep every segment after the
	 * category, joined with dots. All other categories keep just the last segment, so "jvm.a.b"
	 * gives "a.b" where the default rule would give "b".
	 */
	public String getActualSetting(String[] settingSplit, Category category, String settingPath){
		String actualSetting;
		if(category == Category.DOCUMENT && settingPath.contains("localhost")){
			actualSetting = settingSplit[settingSplit.length-1];
			actualSetting = "localhost."+actualSetting;
		} else if(EnumSet.of(Category.METRIC, Category.WATCH,Category.JVM,Category.SANDBOX,Category.SECURITY).contains(category)){
			actualSetting = getActualMetricWatchSetting(settingSplit);
		} else {
			actualSetting = settingSplit[settingSplit.length-1];
		}
		return actualSetting;
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	private static void readProposedSettings(String jarPath){
		try{
			File jsonFile = new File(jarPath+File.separator+"proposedSettings.json");
			userSettingMap = (HashMap<String, String>) JsonUtil.getJsonObjectMapper().readValue(jsonFile,Map.class);
		}catch(Exception e){
			MessageHandler.getInstance().showError(Messages.getString("errorReadingSettingFile"));
			// Any read or parse failure ends the process with status 1, so the lookups are never
			// built without the file.
			System.exit(1);
		}
	}
	
	public String getActualSetting(Category settingClass, String userSetting){
		// MAPPING names come back lowercased and otherwise unchanged; for other categories, null
		// means an unknown category or an unmapped name.
		userSetting = userSetting.toLowerCase();
		if(settingClass == Category.MAPPING){
			return userSetting;
		}
		return aggregatedMap.containsKey(settingClass)?aggregatedMap.get(settingClass).get(userSetting):null ;
	}

	public String getUserDefinedValue(Category settingClass,String actualSetting){
		// Returns null when no user name is mapped, and sortMap then falls back to the actual
		// name.
		if(settingClass == Category.MAPPING || settingClass == Category.CUSTOMTAG){
			return actualSetting;
		}
		return aggregatedReverseMap.containsKey(settingClass)?aggregatedReverseMap.get(settingClass).get(actualSetting):null;
	}
	
	private String getActualMetricWatchSetting(String[] userSettingSplit) {
		String userSettingKey = userSettingSplit[1];
		for(int i=2;i<userSettingSplit.length;i++){
			userSettingKey = userSettingKey+"."+userSettingSplit[i];
		}		
		return userSettingKey;
	}
	
	public Map<String, String> getCategoryProposedSettingMap(Category category) {		
		// Returns the stored actual-to-user map itself, or null for a category without entries.
		return aggregatedReverseMap.get(category);
	}
}
