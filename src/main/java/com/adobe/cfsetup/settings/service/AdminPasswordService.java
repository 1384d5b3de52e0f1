/*
 * Reads a serialized ConfigMap from the given file at construction and exposes it read-only; read
 * failures become ServiceException in load and CFSetupException from the constructor.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class AdminPasswordService extends ServiceBase implements Observer {

   private ConfigMap settings = null;
   private File     file;

   /**
    * The file is read right away, so a missing or unreadable file fails here rather than in
    * getMap.
    */
   public AdminPasswordService(File newFile) {
      this.file = newFile;
      try {
         load();
      } catch (ServiceException e) { // $codepro.audit.disable
            throw new CFSetupException("Error while loading security setting, ", e);
      }
   }
   
   @Override
   public void update(Observable o, Object arg) {
      // Notifications are ignored.
   }

   @Override
   public void load() throws ServiceException {
      try {
         settings = (ConfigMap) deserialize(this.file);
         settings.init(this, "configuration");
      } catch (Exception ex) {
         throw new ServiceException(ex);
      }
   }

   /**
    * A view taken before a later load keeps showing the old map.
    */
   public Map getMap() {
      return Collections.unmodifiableMap(settings);
   }
}
