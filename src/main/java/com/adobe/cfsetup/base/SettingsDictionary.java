package com.adobe.cfsetup.base;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.constants.CFVersions;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class holding the categories supported by each ColdFusion version
 */
public class SettingsDictionary {
	
	/** Map with settings of category enum */
	private static final Map<CFVersions, Set<Category>> supportedCategoriesMap = getJsonMap();
   
	public static boolean isCategoriesSupported(CFVersions versions, Category category) {
		// An unknown version returns false instead of throwing.
		return supportedCategoriesMap.containsKey(versions) && supportedCategoriesMap.get(versions).contains(category);
	}
	
	private SettingsDictionary() {}
	
	/**
	 * Checks if the category is supported in current version or not
	 * 
	 * @param category
	 * @param instancePath
	 * @return boolean value
	 */
	public static boolean isSupportedVersion(Category category, String instancePath){
		// The error is shown to the user and also thrown, so a true result is the only value ever
		// returned.
		CFVersions version = RegisterInstanceImpl.getInstance().getCFVersionFromJar(instancePath);
		if(!isCategoriesSupported(version,category)){
			MessageHandler.getInstance().showError(Messages.getString("categoryNotSupportedForVersion", category.name(),version.name().replace("CF", "ColdFusion")));
			throw new CFSetupException(Messages.getString("categoryNotSupportedForVersion", category.name(),version.name().replace("CF", "ColdFusion")));
		}
		return true;
	}
	
	/**
	 * Returns set of categories supported for supplied {@link CFVersions}
	 * 
	 * @param cfVersions
	 * @return Unmodifiable set of Categories
	 */

	public static Set<Category> listSupportedCategories(CFVersions cfVersions) {
		// A version missing from the JSON throws NullPointerException here, because
		// unmodifiableSet rejects null.
		return Collections.unmodifiableSet(supportedCategoriesMap.get(cfVersions));
	}
	
	/**
	 *  Returns set of categories supported for supplied coldfusion setup
	 * 
	 * @param instancePath
	 * @return Unmodifiable set of Categories
	 */
	public static Set<Category> listSupportedCategories(String instancePath) {
		return Collections.unmodifiableSet( supportedCategoriesMap.get(RegisterInstanceImpl.getInstance().getCFVersionFromJar(instancePath)));
	}
	
	/**
	 * Reads a json file to create a Map of ColdFusion version and their supported categories
	 * 
	 * @return Map of ColdFusion version and their supported categories
	 */
	private static Map<CFVersions, Set<Category>> getJsonMap() {
		// This runs once during class initialization; if an IOException occurs, the map stays
		// empty and every category counts as unsupported.
		ObjectMapper objectMapper = new ObjectMapper();
		Map<CFVersions, Set<Category>> myMap = new HashMap<>();
		try {
			// A missing resource gives a null stream, which throws NullPointerException rather
			// than IOException and so is not caught here.
			InputStream in = SettingsDictionary.class.getClassLoader().getResourceAsStream("CFDefinedSettings.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			byte[] mapData = reader.lines().collect(Collectors.joining("\n")).getBytes();			
			HashMap<?,?> map = objectMapper.readValue(mapData, HashMap.class);
			map.forEach((k,v) -> {
				Set<Category> supportedCategories = new HashSet<>();
				((List<?>) v).forEach((category) -> {
					supportedCategories.add(Category.of((String) category));
				});
				// Each JSON key must match a CFVersions constant exactly, otherwise valueOf
				// throws.
				myMap.put(CFVersions.valueOf(String.valueOf(k)), supportedCategories);
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myMap;
	}

}
