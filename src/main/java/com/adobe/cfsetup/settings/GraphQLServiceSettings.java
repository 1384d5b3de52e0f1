/*
 * Manages GraphQL service configurations stored in one file under the instance's gql directory,
 * with one nested settings map per service name. The constructor builds that path, wraps it in
 * GraphQLServiceConfigService and loads serviceSettingsMap and the flattened flatMap through
 * populateMap. Reads decrypt the headers field before returning or printing it. Writes decrypt
 * headers present as a map, update the in-memory maps and pass changes to the config service
 * through updateServiceConfig, deleteServiceConfig or addService. A ServiceException from a delete
 * or add makes the method return false, and the maps are then left unchanged.
 */
package com.adobe.cfsetup.settings;

import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.GraphQLServiceConfigService;
import com.adobe.cfsetup.settings.simple.MapObject;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class to manage the settings of the GraphQL Services in the ColdFusion instance.
 */

public class GraphQLServiceSettings extends MultiConfigurationBase implements MultilevelSetting
{
   /**
    * Service name to nested settings map with case-insensitive keys; populateMap only adds or
    * overwrites entries, and deleteService is the only path that removes one.
    */
   private Map<String, Map<String, Object>> serviceSettingsMap;
   private final File serviceSettingsFile;
   private GraphQLServiceConfigService gqlServiceConfigService;
   /**
    * Flattened view returned by getMap; it is replaced by Util.createFlatMap's result whenever
    * populateMap or deleteService runs.
    */
   Map<String, Object> flatMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

   /**
    * Parameterized constructor that initializes fields, tries to initialize the password utilities for the instance
    * and reads data to internal data holders
    * 
    * @param instancePath Instance Path
    */
   public GraphQLServiceSettings(String instancePath)
   {
      super(instancePath);
      serviceSettingsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      // For example, a selectedPath of /opt/cf/instance resolves to /opt/cf/instance/gql/ followed
      // by the file name of the GRAPHQLSERVICECONFIG category.
      serviceSettingsFile = new File(
            new StringBuilder(selectedPath).append(File.separator).append("gql").append(File.separator).append(Category.GRAPHQLSERVICECONFIG.getFileName()).toString());
      gqlServiceConfigService = new GraphQLServiceConfigService(serviceSettingsFile);

      try
      {
         // Initializes the PasswordUtils singleton that later decrypt calls reach through
         // getInstance(); a ServiceException is ignored so construction continues.
         PasswordUtils.getInstance(instancePath);
      }
      catch (ServiceException ignored)
      {
      }

      populateMap();
   }

