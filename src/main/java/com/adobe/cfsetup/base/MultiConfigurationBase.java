/*
 * Renders a category's settings to the console and offers shared checks for subclasses that hold
 * several named configurations. show merges getInternalMap with values pulled from other
 * categories by putDependentSettings. sortMap then renames keys to user-facing names, drops
 * restricted ones and sorts the result case-insensitively. printMap and printCollection recurse
 * through nested maps and collections, adding one tab of indent per level. Each leaf is mapped
 * back to its actual setting name so SettingValidation can turn the stored value into the form
 * users see, and selectedPath, set by the constructor, locates both the external dependencies and
 * the seed file.
 */
package com.adobe.cfsetup.base;

import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.simple.MapObject;
import com.adobe.cfsetup.validation.SettingValidation;
import com.adobe.cfsetup.validation.ValidationDetails;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Abstract class for multiconfiguration settings
 */
public abstract class MultiConfigurationBase implements GenericSetting {


	/** tab for command line output */
	protected static final String TAB = "\t";
	
	/** cfg file fetched from jar */
	protected XMLConfiguration cfg;
	
	/** selected instance path */
	public String selectedPath;
	
	/**
	 * Widest run of characters printCollection puts on one output line, not counting the leading
	 * indent.
	 */
	private Integer LINE_LIMIT = 50;

	/**
	 * Get configuration based on setting type
	 * 
	 * @return XMLConfiguration
	 */
	
	public XMLConfiguration getCfg() {
		return null;
	}



	public abstract void populateMap();

