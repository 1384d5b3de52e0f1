/*
 * Keeps debugger settings that are read from and written back to one serialized file as a Vector
 * of up to four ConfigMaps: general settings, the IP list, line debugger settings and remote
 * inspection settings. The constructor loads the file straight away. getMap merges the sections
 * into one read-only map. storeModifiedMap replaces each section with the matching keys of a flat
 * input map, then store writes the file again. Turning the developer profile on or off also
 * changes runtime settings through a RuntimeService for the same directory, saving or restoring
 * earlier values in a devprof.properties file beside the debug file.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.Cast;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;

public class DebugService extends ServiceBase {
	
	/**
	 * Section at Vector slot 0. All four sections start empty, so a file holding only slots 0 and
	 * 1 leaves the last two empty rather than null.
	 */
	private ConfigMap settings = new ConfigMap();
	private ConfigMap iplist = new ConfigMap();
	private ConfigMap lineDebugSettings = new ConfigMap();
	private ConfigMap remoteInspectionSettings = new ConfigMap();
	
	
	
	/**
	 * Keys that storeModifiedMap copies into settings. Matching is exact and case-sensitive, so
	 * entries here must be spelled as callers spell them.
	 */
	List<String> settingsField = Arrays.asList("applicationvar", "lockrelease", "xml_template", "http", "objectquery", 
			"trace", "debug_template", "lockwarning", "template_highlight_minimum", "general", "clientvar", "storedprocedure",
			"database", "urlvar", "variables", "enabled", "cgivar", "lockcreate", "sqlquery", "template_mode", "robust_enabled",
			"ajax_enabled", "template", "sessionvar", "exception", "requestvar", "cookievar", "lockacquire",
			"developer_enabled", "executiontime", "servervar", "formvar","TIMER","FLASHFORMCOMPILEERRORS");
	
	List<String> ipListFields = Arrays.asList("iplist");
	
	List<String> lineDebugSettingsField = Arrays.asList("LINE_DEBUGGER_PORT", "LINE_DEBUGGER_ENABLED", "MAX_DEBUG_SESSIONS");
	
	List<String> remoteInspectionSettingsFields = Arrays.asList("USE_WEINRE_ADVANCED_SETTINGS", "LOCAL_WEINRE_IP", "IS_LOCAL_WEINRE_INSTALLED", "LOCAL_WEINRE_READ_TIMEOUT", 
																"LOCAL_WEINRE_PORT", "REMOTE_INSPECTION_ENABLED", "LOCAL_WEINRE_DEATH_TIMEOUT", "WEINRE_SERVER_TYPE", "WEINRE_SERVER_URL");
	
	private File file;

	/**
	 * Loading happens here, and any failure surfaces as CFSetupException, so no instance exists
	 * without its sections loaded.
	 */
	public DebugService(File debugConfigXmlFile) {
		this.file = debugConfigXmlFile;
		try {
			load();
		} catch (ServiceException e) {
			throw new CFSetupException("Error while loading debug settings, ", e);
		}
	}
	
	public Map getMap() {
		Map<String,Object> map = new HashMap<String, Object>();
		// Sections are merged in this order, so a key found in more than one section takes the
		// later section's value.
		settings.forEach((key,value)	-> {
			map.put((String) key, value);
		});
		iplist.forEach((key,value)	-> {
			// A developer_enabled key inside the IP list section is not exported; the one in
			// settings is.
			if(!"developer_enabled".equals(key)) {
				map.put((String) key, value);
			}
		});
		lineDebugSettings.forEach((key,value) -> {
			map.put((String) key, value);
		});
		remoteInspectionSettings.forEach((key,value) -> {
			map.put((String) key, value);
		});
		return Collections.unmodifiableMap(map);
	}
	
	
	@Override
	public void load() throws ServiceException {
		try {
			// Slots 0 and 1 are required, so a file with fewer elements, or other element types,
			// fails here as a ServiceException.
			Vector values = (Vector) deserialize(file);
			settings = (ConfigMap) values.elementAt(0);
			iplist = (ConfigMap) values.elementAt(1);
			if(values.size() > 2) {
				lineDebugSettings = (ConfigMap) values.elementAt(2);
			}
			if(values.size() > 3) {
				remoteInspectionSettings = (ConfigMap) values.elementAt(3);
			}
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}
	}

	@Override
	public void store() {
		// Writes the full Vector layout that load() reads back.
		Vector configs = new Vector();
		configs.addElement(settings);
		configs.addElement(iplist);
		// Empty optional sections are left out so the Vector keeps the layout load() expects;
		// an empty line debugger map is still written when a remote inspection map follows,
		// so the latter stays in slot 3.
		if(!lineDebugSettings.isEmpty() || !remoteInspectionSettings.isEmpty()) {
			configs.addElement(lineDebugSettings);
		}
		if(!remoteInspectionSettings.isEmpty()) {
			configs.addElement(remoteInspectionSettings);
		}
		serialize(configs, file);
	}
	
	
	/**
	 * The sections are replaced first, then the profile switch writes its own values into
	 * settings, and only then is the file stored. Swapping the first two steps would let the clear
	 * in updateMap erase those values.
	 */
	public void storeModifiedMap(Map map, boolean isDeveloperEnabledChanged) {
			updateMap(settings, settingsField, map );
			updateMap(iplist,ipListFields, map);
			updateMap(lineDebugSettings, lineDebugSettingsField, map);
			updateMap(remoteInspectionSettings, remoteInspectionSettingsFields, map);
			// The switch is skipped during an import, so imported developer_enabled and
			// robust_enabled values are stored as given.
			if(isDeveloperEnabledChanged && !CommandName.IMPORT.equals(AbstractCommand.commandName))
				setDeveloperEnabled(Cast._boolean(map.get("developer_enabled")));
			store();
			
	}
	
	
	private void updateMap(ConfigMap configMap, List<String> settingsFields, Map givenMap) {
		// Clearing first means a key of this section that is absent from the given map is dropped;
		// for example, a map without trace removes trace from settings. A null value among the
		// kept entries makes Collectors.toMap throw NullPointerException.
		configMap.clear();
		configMap.putAll(
			(Map)givenMap.entrySet().stream()
				.filter(e-> settingsFields.contains(((Map.Entry)e).getKey()))
				.collect(Collectors.toMap(p -> ((Map.Entry)p).getKey(), p -> ((Map.Entry)p).getValue()))
		);
	}
	
	public boolean isRobustEnabledInAdministrator() {
		// A missing key counts as false; a stored value that is not a Boolean fails the cast.
		Boolean b = (Boolean)settings.get("robust_enabled");
		return b == null ? false: b.booleanValue();
	}
	
	private void setDeveloperEnabled(boolean isDeveloperEnabled) {
			// The runtime settings file sits in the same directory as the debug file. The second
			// argument is that directory with each separator-plus-lib part removed, so
			// /srv/app/lib becomes /srv/app.
			RuntimeService runtimeSvc = new RuntimeService(new File(file.getParent() + File.separator + Category.RUNTIME.getFileName()), file.getParent().replace(File.separator + "lib", ""));
			if (isDeveloperEnabled) {
				 FileOutputStream fileOut = null;
		         try {
		             Properties properties = new Properties();
		             // Values are saved before being changed below, so disabling can later restore
		             // them. robust_enabled is read from settings as just replaced by
		             // storeModifiedMap. A failure writing the file is ignored and enabling still
		             // goes ahead.
		             properties.setProperty("istrustedcache", "" + runtimeSvc.isTrustedCache());
		             properties.setProperty("robust_enabled", "" + isRobustEnabledInAdministrator());
		             properties.setProperty("restdiscovery", "" + runtimeSvc.isAllowRestDiscovery());
		             File devproffile = new File(file.getParent() + File.separatorChar + "devprof.properties");
		             fileOut = new FileOutputStream(devproffile);
		             properties.store(fileOut, "Settings before dev profile was enabled.");
		         } catch (FileNotFoundException ex) {
		         } catch (IOException ex) {
		         } finally {
		             if (fileOut != null) {
		                 try {
		                     fileOut.close();
		                 } catch (IOException ex) {
		                 }
		             }
		         }
		         settings.put("developer_enabled", isDeveloperEnabled ? Boolean.TRUE : Boolean.FALSE);
	             settings.put("robust_enabled", isDeveloperEnabled ? Boolean.TRUE : Boolean.FALSE);
	             runtimeSvc.setTrustedCache(!isDeveloperEnabled);
	             runtimeSvc.setAllowRestDiscovery(isDeveloperEnabled);
			} else if(!isDeveloperEnabled) {
			   Properties prop = new Properties();
		        InputStream input = null;
		        File devProf = new File(file.getParent() + File.separatorChar + "devprof.properties");
		        // With a saved snapshot the earlier values come back, and a property missing from
		        // it parses as false. If reading fails, nothing changes here, so settings keeps
		        // what the given map held.
		        if (!CommandName.IMPORT.equals(AbstractCommand.commandName) && devProf != null && devProf.exists()) {
		            try {
		                input = new FileInputStream(devProf);
		                prop.load(input);
		                runtimeSvc.setTrustedCache(Boolean.parseBoolean(prop.getProperty("istrustedcache")));
		                runtimeSvc.setAllowRestDiscovery(Boolean.parseBoolean(prop.getProperty("restdiscovery")));
		                settings.put("robust_enabled", Boolean.parseBoolean(prop.getProperty("robust_enabled")));
		                settings.put("developer_enabled", isDeveloperEnabled ? Boolean.TRUE : Boolean.FALSE);
		            } catch (IOException ex) {
		            } finally {
		                if (input != null) {
		                    try {
		                        input.close();
		                    } catch (IOException ex) {
		                    }
		                }
		            }
		        }else {
		        	 // Without a snapshot, the reverse of enabling is applied: robust output off,
		        	 // trusted cache on, REST discovery off.
		        	 settings.put("developer_enabled", isDeveloperEnabled ? Boolean.TRUE : Boolean.FALSE);
		             settings.put("robust_enabled", isDeveloperEnabled ? Boolean.TRUE : Boolean.FALSE);
		             runtimeSvc.setTrustedCache(!isDeveloperEnabled);
		             runtimeSvc.setAllowRestDiscovery(isDeveloperEnabled);
		        }
			}
	}
}
