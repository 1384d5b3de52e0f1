package com.adobe.cfsetup.settings.simple;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.ConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.CFSetupConstants;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.validation.SettingValidation;
import com.adobe.cfsetup.validation.ValidationDetails;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is used for getting, setting and populating values from single layered XML files.
 *
 */
public class SingleLayerSettings {

    private static final Logger logger = LoggerFactory.getLogger(SingleLayerSettings.class);
    private static final Pattern DUMMY = Pattern.compile("<dummy>(.*?)</dummy>", Pattern.DOTALL);

    private File xmlFile;

    private XMLConfiguration configObject;

    protected Map<String, MapObject> settingObjects;

    private ConfigurationBase settingClass;

    private boolean supressNoSuchKey;

    public boolean isSupressNoSuchKey() {
        return supressNoSuchKey;
    }

    public void setSupressNoSuchKey(boolean supressNoSuchKey) {
        this.supressNoSuchKey = supressNoSuchKey;
    }

    public SingleLayerSettings(ConfigurationBase setting) {
        settingClass = setting;
        settingObjects = new HashMap<>();
        xmlFile = settingClass.getXMLFileObject();
        configObject = setting.getCfg();
    }

    public File getXMLFileObject() {
        return settingClass.getXMLFileObject();
    }

    /**
     * Returns all keys in file as a list.
     * 
     * @return List<String> List of keys.
     */
    public List<String> getAllXmlAttributes() {
        Collection<String> keySet = settingObjects.keySet();
        List<String> keyList = new ArrayList<> ();
        keyList.addAll(keySet);
        return keyList;
    }

    /**
     * Fetches a list of values for a list of Keys
     * 
     * @param keysList
     */

    public List<String> getValuesforKeys(List<String> keysList) {

        List<String> valsList = new ArrayList<> ();
        for (Object key : keysList) {
            valsList.add(settingObjects.get(key).getValue());
        }
        return valsList;
    }

    /**
     * Returns the value of a setting from an XML as String for a particular key
     * 
     * @param name The key for which value is required
     * @return String value of the setting for said key
     */
    public String getSetting(String name) {
        MapObject attributeObj = settingObjects.get(name);
        if (attributeObj != null) {
            return attributeObj.getValue();
        } else {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",ProposedSetting.getInstance().getUserDefinedValue(settingClass.getCategory(), name)));
        }
        return null;

    }

    /**
     * Sets the value of a key in the XML with a user passed new value
     * 
     * @param name The key
     * @param value The new value to be set for that key
     * @return boolean Boolean result of setSettings i.e true or false depending on success / failure
     */
    public boolean setSetting(String name, String value) {
        File file = xmlFile;
        return setSetting(name, value, file);
    }

    /**
     * Overloaded setSetting with extra parameter file indicating the target XML to be written
     * 
     * @param name The key
     * @param value The new value to be set for that key
     * @param file The target XML file
     * @return boolean Boolean result of setSettings i.e true or false depending on success / failure
     */
    private boolean setSetting(String name, String value, File file) {
        // The cached value is updated before the write and is not rolled back if the write fails.
        updateMap(name, value);
        return setSetting(name, value, file, configObject);
    }

    /**
     * Again overloaded setSetting with extra parameters xmlConfig and file.
     * 
     * @param name The key
     * @param value The new value to be set for that key
     * @param file The target XML file
     * @param xmlConfig The XMLConfiguration object for target XML
     
     * @return boolean Boolean result of setSettings i.e true or false depending on success / failure
     */
    private boolean setSetting(String name, String value, File file, XMLConfiguration xmlConfig) {
        try {
            MapObject node = settingObjects.get(name);

            //If the map does not have this key, the target xml didnt have this property in the first place.
            //Hence, skip this to avoid fetching null properties and exceptions
            if (node == null) {
                return false;
            }
            String nodePath = node.getNodePath();
            xmlConfig.setProperty(nodePath, value);
            // Every single-key change rewrites the whole file.
            return saveWithoutltgt(xmlConfig, file);
        } catch (Exception e) {
            logger.error("Exception in setSettings: ", e);
            MessageHandler.getInstance().showError(e.getLocalizedMessage());
            return false;
        }
    }