   @Override
   public boolean setSetting(String name, Object value, String service)
   {

      // service_name is the key of the entry, so renaming through this method is refused (compared
      // ignoring case).
      if (name.equalsIgnoreCase("service_name"))
      {
         MessageHandler.getInstance().showError(
               Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
         return Boolean.FALSE;
      }

      // Outside the try, so an unknown service propagates as CFSetupException rather than
      // returning false.
      checkServiceExists(service);
      try
      {
         Map<String, Object> settings = serviceSettingsMap.get(service);
         // The stored headers are encrypted; the service encrypts them again when it writes.
         if (settings.get("headers") instanceof Map)
            gqlServiceConfigService.decryptField(settings, PasswordUtils.getInstance().getSeedValue());
         // Slash-separated path; for "headers/Authorization" the loop descends into the headers
         // map and the last segment is put there, with missing intermediate maps created as
         // HashMaps.
         String[] order = name.split("/");
         Map<String, Object> settingMap = settings;

         for (int i = 0; i < order.length - 1; i++)
         {
            Object settingValue;
            if (settingMap.containsKey(order[i]))
            {
               settingValue = settingMap.get(order[i]);
            }
            else
            {
               settingValue = new HashMap<>();
               settingMap.put(order[i], settingValue);
            }

            settingMap = (Map<String, Object>) settingValue;
         }
         String settingKey = order[order.length - 1];
         settingMap.put(settingKey, value);

         // Writes the edited live entry back under the same name, after which populateMap
         // refreshes both maps.
         gqlServiceConfigService.updateServiceConfig(service, settings);
         populateMap();

         return Boolean.TRUE;
      }
      catch (Exception e)
      {
         MessageHandler.getInstance().showError(e.getMessage());
         return Boolean.FALSE;
      }
   }

   @Override
   public String getSetting(String name, String service)
   {
      if (StringUtils.isBlank(name))
      {
         MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
         return null;
      }

      Object value = Util.getSettingValue(name, service, serviceSettingsMap);
      if (Objects.nonNull(value))
      {
         // Exact lowercase match only; the value is wrapped under a "headers" key so decryptField
         // can process it like a settings map.
         if ("headers".equals(name))
         {
            Map headersStruct = new HashMap();
            headersStruct.put("headers", value);
            gqlServiceConfigService.decryptField(headersStruct, PasswordUtils.getInstance().getSeedValue());
            return String.valueOf(headersStruct.get("headers"));
         }
         else
         {
            return String.valueOf(value);
         }
      }
      else
      {
         MessageHandler.getInstance().showError(
               Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
      }
      // Reached both for a missing value and after the error message, so null signals "not found".
      return null;
   }

   @Override
   public File getXMLFileObject()
   {
      return serviceSettingsFile;
   }

   @Override
   public Category getCategory()
   {
      return Category.GRAPHQLSERVICECONFIG;
   }

   @Override
   public Map<String, ?> getMap()
   {
      return this.flatMap;
   }

   private void checkServiceExists(String service)
   {
      // Case-insensitive lookup through the map's comparator; shows the error and also throws.
      if (!serviceSettingsMap.containsKey(service))
      {
         MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
         throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
      }
   }

   @Override
   public void show(final String service)
   {
      final Map<String, Object> internalMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
      internalMap.putAll(getInternalMap());
      putDependentSettings(internalMap);
      // Sorted copy used for display and for reading a single entry's value.
      Map<String, Object> map = sortMap(internalMap, 0);

      // A blank or "*" argument lists all entries; since this class is a MultilevelSetting, blank
      // prints only names and "*" prints full maps.
      if (StringUtils.isBlank(service) || "*".equals(service))
      {
         MessageHandler.getInstance()
            .showGreenAndBold(StringUtils.capitalize(getCategory().name().toLowerCase().concat(showSuffix())), true);

         if (MapUtils.isEmpty(map))
         {
            MessageHandler.getInstance().showInfo("\t" + Messages.getString("NoSettingsFound"));
            return;
         }
         map.forEach((sname, svalue) -> {
            if (svalue instanceof Map)
            {
               gqlServiceConfigService.decryptField((Map) svalue, PasswordUtils.getInstance().getSeedValue());
               if ("*".equals(service) || !(this instanceof MultilevelSetting))
               {
                  MessageHandler.getInstance().showBlueAndBold("\t" + sname + ":", true);
                  printMap((Map) svalue, "\t");
               }
               else
               {
                  MessageHandler.getInstance().showInfo(sname);

               }
            }
            else if (svalue instanceof Collection)
            {
               MessageHandler.getInstance().showGreen("\t" + sname + " : ", true);
               printCollection((Collection) svalue, "\t\t");
            }

            else if (!Objects.isNull(sname))
            {
               String settingValue;
               if (svalue instanceof MapObject)
               {

                  MessageHandler.getInstance().showGreen("\t" + sname + ": ", false);
                  settingValue = ((MapObject) svalue).getValue();

               }
               else
               {
                  MessageHandler.getInstance().showGreen("\t" + sname + ": ", false);
                  settingValue = String.valueOf(svalue);
               }
               String settingName = ProposedSetting.getInstance().getActualSetting(getCategory(), sname);
               settingValue = SettingValidation.getInstance().transformToUserValue(getCategory(), settingName, settingValue);
               MessageHandler.getInstance().showInfo(settingValue);
            }
         });
      }
      else
      {
         // Existence is checked on internalMap, which ignores case, while the value itself is read
         // from the sorted map.
         if (!internalMap.containsKey(service))
         {
            throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
         }

         Object svalue = map.get(service);
         if (svalue instanceof Map)
         {
            gqlServiceConfigService.decryptField((Map) svalue, PasswordUtils.getInstance().getSeedValue());
            MessageHandler.getInstance().showGreenAndBold(service + ":", true);
            printMap((Map) svalue, "");
         }
         else if (svalue instanceof Collection)
         {
            MessageHandler.getInstance().showGreen(service + ":", true);
            printCollection((Collection) svalue, "");
         }
         else if (!Objects.isNull(service))
         {
            String settingValue = svalue instanceof MapObject ? ((MapObject) svalue).getValue() : String.valueOf(svalue);
            String settingName = ProposedSetting.getInstance().getActualSetting(getCategory(), service);
            settingValue = SettingValidation.getInstance().transformToUserValue(getCategory(), settingName, settingValue);
            MessageHandler.getInstance().showGreen("\t" + service + ": ", false);
            MessageHandler.getInstance().showInfo(settingValue);
         }
      }
   }

   @Override
   public void populateMap()
   {
      // Copies the config service's map and merges it in; names missing from the file stay cached.
      serviceSettingsMap.putAll(new HashMap<String, Map<String, Object>>(gqlServiceConfigService.getMap()));

      flatMap = Util.createFlatMap(getCategory(), serviceSettingsMap);
   }

   @Override
   public boolean deleteService(String service)
   {
      // A blank name reports an error and returns false without reaching checkServiceExists.
      if (StringUtils.isBlank(service))
      {
         MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
         return Boolean.FALSE;
      }

      checkServiceExists(service);
      try
      {
         // The file entry is deleted first; memory and flatMap change only when that call
         // succeeds, and a ServiceException returns false without a message.
         gqlServiceConfigService.deleteServiceConfig(service);
         serviceSettingsMap.remove(service);
         flatMap = Util.createFlatMap(getCategory(), serviceSettingsMap);
         return Boolean.TRUE;
      }
      catch (ServiceException e)
      {
         return Boolean.FALSE;
      }

   }

   @Override
   public boolean addService(Object val)
   {
      Map<String, Object> map = (Map<String, Object>) val;
      // The expanded map is what gets stored and cached, and its service_name value becomes the
      // entry key.
      map = Util.expandNestedFields(map);
      // Imported headers come as the stored map of encrypted values; the service encrypts them again.
      if (map.get("headers") instanceof Map)
         gqlServiceConfigService.decryptField(map, PasswordUtils.getInstance().getSeedValue());
      String name = (String) map.get("service_name");
      try
      {
         // If the config service throws ServiceException, the map is not cached and false is
         // returned.
         gqlServiceConfigService.addService(name, map);
         serviceSettingsMap.put(name, map);
         populateMap();
      }
      catch (ServiceException e)
      {
         return false;
      }

      return true;
   }

}
