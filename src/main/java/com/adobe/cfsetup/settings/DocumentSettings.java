/*
 * Manages document settings for two configurations, "local" and "remote", kept as inner maps
 * inside a map whose top-level keys ignore case. The constructor finds the XML file under lib and
 * builds a DocumentService from it and the instance directory, then fills both inner maps.
 * getSetting, setSetting and deleteService each check the service name against those two keys
 * before touching an inner map. Each change saves the whole outer map through the service, so both
 * configurations are written together.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.DeleteSupportedSettings;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.DocumentService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DocumentSettings extends MultiConfigurationBase implements DeleteSupportedSettings {

    private File documentXmlFile;
    public static final String LOCAL_OPEN_OFFICE = "local";
    public static final String REMOTE_OPEN_OFFICE = "remote";
    /**
     * The outer keys ignore case, but the inner HashMaps do not, so only service names match
     * without regard to case.
     */
    private Map<String, Object> documentMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DocumentService service;
    public static final String DOCUMENT_TYPE = "type";

    /**
	 * Define a new instance for a selected installation
     * 
     */
    public DocumentSettings(String instancePath) {
        super(instancePath);
        this.documentXmlFile = new File(this.selectedPath + File.separator + "lib" + File.separator
                + Category.DOCUMENT.getFileName());
        // The second argument is the directory above lib, which is the instance path.
        this.service = new DocumentService(this.documentXmlFile, documentXmlFile.getParentFile().getParent());
        populateMap();
    }

    @Override
    public void populateMap() {
        // Copies the service maps so that adding the type entry leaves them unchanged.
        Map<String, Object> localOO = new HashMap<>(service.getLocalOpenOfficeMap());
        Map<String, Object> remoteOO = new HashMap<>(service.getRemoteOpenOfficeMap());
        localOO.put(DocumentSettings.DOCUMENT_TYPE, LOCAL_OPEN_OFFICE);
        remoteOO.put(DocumentSettings.DOCUMENT_TYPE, REMOTE_OPEN_OFFICE);
        // Only these two keys are ever added, so any other service name fails the checks below.
        this.documentMap.put(LOCAL_OPEN_OFFICE, new HashMap<>(localOO));
        this.documentMap.put(REMOTE_OPEN_OFFICE, new HashMap<>(remoteOO));
    }

    @Override
    public String getSetting(String name, String service) {
        // A null service throws NullPointerException here, because the comparator that ignores
        // case cannot compare null.
        if (!documentMap.containsKey(service)) {
            MessageHandler.getInstance().showError(Messages.getString("DOCUMENT.invalidOfficeType"));
            return null;
        }
        Map<String, Object> openOfficeMap = (Map<String, Object>) documentMap.get(service);
        // Setting names must match exactly, because the inner map is a HashMap.
        if (!openOfficeMap.containsKey(name)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
                    ProposedSetting.getInstance().getUserDefinedValue(this.getCategory(), name)));
            return null;
        }
        return openOfficeMap.get(name).toString();
    }

    @Override
	public boolean setSetting(String name, Object value, String service) {
        if (!documentMap.containsKey(service)) {
            MessageHandler.getInstance().showError(Messages.getString("DOCUMENT.invalidOfficeType"));
            return false;
        }
		if ("path".equalsIgnoreCase(name)) {
			// During an import, a path is accepted unchecked. Otherwise a value such as
			// /opt/office passes only if /opt/office/program/soffice.bin exists.
			if (!CommandName.IMPORT.equals(AbstractCommand.commandName) && !isValidOpenOffice(String.valueOf(value))) {
				MessageHandler.getInstance().showError(Messages.getString("DOCUMENT.invalidOpenOffice", String.valueOf(value)));
				return false;
			}
        }
        Map<String, Object> openOfficeMap = (Map<String, Object>) documentMap.get(service);
        // An unknown name is added as a new entry rather than rejected.
        openOfficeMap.put(name, value);
		return saveModifiedMap();
    }

    private boolean saveModifiedMap() {
        return service.saveOpenOfficeMap(documentMap);
    }

    @Override
    public Map<String, Object> getMap() {
        // Returns the live map, so changes made by a caller alter this object's state.
        return documentMap;
    }

    @Override
    public File getXMLFileObject() {
        return documentXmlFile;
    }

    @Override
    public Category getCategory() {
        return Category.DOCUMENT;
    }

    private boolean isValidOpenOffice(String path) {
        return new File(path + File.separator + "program" + File.separator + "soffice.bin").exists();
    }

	@SuppressWarnings("unchecked")
	@Override
	public boolean deleteService(String service) {
		if (!documentMap.containsKey(service)) {
            MessageHandler.getInstance().showError(Messages.getString("DOCUMENT.invalidOfficeType"));
            return false;
        }
        Map<String, Object> openOfficeMap = (Map<String, Object>) documentMap.get(service);
        // Clearing also drops the type entry, so an empty map is what gets saved for this
        // configuration.
        openOfficeMap.clear();
		return saveModifiedMap();
	}
}