    public boolean addService(String key, Object val) {
        configObject.addProperty(key, val);
        // addProperty appends a new node instead of replacing an existing one, and the file is
        // saved right away.
        boolean status = saveWithoutltgt(configObject, xmlFile);
        return status;
    }

    /**
     * Saves the XMLConfiguration object to the XML file with the text of dummy wrapper tags unescaped and the tags removed.
     * 
     * @return boolean sucess or failure
     */
    public boolean saveWithoutltgt(XMLConfiguration xmlConfig, File settingClassFile) {
        try {
            StringWriter sw = new StringWriter();
            xmlConfig.save(sw);
            String pojoStr = sw.toString();
            // Only the markup added through addService (the text of a dummy wrapper) is unescaped
            // and the wrapper tags are dropped, so it ends up directly under the parent element;
            // every other value keeps the writer's escaping.
            Matcher dummy = DUMMY.matcher(pojoStr);
            StringBuffer unwrapped = new StringBuffer();
            while (dummy.find()) {
                dummy.appendReplacement(unwrapped, Matcher.quoteReplacement(StringEscapeUtils.unescapeXml(dummy.group(1))));
            }
            dummy.appendTail(unwrapped);
            pojoStr = unwrapped.toString();
            // The whole file is overwritten with the platform default charset; the caller gets
            // false only on a save or IO error, after the stack trace is printed.
            Files.write(Paths.get(settingClassFile.getAbsolutePath()), pojoStr.getBytes());
            return true;
        } catch (ConfigurationException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Populate settingObjects with key and MapObject object
     * 
     * @param nodeBase The root property/path in the XML
     * @param totalStruct The path giving the number of structs in the XML
     */

    public void populateMap(String nodeBase, String totalStruct) {

        int structsLen = 0;

        //Get the actual value of total number of structs in the xml
        try {
            // A path that addresses the array length attribute reads the count stored in the file;
            // any other path counts the matching nodes instead.
            if (totalStruct.contains("array[@length]")) {
                structsLen = configObject.getInt(totalStruct);
            } else {
                structsLen = configObject.getList(totalStruct).size();
            }
        } catch (SecurityException e) {
            MessageHandler.getInstance().showError(Messages.getString("errorParsingXML") + xmlFile.getAbsolutePath());
        }

        for (int i = 0; i < structsLen; i++) {

            //The var names of the presently indexed struct.
            List<Object> structKey = configObject.getList(nodeBase + i + ").var.[@name]");

            if (structKey != null) {
                //For each var name in the struct, create a MapObject and put it in settingObjects.

                int varsInStruct = structKey.size();

                for (int k = 0; k < varsInStruct; k++) {

                    //Candidate node paths of the var, one per value type.
                    String boolInStruct = nodeBase + i + ").var(" + k + ").boolean.[@value]"; //This is the boolean var type encapsulations.
                    String numInStruct = nodeBase + i + ").var(" + k + ").number"; //This is the number var type encapsulations.
                    String strInStruct = nodeBase + i + ").var(" + k + ").string"; //This is the string var type encapsulations.

                    String boolVarsInStruct = configObject.getString(boolInStruct);
                    String numberVarsInStruct = configObject.getString(numInStruct);
                    String stringVarsInStruct = configObject.getString(strInStruct);

                    // A var takes its value from the first type that exists, checked in the order
                    // boolean, number, string. When none exists, the value is an empty string.
                    String val = (boolVarsInStruct == null) ? ((numberVarsInStruct == null) ? ((stringVarsInStruct == null) ? "" : stringVarsInStruct) : numberVarsInStruct)
                        : boolVarsInStruct;
                    // The node path follows the same order as the value, so a later setProperty
                    // writes to the node the value came from. When no type matched, the path is
                    // empty.
                    String nodePath = (boolVarsInStruct == null) ? ((numberVarsInStruct == null) ? ((stringVarsInStruct == null) ? "" : strInStruct) : numInStruct) : boolInStruct;

                    MapObject mapObj = new MapObject(val, nodePath);
                    // A var name repeated in a later struct replaces the earlier entry, so the
                    // last occurrence wins.
                    settingObjects.put((String) structKey.get(k), mapObj);

                    // Mirror the plain value into the map of the ConfigurationBase.
                    ((Map) settingClass.getMap()).put(structKey.get(k), val);
                }
                // Chart settings always expose CACHEPATH. When the file lacks it, a default under
                // the selected path is added and mapped to the first string var of the first
                // struct. The containsKey check keeps it from being added more than once across
                // loop passes.
                if (settingClass.getCategory() == Category.CHART && !settingObjects.containsKey("CACHEPATH")) {
                    MapObject mapObj = new MapObject(settingClass.getSelectedPath() + CFSetupConstants.DISK_CACHE_LOCATION, "data.array.struct(0).var(0).string");
                    settingObjects.put("CACHEPATH", mapObj);
                    ((Map) settingClass.getMap()).put("CACHEPATH", settingClass.getSelectedPath() + CFSetupConstants.DISK_CACHE_LOCATION);
                }
            }

        }

    }

    /**
     * Update key value pair in settingObjects and in the map of the ConfigurationBase.
     * 
     * @param key
     * @param newValue
     */

    private void updateMap(String key, String newValue) {
        // Both the local map and the map of the ConfigurationBase are updated, so the two stay
        // consistent.
        if (settingObjects.containsKey(key)) {
            MapObject mapVals = settingObjects.get(key);
            mapVals.setValue(newValue);
            settingObjects.put(key, mapVals);

            ((Map) settingClass.getMap()).put(key, newValue);
        } else {
            // Unknown keys are ignored. The console notice can be silenced with
            // setSupressNoSuchKey.
            if (!supressNoSuchKey)
                System.out.println(" No such key exists");
        }
    }

    /**
     * Display all values from settingObjects.
     * 
     */

    public void show() {
        MessageHandler.getInstance().showWhiteAndBold("{cat} Settings: ".replace("{cat}", StringUtils.capitalize(settingClass.getCategory().name().toLowerCase())), true);

        if (settingObjects == null)
            return;

        // Entries are keyed by their user-facing names, so output is sorted by those names. Two
        // internal keys that map to the same user name would collapse into one line.
        TreeMap<String, String> sortedMap = new TreeMap<> ();

        for (Object attrib : settingObjects.keySet()) {

            MapObject mapVal = settingObjects.get(attrib.toString());

            String userSetting = ProposedSetting.getInstance().getUserDefinedValue(settingClass.getCategory(), attrib.toString());
            sortedMap.put(userSetting, mapVal.getValue());

        }
        sortedMap.entrySet().forEach((e) -> {
            ValidationDetails vd = SettingValidation.getInstance().getValidationDetail(settingClass.getCategory(), ProposedSetting.getInstance().getActualSetting(settingClass.getCategory(), e.getKey()));

            // Restricted settings are left out of the listing.
            if (!vd.isRestricted()) {
                String stringValue = SettingValidation.getInstance().transformToUserValue(settingClass.getCategory(), ProposedSetting.getInstance().getActualSetting(settingClass.getCategory(), e.getKey()), e.getValue());
                MessageHandler.getInstance().showGreen(e.getKey() + " : ", false);
                // Whole numbers stored with a zero fraction lose it, for example "1024.000"
                // becomes "1024". A value like "1.50" is shown unchanged.
                if (Pattern.matches("[0-9]+\\.0+$", stringValue)) {
                    stringValue = stringValue.split("\\.")[0];
                }
                MessageHandler.getInstance().showInfo(stringValue);
            }
        });
        System.out.println();
    }

    /**
     * This returns a new map holding only the plain values, so changing it does not affect the
     * cached entries.
     */
    protected Map<String, Object> getMap() {

        final Map<String, Object> map = new HashMap<String, Object> ();
        this.settingObjects.forEach((k, v) -> {
            map.put(k, v.getValue());
        });
        return map;
    }

}
