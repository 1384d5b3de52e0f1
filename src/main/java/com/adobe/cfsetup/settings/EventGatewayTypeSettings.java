/*
 * Keeps the event gateway types read through EventService as a case-insensitive map from type name
 * to that type's properties. The constructor finds the config file, builds the service and loads
 * the map, and every read then uses the in-memory copy. Edits and deletes change the copy and then
 * save all types together. Additions go to the service directly and reload the map. Three listed
 * type and class pairs are refused on both the add path and the class-update path.
 */
package com.adobe.cfsetup.settings;

import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.EventService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang3.StringUtils;

public class EventGatewayTypeSettings extends MultiConfigurationBase implements MultilevelSetting {

    private final String eventConfigXml = Category.EVENTGATEWAYTYPE.getFileName();

    /**
     * Outer keys match ignoring case, so "fms" and "FMS" name the same type; populateMap replaces
     * this map on each load.
     */
    private Map<String, Map<String, Object>> eventGatewayTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final File eventConfigXmlFile;

    private final EventService eventService;

    public EventGatewayTypeSettings(String instancePath) {
        super(instancePath);
        // A selected path naming an .xml file is used as the config file itself; any other path is
        // taken as an instance folder whose lib subfolder holds the file.
        if (selectedPath.contains(".xml")) {
            this.eventConfigXmlFile = new File(selectedPath);
        } else {
            this.eventConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + eventConfigXml);
        }
        this.eventService = new EventService(eventConfigXmlFile, instancePath);
        // Loading runs last because it needs eventService, which is set just above.
        populateMap();
    }

    @Override
    public Map<String, Object> getMap() {
        // Only the outer map is copied; the inner property maps are the same objects, so changes
        // made through them reach this class's state.
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        eventGatewayTypes.forEach(map::put);
        return map;
    }

    @Override
    public XMLConfiguration getCfg() {
        return null;
    }

    @Override
    public File getXMLFileObject() {
        return eventConfigXmlFile;
    }

    @Override
    public Category getCategory() {
        return Category.EVENTGATEWAYTYPE;
    }

    @Override
    public void populateMap() {
        eventGatewayTypes = getEventGatewayTypes(eventService.getGatewayTypeMap());
    }

    private Map<String, Map<String, Object>> getEventGatewayTypes(Map<String, Map<String, Object>> gatewayTypes) {
        Map<String, Map<String,Object>> gatewayTypesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Each type's properties are copied into a new HashMap, so later edits here do not alter
        // the maps the service returned; inner keys stay case-sensitive.
        gatewayTypes.forEach((key, value) -> gatewayTypesMap.put(key, new HashMap<>(value)));
        return gatewayTypesMap;
    }

    private boolean isValidTypeandClass (String type, String classname) {
        // Returns false only for these three pairs, each matched ignoring case, and true for every
        // other combination, including an unknown type.
        if( (type.equalsIgnoreCase("FMS") && classname.equalsIgnoreCase("coldfusion.eventgateway.fms.FMSGateway")) ||
                (type.equalsIgnoreCase("DataServicesMessaging") && classname.equalsIgnoreCase("coldfusion.eventgateway.flex.FlexMessagingGateway") ) ||
                (type.equalsIgnoreCase("DataManagement") && classname.equalsIgnoreCase("coldfusion.eventgateway.flex.FlexDataManagementGateway") ) )
            return false;
        else
            return true;

    }

    @Override
    public String getSetting(String name, String service) {
        if(StringUtils.isBlank(service)){
            MessageHandler.getInstance().showError("Please Provide eventGatewayType");
        }
        if(!eventGatewayTypes.containsKey(service)){
            MessageHandler.getInstance().showError("Invalid eventGatewayType");
            return null;
        }
        Map gatewayType = eventGatewayTypes.get(service);
        // The inner maps are case-sensitive HashMaps, so the name is upper-cased before lookup; a
        // request for "class" looks up "CLASS".
        name = name.toUpperCase();
        if (!gatewayType.containsKey(name)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
            return null;
        }
        return gatewayType.get(name).toString();
    }

    @Override
    public boolean setSetting(String name, Object value, String service) {
        return updateMap(name, value, service);
    }

    public boolean updateMap(String name, Object newValue, String service) {
        if (name.equalsIgnoreCase("TYPE")) {
            MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
            return false;
        }
        if(!eventGatewayTypes.containsKey(service)){
            MessageHandler.getInstance().showError("Invalid eventGatewayType");
            return false;
        }
        Map<String, Object> gatewayType = eventGatewayTypes.get(service);
        // A CLASS change is checked against the type's current TYPE value, using the same pair
        // rule as addService.
        if (name.equalsIgnoreCase("CLASS") && !isValidTypeandClass(gatewayType.get("TYPE").toString(), newValue.toString())){
            MessageHandler.getInstance().showError("The provided event gateway type and class combination is not supported");
            return false;
        }
        // The key is stored exactly as given, not upper-cased, and then the whole map is saved.
        gatewayType.put(name, newValue);
        return saveModifiedMap();
    }

    private boolean saveModifiedMap() {
        ConfigMap configMap = new ConfigMap();
        // Every type is rebuilt into the ConfigMap, not just the changed one, so the save writes
        // the full set; deleteService relies on this to drop a type by leaving it out.
        eventGatewayTypes.forEach((key,value) ->  {
            ConfigMap gateway = new ConfigMap();
            gateway.putAll(value);
            configMap.put(key, gateway);
        });
        return eventService.saveGatewayTypeMap(configMap);
    }

    @Override
    public synchronized boolean addService(Object val) {
        Map<String, Object> map = (Map<String, Object>) val;
        String type = (StringUtils.isNotBlank(String.valueOf(map.get("TYPE")))) ? Cast._String(map.get("TYPE")) : null;
        String description = (StringUtils.isNotBlank(String.valueOf(map.get("DESCRIPTION")))) ? Cast._String(map.get("DESCRIPTION")) : null;
        String cls = (StringUtils.isNotBlank(String.valueOf(map.get("CLASS")))) ? Cast._String(map.get("CLASS")) : null;
        // STARTTIMEOUT must arrive as a Double; it is narrowed to int when registering, so 30.0
        // becomes 30 and 12.9 becomes 12.
        double startTimeOut = (double) map.get("STARTTIMEOUT");
        // A missing or null KILLONTIMEOUT counts as true; otherwise its Boolean value is used.
        boolean killOnTimeout = !Objects.nonNull(map.get("KILLONTIMEOUT")) || (boolean) map.get("KILLONTIMEOUT");
        if (!isValidTypeandClass(type, cls)){
            MessageHandler.getInstance().showError("The provided event gateway type and class combination is not supported");
            return false;
        }
        eventService.registerGatewayType(type, description, cls, (int) startTimeOut, killOnTimeout);
        // Registration goes through the service rather than the in-memory map, so the map is
        // reloaded to show the new type.
        populateMap();
        return true;
    }

    @Override
    public boolean deleteService(String service) {
        if(StringUtils.isBlank(service)){
            MessageHandler.getInstance().showError("Invalid eventGatewayType");
        }
        if(!eventGatewayTypes.containsKey(service)){
            MessageHandler.getInstance().showError("Invalid eventGatewayType");
            return false;
        }
        // The type is removed from memory first, so the save that follows writes only the
        // remaining types.
        eventGatewayTypes.remove(service);
        return saveModifiedMap();
    }

}
