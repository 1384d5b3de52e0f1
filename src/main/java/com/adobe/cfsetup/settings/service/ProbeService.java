/*
 * Loads probe settings from a serialized file into a Struct with "probes" and "config"
 * sub-structs, exposes each as a read-only view, and rewrites the whole file when either part is
 * replaced. The constructor loads at once and turns a load failure into CFSetupException.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class ProbeService extends ServiceBase {
	
	private Struct probes;
	private Struct config;
	/**
	 * The map as read from the file; its entries are copied into settings.
	 */
	private Map settingsCopy;
	private Struct settings = new Struct();
	private File file;
	
	public ProbeService(File probeConfigXmlFile) {
		
		file = probeConfigXmlFile;
		try {
			load();
		} catch (ServiceException e) {
			throw new CFSetupException("Error while loading probe settings, ", e);
		} 		
	}
	
    /**
     * A read-only view over the live sub-struct, so contents stored later show through it.
     */
    public Map getProbesMap() {     
        return Collections.unmodifiableMap((Struct)settings.get("probes"));
    }
   
    public Map getConfigMap() {     
        return Collections.unmodifiableMap((Struct)settings.get("config"));
    }
    
	@Override
	public void load() throws ServiceException {
		try {
			// The file must hold a Map whose "probes" and "config" entries are Structs; anything
			// else fails a cast and is rethrown as ServiceException.
			settingsCopy = (Map) deserialize(file);
			settings.putAll(settingsCopy);
			probes =  (Struct) settings.get("probes");
			config = (Struct)settings.get("config");
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	@Override
	public void store() throws ServiceException {
		serialize(settings, file);
	}

	/**
	 * Clears and refills the existing probes sub-struct in place, so views from getProbesMap see
	 * the new entries. A write failure becomes CFSetupException with the probe file name in its
	 * message.
	 */
	public void storeModifiedProbe(Map probes) {
		((Map)settings.get("probes")).clear();
		((Struct)settings.get("probes")).putAll(probes);

		try {
			store();
		} catch (ServiceException e) {
			throw new CFSetupException(Messages.getString("errorFileWrite", Category.PROBE.getFileName()) + e);
		}
	}

	/**
	 * Same in-place replace-and-write as storeModifiedProbe, applied to the config sub-struct.
	 */
	public void storeModifiedProbeConfig(Map config) {
		((Struct)settings.get("config")).clear();
		((Struct)settings.get("config")).putAll(config);

		try {
			store();
		} catch (ServiceException e) {
			throw new CFSetupException(Messages.getString("errorFileWrite", Category.PROBE.getFileName()) + e);
		}
	}
}
