/*
 * Manages GraphQL client configurations stored in one file under the instance's lib directory,
 * with one nested settings map per client name. The constructor builds that file path, hands it to
 * GraphQLClientConfigService and loads the service's map into clientSettingsMap and a flattened
 * flatMap through populateMap. Reads (getSetting, show) decrypt the headers field before returning
 * or printing it. Writes (setSetting, addService, deleteService) decrypt headers first, change the
 * in-memory maps and hand them to the config service. After each successful write flatMap is
 * rebuilt, so getMap reflects the latest change.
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
import com.adobe.cfsetup.settings.service.GraphQLClientConfigService;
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
 * Class to manage the settings of the GraphQL Client in the ColdFusion instance.
 */
public class GraphQLClientSettings extends MultiConfigurationBase implements MultilevelSetting
{
   /**
    * Maps a client name to its nested settings map with case-insensitive keys, so "MyClient" and
    * "myclient" address the same entry; entries leave it only through deleteService, because
    * populateMap merges with putAll.
    */
   private Map<String, Map<String, Object>> clientSettingsMap;
   private final File clientSettingsFile;
   private GraphQLClientConfigService clientConfigService;
   /**
    * Flattened view returned by getMap; once the constructor calls populateMap, this initial
    * TreeMap is replaced by whatever Util.createFlatMap returns.
    */
   Map<String, Object> flatMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

   /**
    * Parameterized constructor that initializes fields, tries to initialize the password utilities for the instance
    * and reads data to internal data holders
    * 
    * @param instancePath Instance Path
    */
   public GraphQLClientSettings(String instancePath)
   {
      super(instancePath);
      clientSettingsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      // For example, a selectedPath of /opt/cf/instance resolves to /opt/cf/instance/lib/ followed
      // by the file name of the GRAPHQLCLIENTCONFIG category.
      clientSettingsFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.GRAPHQLCLIENTCONFIG.getFileName());
      clientConfigService = new GraphQLClientConfigService(clientSettingsFile);

      try
      {
         // Initializes the PasswordUtils singleton for this instance; later decrypt calls fetch
         // the seed through the no-argument getInstance(), and a ServiceException is ignored so
         // the settings still load.
         PasswordUtils.getInstance(instancePath);
      }
      catch (ServiceException ignored)
      {
      }

