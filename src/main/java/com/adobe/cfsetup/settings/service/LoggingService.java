/*
 * Reads the logging settings map from the given XML file once, at construction, and turns a load
 * failure into CFSetupException. getMap hands out a read-only view of that live map, and
 * storeModifiedMap replaces its whole content and writes it back through ServiceBase
 * serialization.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class LoggingService extends ServiceBase {
    private ConfigMap settings = null;
    private File file;

    public LoggingService(File loggingConfigXmlFile) {
        this.file = loggingConfigXmlFile;
        try {
            this.load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading logging settings, ", e);
        }
    }

    public Map getMap() {
        return Collections.unmodifiableMap(this.settings);
    }

    public void load() throws ServiceException {
        try {
            this.settings = (ConfigMap) this.deserialize(this.file);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public void store() {
        this.serialize(this.settings, this.file);
    }

    public void storeModifiedMap(Map map){
    	// Clearing first makes this a full replacement: keys missing from the given map are
    	// dropped from the file.
    	this.settings.clear();
    	this.settings.putAll(map);
    	this.store();
    }
}
