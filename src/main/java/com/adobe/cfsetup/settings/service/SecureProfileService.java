package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SecureProfileService extends ServiceBase
{
    private ConfigMap secureProfileSettings;
    private Vector driverSettings;
    private File secureProfileFile;
    private File driverFile;

    /**
     * Both files are read from libPath when the object is created; any read failure becomes a
     * CFSetupException.
     */
    public SecureProfileService(String libPath)
    {
        this.secureProfileFile = new File(libPath + File.separator + "neo-secureprofile.xml");
        this.driverFile = new File(libPath + File.separator + "neo-drivers.xml");
        try
        {
            load();
        }
        catch (ServiceException e)
        {
            throw new CFSetupException("Error while loading  settings, ", e );
        }

    }
    /**
     * getMap will return an unmodifiable copy of the secure profile configuration.
     *
     * @return the secureProfileSettings map.
     */
    public Map getMap()
    {
        Map map = new HashMap();
        map.putAll(secureProfileSettings);
        return Collections.unmodifiableMap(map);
    }

    public void load()
            throws ServiceException
    {
        try
        {
            secureProfileSettings = (ConfigMap) deserialize(secureProfileFile);
            driverSettings = (Vector) deserialize(driverFile);
        }
        catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
    }

    public void store()
    {
        this.serialize(secureProfileSettings, secureProfileFile);
    }

    /**
     * using this method to modify different attribute of secure profile file
     *
     * @param map the new settings
     */
    public void storeModifiedMap(Map map)
    {
        this.secureProfileSettings.clear();
        this.secureProfileSettings.putAll(map);
        this.serialize(secureProfileSettings, secureProfileFile);
    }

    /**
     * Retrieves the specified driver setting if one is available.
     *
     * @param key the setting name
     * @return Returns the setting requested or null if no setting exists for the key.
     */
    public Object getDriverSetting(String key)
    {
        // The drivers file holds a vector whose element at index 1 is the driver map; a shorter
        // vector throws IndexOutOfBoundsException.
        return ((ConfigMap) driverSettings.get(1)).get(key);
    }

    public Map getDriverConfigurationMap()
    {
        return (ConfigMap) driverSettings.get(1);
    }

    /**
     * Replaces that element and writes the drivers file at once.
     */
    public void setDriverConfigurationMap( Map map) {
        this.driverSettings.set(1, map);
        serialize(driverSettings, driverFile);
    }
}
