/*
 * Keeps datasource definitions from a serialized Vector of two maps, the datasources by name and
 * the common settings, and rewrites both whenever the datasources change. addService first
 * converts the incoming nested maps into ConfigMap objects, except connection properties, which
 * become Struct objects, and then stores them.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

public class DatasourceService extends ServiceBase {

	private File datasourceConfigFile;
	private ConfigMap settings;
	private double maxcachecount;
	private ConfigMap commonSettings;

	public DatasourceService(File datasourceConfigFile) {
		this.datasourceConfigFile = datasourceConfigFile;
		try {
			this.load();
		} catch (ServiceException e) {
			throw new CFSetupException("Error while loading datasourceService, ",e);
		}	
    }
	
	@Override
	public void load() throws ServiceException 
	{
	    try 
	    {
	    	Vector v = (Vector) this.deserialize(this.datasourceConfigFile);
	    	settings=(ConfigMap) v.get(0);
	    	commonSettings = (ConfigMap) v.get(1);
	    	// Must be a Double; any other type fails the cast and surfaces as a ServiceException,
	    	// so construction fails.
	    	this.maxcachecount=(Double)commonSettings.get("maxcachecount");
	    } 
	    catch (Exception e) 
	    {
	        throw new ServiceException(e);
	    }
	    
	}
	
	public Map getMap()
	{
		// A read-only view of the live map, so later changes made by store or addService show
		// through it.
		return Collections.unmodifiableMap(this.settings);
	}
	
	public void store(Map map)
	{
		settings.clear();
		settings.putAll(map);
		Vector v =new Vector();
		v.add(settings);
		v.add(commonSettings);
		super.serialize(v,datasourceConfigFile);
	}

	public void addService(String name, Map map)
	{	
		Map m = formDatasourceSetting(map,false);
	    // An existing datasource with the same name is replaced.
	    settings.put(name, m);
	    updateSetting();
	}
	private void updateSetting()
	{
		Vector v = new Vector();
		v.add(settings);
		v.add(commonSettings);
		super.serialize(v,datasourceConfigFile);
	}
	
	private Map formDatasourceSetting(Map map, boolean isStruct)
	{
		Map m;
	    if(isStruct)
	    {
	    	m = new Struct();
	    }
	    else
	    {
	    	m = new ConfigMap();
	    }
	    map.forEach((key,val) ->
	    {
	       if(val instanceof Map)
	       {
	    	   // The type comes from the key of each nested map: under a key equal to
	    	   // "CONNECTIONPROPS" in any case it becomes a Struct, and under any other key a
	    	   // ConfigMap; maps nested deeper follow the same rule. Keys must be Strings for the
	    	   // cast.
	    	   m.put(key, formDatasourceSetting((Map)val,"CONNECTIONPROPS".equalsIgnoreCase((String)key)));
	       }
	       else
	       {
	    	   m.put(key, val);
	       }
	    });
		
		return m;
		
	}
	
	
}
