/*
 * Manages PDF service entries kept in a document configuration file under the instance's lib
 * directory, as a case-insensitive map from service name to a map of that service's details.
 * populateMap loads the entries through DocumentService. setSetting, addService and deleteService
 * change the map and then pass the whole map to savePdfServiceMap. Local entries are protected: an
 * entry named localhost cannot be edited through non-engine settings or deleted, islocal cannot be
 * set, and a host that resolves to this machine is turned away with a warning. Engine values are
 * given as "1.0" or "2.0" and stored as WebKit or PdfReactor.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.DocumentService;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PdfServiceSettings extends MultiConfigurationBase implements MultilevelSetting {
	
	private File documentXmlFile;
	/**
	 * The service name key ignores case. The detail maps are HashMaps, so detail names must match
	 * case exactly.
	 */
	private Map<String, Object> pdfServiceMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	private DocumentService service;
	private static final String NAME = "name";
	private static final String HOSTNAME = "hostname";
	private static final String ENGINE = "engine";
	private static final String WEBKIT = "WebKit";
	private static final String PDFREACTOR = "PdfReactor";
	
	
	public PdfServiceSettings(String instancePath) {
		super(instancePath);
		documentXmlFile = new File(
				selectedPath + File.separator + "lib" + File.separator + Category.PDFSERVICE.getFileName());
		service = new DocumentService(documentXmlFile, documentXmlFile.getParentFile().getParent());
		populateMap();		
	}

	@Override
	public void populateMap() {
		Map<String, Object> map =service.getPdfServiceMap();
		// Only entries whose value is a Map are kept. Any other top-level value from the service
		// is left out.
		map.forEach((key,value)->{
			if(value instanceof Map)
			{
				pdfServiceMap.put(key, new HashMap<>((Map)value));
				
			}
			
	});
}
	@Override
	public String getSetting(String name, String service) {
		if (!pdfServiceMap.containsKey(service)) {
			System.out.println("Invalid pdfservice : "+service);
			return null;
		}
		// The lookup accepts any service name that exists, whatever engine the entry uses.
		Map<String, Object> openOfficeMap = (Map<String, Object>) pdfServiceMap.get(service);
		if (!openOfficeMap.containsKey(name)) {
			 MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(),name)));
			 return null;
		}
		return openOfficeMap.get(name).toString();		
	}
	/**
	 * Shows a warning, with one message during IMPORT and another otherwise, and returns true. The
	 * caller sees success even though nothing was stored.
	 */
	public boolean handleLocalHostAssignmentOrImport() {
		String errorMessage = null;
		if (AbstractCommand.commandName == CommandName.IMPORT) {
			errorMessage =  Messages.getString("PDFSERVICE.canNotBeImport");
		}
		else {
			errorMessage =  Messages.getString("PDFSERVICE.canNotHaveLoopBack");
		}
		MessageHandler.getInstance().showWarning(errorMessage);		
		return true;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		if (service == null) {
			MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
			return false;
		}
		// A host name that resolves to this machine stops the update. A name that cannot be
		// resolved raises UnknownHostException, which is caught, so the update continues to the
		// checks below.
		if (name.equalsIgnoreCase(HOSTNAME)) {
			try {
				if (checkForLocalHost(InetAddress.getByName((String) value))) {
					return handleLocalHostAssignmentOrImport();
				}
			} catch (UnknownHostException e) {

			}
		}
		// Engine updates return from this branch, so the localhost, islocal and name checks below
		// do not apply to them.
		if (name.equalsIgnoreCase(ENGINE)) {
			String engine = (String) value;
			if (!(engine.equals("1.0") || engine.equals("2.0"))) {
				MessageHandler.getInstance().showError(Messages.getString("PDFSERVICE.invalidEngineValue"));
				return false;
			} else {
				Map<String, Object> map = (Map<String, Object>) pdfServiceMap.get(service);
				if (map == null) {
					MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
					return false;
				}
				// Maps "1.0" to WebKit and "2.0" to PdfReactor before storing. Engine names
				// themselves are rejected by the check above.
				value = engine.equals("1.0") ? WEBKIT : PDFREACTOR;
				map.put(name, value);
				return saveModifiedMap();
			}
		}
		else if ("localhost".equalsIgnoreCase(service)) {
			MessageHandler.getInstance().showError(Messages.getString("PDFSERVICE.canNotBeEdited"));
			return false;
		} else if ("islocal".equalsIgnoreCase(name)) {
			MessageHandler.getInstance().showError(Messages.getString("PDFSERVICE.canNotBeMadeLocal"));
			return false;
		}
		else if (!pdfServiceMap.containsKey(service)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist",service, getCategory().name()));
			return false;
		}
		
		else if(name.equalsIgnoreCase(NAME)) {
			MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name),
					getCategory().name().toLowerCase()));
			return false;
		}
		Map<String, Object> map = (Map<String, Object>) pdfServiceMap.get(service);
		map.put(name, value);
		return saveModifiedMap();

	}
	private boolean saveModifiedMap()
	{
		return service.savePdfServiceMap(pdfServiceMap);
	}
	
	@Override
	public boolean deleteService(String service) {
		
		if(StringUtils.isBlank(service))
		{
			MessageHandler.getInstance().showError(Messages.getString("Invalid pdfservice"));
			
		}
		if (!pdfServiceMap.containsKey(service)) {
			System.out.println("Invalid pdfservice");
			return false;
		}
		if ("localhost".equalsIgnoreCase(service)) {
			MessageHandler.getInstance().showError(Messages.getString("PDFSERVICE.canNotDelete"));
			return false;
		}
		pdfServiceMap.remove(service);
		return saveModifiedMap();
	}

	@Override
	public Map<String, Object> getMap() {
		
		return pdfServiceMap ;
	}

	@Override
	public File getXMLFileObject() {
		return documentXmlFile;
	}
	
	/**
	 * True for the wildcard address, a loopback address, or an address bound to one of this
	 * machine's network interfaces. A SocketException counts as not local.
	 */
	public static boolean checkForLocalHost(InetAddress ipAddress) {
		if (ipAddress.isAnyLocalAddress() || ipAddress.isLoopbackAddress()) {
			return true;
		}

		try {
			return NetworkInterface.getByInetAddress(ipAddress) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	@Override
	public  boolean addService(Object val) {
		Map<String,Object> map = (Map<String,Object>) val;
		try {
			// The host name, a localhost entry name, or a true islocal flag each turn the entry
			// away. The islocal value must be a Boolean, or the cast throws.
			if (checkForLocalHost(InetAddress.getByName((String) map.get("hostname")))
					|| "localhost".equalsIgnoreCase((String) map.get("name"))
					|| (map.containsKey("islocal") && (Boolean) map.get("islocal"))) {
				return handleLocalHostAssignmentOrImport();
			}
		} catch (UnknownHostException e) {
		}
		// Imported entries with no engine default to PdfReactor.
		if (AbstractCommand.commandName == CommandName.IMPORT && (map.get(ENGINE) == null)) {
			map.put(ENGINE, PDFREACTOR);
		}
		String engine = (String) map.get(ENGINE);
		// The contains check is case-sensitive, so "webkit" in lowercase is rejected outright.
		List<String> engineVals = Arrays.asList("1.0", "2.0", WEBKIT, PDFREACTOR);
		if (engineVals.contains(engine)) {
			if (engine.equals("1.0")) {
				map.put(ENGINE, WEBKIT);
			} else if (engine.equals("2.0")) {
				map.put(ENGINE, PDFREACTOR);
			} else if ((engine.equalsIgnoreCase(WEBKIT) || engine.equalsIgnoreCase(PDFREACTOR))
					&& AbstractCommand.commandName == CommandName.ADD) {
				MessageHandler.getInstance().showError(Messages.getString("PDFSERVICE.invalidEngineValue"));
				return false;
			}
			// The entry is stored under its name value, so an existing entry with that name is
			// replaced.
			pdfServiceMap.put((String) map.get(NAME), map);
			return service.savePdfServiceMap( pdfServiceMap);
		} else {
			MessageHandler.getInstance().showError(Messages.getString("PDFSERVICE.invalidEngineValue"));
			return false;
		}
	}
	

	@Override
	public Category getCategory() {
		return Category.PDFSERVICE;
	}


}