	/**
	 * Constructor for multi configuration base class
	 * 
	 */
	public MultiConfigurationBase(String instancePath) {
		// Instance root used to resolve external dependencies and the lib folder that holds the
		// seed file.
		selectedPath = instancePath;	
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void show(String service) {
		// A case-insensitive copy lets a value added by putDependentSettings replace an internal
		// key that differs from it only in case.
		Map<String, Object> internalMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		internalMap.putAll(getInternalMap());
		putDependentSettings(internalMap);
		Map<String, Object> map = sortMap(internalMap,0);
		if (StringUtils.isBlank(service) || "*".equals(service)) {
			MessageHandler.getInstance().showGreenAndBold(StringUtils.capitalize(getCategory().name().toLowerCase().concat(showSuffix())), true);
			if (MapUtils.isEmpty(map)) {
				MessageHandler.getInstance().showInfo(TAB + Messages.getString("NoSettingsFound"));
				return;
			}
			map.forEach((sname, value) -> {
				if ( value instanceof Map ){
					// A blank service on a multi-level setting lists only the entry names, while
					// "*" prints every entry in full.
					if (!"*".equals(service) && this instanceof MultilevelSetting) {
						MessageHandler.getInstance().showInfo(sname);
					} else {
						MessageHandler.getInstance().showBlueAndBold(TAB + sname + ":", true);
						printMap((Map) value,TAB);
					}
				} else if ( value instanceof Collection ){
					MessageHandler.getInstance().showGreen(TAB + sname + " : ", true);
					printCollection((Collection) value,TAB + TAB);
				} else {
					String userDefinedName = sname;
					if (!Objects.isNull(userDefinedName)) {
						String stringValue;
						if (value instanceof MapObject) {
							MessageHandler.getInstance().showGreen(TAB + userDefinedName + ": ",false);
							stringValue = ((MapObject) value).getValue();
						} else {
							MessageHandler.getInstance().showGreen(TAB + userDefinedName + ": ",false);
							stringValue = String.valueOf(value);
						}
						// Keys here are user-facing names, so each is translated back to the
						// actual setting name before SettingValidation converts the stored value
						// for display.
						String actualSetting = ProposedSetting.getInstance().getActualSetting(getCategory(), userDefinedName);
						stringValue = SettingValidation.getInstance().transformToUserValue(getCategory(), actualSetting, stringValue);
						MessageHandler.getInstance().showInfo(stringValue);
					}
				}
			});
		} 
		else {
			// The check runs on the sorted map, so a key is found in any case under the name it is
			// shown with.
			if (!map.containsKey(service)) {
				throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
			}
			Object value = map.get(service);
			if ( value instanceof Map ){
				MessageHandler.getInstance().showGreenAndBold(service + ":",true);
				printMap((Map) value,"");
			} else if ( value instanceof Collection ){
				MessageHandler.getInstance().showGreen(service + ":",true);
				printCollection((Collection) value,"");
			} else {
				String userDefinedName = service;
				if (!Objects.isNull(userDefinedName)) {
					String stringValue;
					
					if (value instanceof MapObject)
						stringValue = ((MapObject) value).getValue();
					else
						stringValue = String.valueOf(value);
					String actualSetting = ProposedSetting.getInstance().getActualSetting(getCategory(), userDefinedName);
					stringValue = SettingValidation.getInstance().transformToUserValue(getCategory(), actualSetting, stringValue);
					MessageHandler.getInstance().showGreen(TAB + userDefinedName + ": ",false);			
					MessageHandler.getInstance().showInfo(stringValue);
				}
			}
		}
	}
	
	/**
	 * Adds every setting of this category whose validation details name an external source, using
	 * the actual setting name as key. Its value is read from the other setting that Util resolves
	 * relative to selectedPath. A null pair is skipped, and an existing key is overwritten.
	 */
	protected void putDependentSettings(Map<String, Object> map){
		Map<String, ValidationDetails> validationDetailsMap = SettingValidation.getInstance().getcategoryValidationMap(getCategory());
		File executionPath = new File(selectedPath);
		validationDetailsMap.forEach((k,v) -> {
			if(StringUtils.isNotBlank(v.getExternal())){
				Pair<GenericSetting,String> genericSettingKeyPair = Util.getExternalDependency(getCategory(), k, executionPath);
				if(genericSettingKeyPair != null){
					GenericSetting genericSetting = genericSettingKeyPair.getLeft();
					String actualSetting = genericSettingKeyPair.getRight();
					map.put(k, genericSetting.getSetting(actualSetting,null));
				}
			}
			
		});
	}
	
	/**
	 * Converts cfSettings to user set categories
	 * 
	 * @param map
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Map<String, Object> sortMap(Map<String, Object> map,Integer level) {
		// Renames keys to user-defined names and removes restricted settings, recursing with level
		// plus one into map values. At level 0 a map value keeps its own key and is never checked
		// for restriction, while deeper maps are filtered and renamed like leaves. A key with no
		// user-defined name is kept as is, so a top-level entry "x" holding {"k": 1} with no
		// mapping for "k" comes back unchanged.
		Map<String, Object> finalMap = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();			
			String key = entry.getKey();
			if (value instanceof Map) {
				if(0 != level) {
					if (!SettingValidation.getInstance().getValidationDetail(getCategory(), key).isRestricted()) {
						String userDefinedName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key);
						userDefinedName = userDefinedName==null?key:userDefinedName;
						finalMap.put(userDefinedName, sortMap((Map<String, Object>) value,level+1));
					}
				} else {
					finalMap.put(key, sortMap((Map<String, Object>) value,level+1));
				}				
			} else {
				if (!SettingValidation.getInstance().getValidationDetail(getCategory(), key).isRestricted()) {
					String userDefinedName = ProposedSetting.getInstance().getUserDefinedValue(getCategory(), key);
					userDefinedName = userDefinedName==null?key:userDefinedName;
					finalMap.put(userDefinedName, value);
				}
			}
		}
		// The sorted case-insensitive copy fixes the display order; if two renamed keys differ
		// only in case, one of them is lost here.
		TreeMap<String, Object> sortedMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		sortedMap.putAll(finalMap);
		return sortedMap;
	}
	
	/**
	 * prints map
	 * 
	 * @param value
	 * @param tabs
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void printMap(Map value,String tabs) {
		// Each nested level adds one tab to the caller's indent, so a call with "" prints its
		// entries one tab in.
		String currentTab = tabs + TAB;
		value.forEach((key, object) -> {
			if(object instanceof Map){
				MessageHandler.getInstance().showWhiteAndBold(currentTab + key + " : ",true);
				printMap((Map) object,currentTab);
			}else if(object instanceof Collection){
				MessageHandler.getInstance().showGreen(currentTab + key + " : ",true);
				printCollection((Collection) object,currentTab);
			}
			else {
				String userDefinedName = (String)key;
				if (!Objects.isNull(userDefinedName)) {
					String actualSetting = ProposedSetting.getInstance().getActualSetting(getCategory(), userDefinedName);
					String stringValue = object instanceof MapObject ? ((MapObject) object).getValue() : String.valueOf(object);
					stringValue = SettingValidation.getInstance().transformToUserValue(getCategory(), actualSetting, stringValue);
					MessageHandler.getInstance().showGreen(currentTab + userDefinedName + ": ",false);	
					MessageHandler.getInstance().showInfo(stringValue);
				}
			}
		});
	}

	/**
	 * Prints collection
	 * 
	 * @param collection Object
	 * @param currentTab
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void printCollection(Collection collection,String currentTab) {
		// currlen counts characters already on the current output line, including one separator
		// per word.
		int currlen = 0;
		boolean isStringCollection = true ;
		for (Object o : collection) {
			if (!(o instanceof String)){
				isStringCollection = false ;
				break;
			}
		}
		// A collection holding only strings, or an empty one, is printed sorted and without
		// duplicates through a TreeSet; a null or non-string element keeps the original order.
		if(isStringCollection){
			collection = new TreeSet(collection);
		}
		for (Object o : collection) {
			if(o instanceof Map){
				printMap((Map)o,currentTab);
			}else{
				String stringValue = o instanceof MapObject ? ((MapObject) o).getValue() : String.valueOf(o);
				int wordlen = stringValue.length() + 1;
				// A word joins the current line while the running length stays within LINE_LIMIT;
				// otherwise a new line starts. For example, "abc" opens a line with currlen 4,
				// then "defg" adds 5 to reach 9 and prints as " defg" on the same line.
				if ((currlen + wordlen) <= LINE_LIMIT && currlen != 0) {
					MessageHandler.getInstance().showInfo(" " + stringValue,false);
					currlen += wordlen;
				} else {
					// Ends the open line before the word starts a new one.
					if (currlen != 0) {
						MessageHandler.getInstance().showInfo("");
					}
					MessageHandler.getInstance().showInfo(currentTab + stringValue,false);
					currlen = wordlen;
				}
			}
		}
		// Closes the last line; nothing is printed for an empty collection.
		if (CollectionUtils.isNotEmpty(collection))
			MessageHandler.getInstance().showInfo("");
	}

	/**
	 * Attempts to get seed from ColdFusion_HOME/lib/seed.properties
	 * 
	 * @return PasswordUtils seed
	 */
	public String getSeed() {
		try {
			// Reads the seed file from the instance's lib folder; a ServiceException while loading
			// yields null instead of an error.
			Map SeedProps = PasswordUtils.loadSeedForMigration(this.selectedPath + File.separator+"lib" + File.separator + PasswordUtils.SEEDFILE);
			return (String) SeedProps.get(PasswordUtils.SEED);
		} catch (ServiceException e) {
			return null;
		}

	}

	public String showSuffix() {
		// Suffix for the heading built from the lowercased category name: "(s)" for multi-level
		// categories other than SOLR, JVM and SECURITY, and " Settings" otherwise, so JVM always
		// shows as "Jvm Settings".
		return getCategory().isMultiLevel()&&!Arrays.asList(Category.SOLR,Category.JVM,Category.SECURITY).contains(getCategory()) ? "(s)" : " Settings";
	}

	/**
	 * validates blank alias name
	 * 
	 * @param alias
	 * @return
	 */
	protected boolean validateAliasNotBlank(String alias) {
		// Reports the error and returns false instead of throwing, so callers must check the
		// result.
		if (StringUtils.isBlank(alias)) {
			MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
			return false;
		}
		return true;
	}

	/**
	 * validates that the alias exists in the given configuration map
	 * 
	 * @param alias
	 * @param configMap
	 * @return
	 */
	protected boolean validateAliasExists(String alias, Map<String, ?> configMap) {
		// Whether the lookup ignores case depends on the map the caller passes in.
		if (!configMap.containsKey(alias)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", alias, getCategory().name()));
			return false;
		}
		return true;
	}
	
	protected boolean validateNotRestrictedField(String name,String restrictedField) {
		// The comparison ignores case, and the message shows the user-defined name, which is null
		// when the setting has no mapping.
		if (name.equalsIgnoreCase(restrictedField)) {
			MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name),getCategory().name().toLowerCase()));
			return false;
		}
		return true;
	}
}
