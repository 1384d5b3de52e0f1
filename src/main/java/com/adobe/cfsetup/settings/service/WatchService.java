package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * purpose: Service class for Watch configuration file.
 */
public class WatchService extends ServiceBase {

   private File configFile = null;
   private ConfigMap settings;
   /**
    * Default of 120 used until the settings supply a numeric "watch.interval".
    */
   private long interval = 120;
   private boolean watchEnabled = false;
   private String watchExtensions = null;
   private static final Logger logger = LoggerFactory.getLogger(MailService.class);

   /**
    * This is the constructor for WatchService class
    */
   public WatchService(File files) {
      this.configFile = files;
      try {
         this.load();
      } catch (ServiceException e) {
         throw new CFSetupException("Error while loading WatchSettings, ", e);
      }

   }

   /**
    * This method for starting a  Watch service
    *
    */
   @Override
   public void start() throws ServiceException {
      super.start();
      // Registers this service so it hears about changes made to the settings map.
      this.settings.setConfigMapListener(this);
   }

   @Override
   public void load() throws ServiceException {
      try {
         this.settings = (ConfigMap) this.deserialize(this.configFile);
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new ServiceException(ex);
      }
   }

   /**
    * Method to store/save the watch file.
    *
    */
   @Override
   public void store() throws ServiceException {
      this.serialize(this.settings, configFile);
   }

   /**
    * @param settings
    * @purpose: Method to set the watch configuration values.
    */
   public void setSettings(Map settings) throws ServiceException {
      // Writes the given map directly, then reloads it, so the in-memory settings match exactly
      // what was stored.
      this.serialize(settings, configFile);
      this.load();
   }

   /**
    * @purpose: Returns the watch configuration settings
    */
   public Map getSettings() {
      return this.settings;
   }

   /**
    * Getter method for  getInterval Value
    *
    * @return long
    */
   public long getInterval() {
      Object interval = this.settings.get("watch.interval");
      // A non-numeric value is ignored and the last known interval is returned instead.
      if (interval != null && interval instanceof Number) {
         this.interval = ((Number) interval).longValue();
      }
      return this.interval;
   }

   /**
    * Setter method for period in watch service
    *
    * @param pollInterval
    */
   public void setInterval(long pollInterval) {
      this.interval = pollInterval;
      this.settings.put("watch.interval", new Long(pollInterval));
   }

   /**
    * Getter method for getting WatchExtentions Value
    *
    * @return String
    */
   public String getWatchExtensions() {
      if (this.settings.get("watch.extensions") != null) {
         this.watchExtensions = this.settings.get("watch.extensions").toString();
      }
      return watchExtensions;
   }

   /**
    * Setter method for WatchExtensions value
    *
    * @param watchExtensions
    */
   public void setWatchExtensions(String watchExtensions) {

      this.watchExtensions = watchExtensions;
      this.settings.put("watch.extensions", watchExtensions);
   }

   /**
    * Getter method for WatchEnable value
    *
    * @return boolean
    */
   public boolean isWatchEnabled() {
      Object enabled = this.settings.get("watch.watchEnabled");
      if (enabled != null) {
         // Any string other than "true" (case ignored) reads as false.
         this.watchEnabled = Boolean.valueOf(enabled.toString());
      }
      return watchEnabled;
   }

   /**
    * Setter method for watch enable value
    *
    * @param watchEnabled
    */
   public void setWatchEnable(boolean watchEnabled) {
      this.watchEnabled = watchEnabled;
      this.settings.put("watch.watchEnabled", watchEnabled);
   }

   /**
    * Method to check whether the modified file is the watch config file.
    *
    * @param modifiedFile
    */
   @Override
   public boolean isInterested(File modifiedFile) {
      // Matches by file name only, without regard to case, so a same-named file in another
      // directory also matches.
      return modifiedFile.getName().equalsIgnoreCase(this.configFile.getName());
   }

   public boolean storeModifiedMap(Map<String, Object> watchMap) {
      // The whole settings map is replaced before the write; if storing fails, memory and file
      // differ and false is returned.
      this.settings.clear();
      this.settings.putAll(watchMap);
      try {
         this.store();
         return true;
      } catch (ServiceException e) {
         logger.error("Exception while storing mail", e);
         return false;
      }
   }
}
