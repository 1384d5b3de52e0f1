package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * purpose: Service class for the runtime configuration file (lib/neo-runtime.xml). The file holds
 * one struct of named sections: "mappings" (virtual to physical path), "customtags" (key to tag
 * path) and the runtime setting groups (every other struct-valued section, e.g. "errors" or
 * "cache_settings").
 */
public class RuntimeService extends ServiceBase {

   private static final String MAPPINGS = "mappings";
   private static final String CUSTOMTAGS = "customtags";
   private static final String CACHE_SETTINGS = "cache_settings";
   private static final String MISC_SETTINGS = "misc_settings";
   private static final String TRUSTED_CACHE = "trustedCache";
   private static final String ALLOW_REST_DISCOVERY = "allowRestDiscovery";
   private static final Logger logger = LoggerFactory.getLogger(RuntimeService.class);

   private File configFile;
   private ConfigMap settings;

   public RuntimeService(File runtimeXmlFile, String rootDir) {
      this.configFile = runtimeXmlFile;
      try {
         this.load();
      } catch (ServiceException e) {
         throw new CFSetupException("Error while loading runtime settings, ", e);
      }
   }

   @Override
   public void load() throws ServiceException {
      try {
         this.settings = (ConfigMap) this.deserialize(this.configFile);
      } catch (Exception ex) {
         throw new ServiceException(ex);
      }
   }

   @Override
   public void store() {
      this.serialize(this.settings, this.configFile);
   }

   /**
    * Returns the runtime setting groups by name; mappings and custom tags are left out, as they
    * are categories of their own. The group maps are the live ones held by this service.
    */
   public Map<String, Map<String, Object>> getRuntimeSetting() {
      Map<String, Map<String, Object>> map = new HashMap<>();
      this.settings.forEach((name, value) -> {
         // Names are compared ignoring case, so a section stored as "Mappings" is still left out;
         // entries whose value is not a Map are skipped. The cast to String only runs once the
         // value is known to be a Map.
         if (value instanceof Map && !MAPPINGS.equalsIgnoreCase((String) name)
               && !CUSTOMTAGS.equalsIgnoreCase((String) name)) {
            map.put((String) name, (Map<String, Object>) value);
         }
      });
      return map;
   }

   public Map<String, Object> getMappings() {
      return getSection(MAPPINGS);
   }

   public Map<String, Object> getCustomtags() {
      return getSection(CUSTOMTAGS);
   }

   /**
    * Each given group replaces the stored group of the same name; groups not given stay as they
    * are.
    */
   public boolean saveModifiedRuntimeMap(Map<String, Map<String, Object>> runtimeMap) {
      // A given group replaces the stored one wholesale: keys missing from the given group are
      // dropped from that group.
      runtimeMap.forEach((name, group) -> this.settings.put(name, new ConfigMap(group)));
      return save();
   }

   /**
    * Full replacement: mappings missing from the given map are dropped from the file.
    */
   public boolean saveModifiedMappingMap(Map<String, Object> mappings) {
      this.settings.put(MAPPINGS, new ConfigMap(mappings));
      return save();
   }

   /**
    * Full replacement, as for mappings: custom tags missing from the given map are dropped from
    * the file.
    */
   public boolean saveModifiedCustomtagsMap(Map<String, Object> customtags) {
      this.settings.put(CUSTOMTAGS, new ConfigMap(customtags));
      return save();
   }

   /**
    * A missing trustedCache entry counts as false.
    */
   public boolean isTrustedCache() {
      Object value = getSection(CACHE_SETTINGS).get(TRUSTED_CACHE);
      return value != null && Cast._boolean(value);
   }

   public void setTrustedCache(boolean trustedCache) {
      putAndSave(CACHE_SETTINGS, TRUSTED_CACHE, trustedCache);
   }

   /**
    * A missing allowRestDiscovery entry counts as false.
    */
   public boolean isAllowRestDiscovery() {
      Object value = getSection(MISC_SETTINGS).get(ALLOW_REST_DISCOVERY);
      return value != null && Cast._boolean(value);
   }

   public void setAllowRestDiscovery(boolean allowRestDiscovery) {
      putAndSave(MISC_SETTINGS, ALLOW_REST_DISCOVERY, allowRestDiscovery);
   }

   /**
    * A missing or non-struct section reads as an empty map.
    */
   private Map<String, Object> getSection(String name) {
      Object section = this.settings.get(name);
      // A stored struct is returned as the live map, so getMappings and getCustomtags hand out
      // held data. The fresh empty map is not stored, so writes to it are lost.
      return section instanceof Map ? (Map<String, Object>) section : new HashMap<>();
   }

   /**
    * The result of save is ignored here, so a failed write is only logged; the caller of
    * setTrustedCache or setAllowRestDiscovery is not told, and the held settings keep the new
    * value.
    */
   private void putAndSave(String sectionName, String key, Object value) {
      // The section is rebuilt as a ConfigMap and put back under its name, so a missing or
      // non-struct section is created by the first set.
      ConfigMap section = new ConfigMap(getSection(sectionName));
      section.put(key, value);
      this.settings.put(sectionName, section);
      save();
   }

   /**
    * Any RuntimeException from store is logged and turned into false. The in-memory changes are
    * kept either way.
    */
   private boolean save() {
      try {
         this.store();
         return true;
      } catch (RuntimeException e) {
         logger.error("Exception while storing runtime settings", e);
         return false;
      }
   }
}