      // Must run after clientConfigService is assigned, since it reads the file through that
      // service.
      populateMap();
   }

   @Override
   public void show(final String service)
   {
      // Case-insensitive copy of the internal map plus the dependent settings; sortMap then
      // produces the map used for both listing and single lookups.
      final Map<String, Object> internalMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
      internalMap.putAll(getInternalMap());
      putDependentSettings(internalMap);
      Map<String, Object> map = sortMap(internalMap, 0);

      // A blank or "*" argument lists every entry, while any other value is treated as one entry
      // name to show.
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
               clientConfigService.decryptField((Map) svalue, PasswordUtils.getInstance().getSeedValue());
               // The class always implements MultilevelSetting, so only "*" prints each entry's
               // full map; a blank argument prints just the entry names.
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
               // Maps the displayed key back to its actual setting name so transformToUserValue
               // can convert the stored value into its user-facing form.
               String settingName = ProposedSetting.getInstance().getActualSetting(getCategory(), sname);
               settingValue = SettingValidation.getInstance().transformToUserValue(getCategory(), settingName, settingValue);
               MessageHandler.getInstance().showInfo(settingValue);
            }
         });
      }
      else
      {
         // The check runs on the sorted copy returned by sortMap, from which the value is read.
         if (!map.containsKey(service))
         {
            // An unknown name throws instead of printing an error and returning, unlike the
            // listing branch.
            throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
         }

         Object svalue = map.get(service);
         if (svalue instanceof Map)
         {
            clientConfigService.decryptField((Map) svalue, PasswordUtils.getInstance().getSeedValue());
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

   /**
    * Method to populate the lookup map {@link #clientSettingsMap} and the flattened {@link #flatMap}
    */
   @Override
   public void populateMap()
   {
      // Copies the service's map and merges it in, so keys already cached are overwritten but
      // never removed by a reload.
      clientSettingsMap.putAll(new HashMap<String, Map<String, Object>>(clientConfigService.getMap()));

      flatMap = Util.createFlatMap(getCategory(), clientSettingsMap);

   }

   @Override
   public String getSetting(String name, String service)
   {
      // Both a blank name and a missing value report an error and return null, so callers must
      // handle null.
      if (StringUtils.isBlank(name))
      {
         MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
         return null;
      }
      // fetch value with the service name and parameter path
      Object value = Util.getSettingValue(name, service, clientSettingsMap);

      if (Objects.nonNull(value))
      {
         // The match is exact and case-sensitive; the value is wrapped under a "headers" key
         // because decryptField works on a settings map, and the decrypted result is read back
         // from the same key.
         if ("headers".equals(name))
         {
            Map headersStruct = new HashMap();
            headersStruct.put("headers", value);
            clientConfigService.decryptField(headersStruct, PasswordUtils.getInstance().getSeedValue());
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
      return null;
   }

   @Override
   public boolean setSetting(String name, Object value, String service)
   {

      // client_name is the key the entry is stored under, so changing it is refused (compared
      // ignoring case) before any lookup.
      if (name.equalsIgnoreCase("client_name"))
      {
         MessageHandler.getInstance().showError(
               Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
         return Boolean.FALSE;
      }

      // Runs outside the try, so an unknown client propagates as CFSetupException instead of
      // returning false.
      checkServiceExists(service);
      try
      {
         // The live entry from clientSettingsMap is edited, so the cached map changes even before
         // it is stored.
         Map<String, Object> settings = clientSettingsMap.get(service);
         // The stored headers are encrypted; the service encrypts them again when it writes.
         clientConfigService.decryptField(settings, PasswordUtils.getInstance().getSeedValue());
         // The name is a slash-separated path; "headers/Authorization" walks into the headers map
         // and sets Authorization, creating missing intermediate maps as HashMaps, while a non-map
         // intermediate value fails the cast and is reported, and false is returned.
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

         // Hands the whole updated entry back to the config service under the same name, then
         // reloads the maps.
         clientConfigService.addService(service, settings);
         populateMap();

         return Boolean.TRUE;
      }
      catch (Exception e)
      {
         MessageHandler.getInstance().showError(e.getMessage());
         return Boolean.FALSE;
      }
   }

   private void checkServiceExists(String service)
   {
      // Lookup ignores case because clientSettingsMap uses a case-insensitive comparator.
      if (!clientSettingsMap.containsKey(service))
      {
         MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
         throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
      }
   }

   @Override
   public Map<String, ?> getMap()
   {
      return this.flatMap;
   }

   @Override
   public File getXMLFileObject()
   {
      return this.clientSettingsFile;
   }

   @Override
   public Category getCategory()
   {
      return Category.GRAPHQLCLIENTCONFIG;
   }

   @Override
   public boolean deleteService(String service)
   {

      // A blank name reports an error and returns false rather than throwing.
      if (StringUtils.isBlank(service))
      {
         MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
         return Boolean.FALSE;
      }

      checkServiceExists(service);
      try
      {
         // Removes the entry from memory first, since the file is rewritten from the remaining
         // cached map rather than by deleting one entry.
         clientSettingsMap.remove(service);
         // The stored headers are encrypted; the service encrypts them again when it writes.
         clientSettingsMap.values().forEach(settings -> clientConfigService.decryptField(settings, PasswordUtils.getInstance().getSeedValue()));
         // Every remaining entry is written back, which is why all of them were decrypted first.
         clientConfigService.storeModifiedMap(clientSettingsMap);
         // Rebuilds flatMap from the in-memory map without rereading the file.
         flatMap = Util.createFlatMap(getCategory(), clientSettingsMap);
         return Boolean.TRUE;
      }
      catch (Exception e)
      {
         MessageHandler.getInstance().showError(e.getMessage());
         return Boolean.FALSE;
      }

   }

   @Override
   public boolean addService(Object val)
   {
      // val must be a Map; any other type fails this cast and the exception propagates, because
      // this method has no try block.
      Map<String, Object> map = (Map<String, Object>) val;
      map = Util.expandNestedFields(map);
      // Imported headers come as the stored map of encrypted values; the service encrypts them again.
      if (map.get("headers") instanceof Map)
         clientConfigService.decryptField(map, PasswordUtils.getInstance().getSeedValue());
      // client_name becomes the entry key; the method returns true whenever the config service
      // call does not throw.
      String name = (String) map.get("client_name");
      clientConfigService.addService(name, map);
      clientSettingsMap.put(name, map);
      populateMap();
      return true;
   }

}
