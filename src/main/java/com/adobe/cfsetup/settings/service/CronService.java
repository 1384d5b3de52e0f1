/*
 * Loads and saves scheduled task settings held as a serialized Vector: the task map, a logging
 * flag, and then, when present, a datasource name and a list of file extensions. updateLogging,
 * updateDatasource, store and storeModifiedMap each rewrite the whole Vector through update, which
 * always writes all four elements. getMap hands callers the tasks re-keyed by task, group and
 * mode, plus the application name outside server mode.
 */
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

public class CronService extends ServiceBase
{
    private ConfigMap settings = null;

    private File file;
    private boolean _logFlag;
    private String dsname;
    private String extensions;

    public CronService(File cronConfigXmlFile)
    {
        this.file = cronConfigXmlFile;
        try
        {
            this.load();
        }
        catch (ServiceException e)
        {
            throw new CFSetupException("Error while loading Cron settings, ", e);
        }
    }

    public Map getMap()
    {
        HashMap<String,Object> map = new HashMap<String,Object>();
        settings.forEach((key, value) -> {
        String k = (String)key;
        String task=(String)((Map) value).get("task");
        String group=(String)((Map) value).get("group");
        String mode=(String)((Map) value).get("mode");
        
        // Server-mode tasks get no application part; task "backup", group "nightly", mode
        // "application" and appname "shop" give the key "BACKUP:NIGHTLY:APPLICATION:SHOP".
        String appname = mode.equalsIgnoreCase("server")?""
                :":"+(String)((Map) value).get("appname");
        
        k=task+":"+group+":"+mode+appname;
        
        // The original key is dropped and the new one upper-cased, so two tasks whose parts differ
        // only in case share one key and the later one wins.
        map.put(k.toUpperCase(), value);
        });
        
        return Collections.unmodifiableMap(map);
    }

    public void load() throws ServiceException
    {
        try
        {
            Vector v = (Vector) this.deserialize(this.file);
            settings = (ConfigMap) v.elementAt(0); // task list
            Boolean flag = (Boolean) v.elementAt(1);
            // A missing flag reads as false.
            _logFlag = flag == null? false: flag.booleanValue();
            if (v.size() > 2)
                dsname = (String) v.elementAt(2);
            
            // The "txt,log" default applies only when a fourth element exists; a shorter file
            // leaves extensions null, update writes that null as the fourth element, and the next
            // load replaces it with the default.
            if(v.size()>3)
            {
                extensions = (String) v.elementAt(3);
                if(null==extensions || extensions.length()==0)
                {
                    extensions = "txt,log";
                }
            }
        }
        catch (Exception ex)
        {
            throw new ServiceException(ex);
        }
    }

    public void store() throws ServiceException
    {
        // Writes the full vector layout that load reads.
        update();
    }

    public void updateLogging(boolean logFlag)
    {
        _logFlag = logFlag;
        update();
    }

    public Boolean getLogFlag()
    {
        return _logFlag;
    }

    public void updateDatasource(String dsName)
    {
        dsname = dsName;
        update();
    }

    private void update()
    {
        Vector v = new Vector();
        v.addElement(settings);
        v.addElement(_logFlag);
        v.addElement(dsname);
        // Always four elements, so every file written here carries the datasource and extension
        // slots.
        v.addElement(extensions);

        serialize(v, file);
    }

    public String getDatasource()
    {
        return dsname;
    }
    
    public void storeModifiedMap(Map map){
    	// Replaces every task, so tasks absent from map are removed from the file.
    	this.settings.clear();
    	this.settings.putAll(map);
    	this.update();
    }
}
