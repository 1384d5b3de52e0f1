/*
 * Holds the mail settings map read from one XML file at construction, where a load failure becomes
 * CFSetupException. getSettings returns the live map itself, so edits made by callers are what the
 * next store writes. storeModifiedMap replaces the whole content and reports a write failure as
 * false instead of throwing.
 */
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
 * purpose: Service class for the mail configuration file (lib/neo-mail.xml), a single settings
 * map.
 */
public class MailService extends ServiceBase {

   private File configFile;
   private ConfigMap settings;
   private static final Logger logger = LoggerFactory.getLogger(MailService.class);

   public MailService(File mailXmlFile, String rootDir) {
      this.configFile = mailXmlFile;
      try {
         this.load();
      } catch (ServiceException e) {
         throw new CFSetupException("Error while loading mail settings, ", e);
      }
   }

   @Override
   public void load() throws ServiceException {
      try {
         // Any failure here, including a root value that is not a ConfigMap, is wrapped as
         // ServiceException.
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
    * @purpose: Returns the mail configuration settings
    */
   public Map<String, Object> getSettings() {
      return this.settings;
   }

   public boolean storeModifiedMap(Map<String, Object> mailMap) {
      // The map is changed before the write, so on a false result memory holds the new values
      // while the file keeps the old ones.
      this.settings.clear();
      this.settings.putAll(mailMap);
      try {
         this.store();
         return true;
      } catch (RuntimeException e) {
         logger.error("Exception while storing mail", e);
         return false;
      }
   }
}
