/*
 * Construction reads the file at once and turns any load failure into an unchecked
 * CFSetupException. The file holds one serialized ConfigMap rather than a Vector, so store writes
 * the settings map back whole, including keys this class never changes.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Loads the monitoring settings map (lib/neo-monitoring.xml); only the host name is written back.
 */
public class MonitoringService extends ServiceBase {
    private static final String HOST_NAME = "hostname";
    private ConfigMap settings = null;
    private File file;

    public MonitoringService(File monitoringConfigXmlFile) {
        this.file = monitoringConfigXmlFile;
        try {
            this.load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading monitoring settings, ", e);
        }
    }

    public Map getMap() {
        // Read-only view; the host name changes through storeHostName.
        return Collections.unmodifiableMap(this.settings);
    }

    public void load() throws ServiceException {
        try {
            // Replaces the settings reference, so a view returned by getMap before a later load
            // keeps showing the previous map.
            this.settings = (ConfigMap) this.deserialize(this.file);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public void store() {
        this.serialize(this.settings, this.file);
    }

    public void storeHostName(String hostName) {
        // Writes at once; the key is always the lower-case "hostname".
        this.settings.put(HOST_NAME, hostName);
        this.store();
    }
}
