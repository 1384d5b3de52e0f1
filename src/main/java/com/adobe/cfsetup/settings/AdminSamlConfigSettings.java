package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.SecurityService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The SAML configuration used for administrator login, one block in the security file. Adding
 * replaces the whole block; deleting removes one setting or the whole block.
 */
public class AdminSamlConfigSettings extends MultiConfigurationBase implements MultilevelSetting {

    private Map<String, Object> samlConfigMap;
    private final File securityFile;
    private final SecurityService securityService;

    public AdminSamlConfigSettings(String instancePath) {
        super(instancePath);
        securityFile = new File(selectedPath + File.separator + "lib" + File.separator + Category.SAMLCONFIG.getFileName());
        // The service gets the file and the instance home.
        this.securityService = new SecurityService(securityFile, selectedPath);
        populateMap();
    }

    @Override
    public void populateMap() {
        // Case-insensitive, so a setting or delete named in any case finds the stored key.
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(securityService.getAdminSamlConfigMap());
        samlConfigMap = map;
    }

    @Override
    public Map<String, Object> getMap() {
        return samlConfigMap;
    }

    @Override
    public String getSetting(String name, String service) {
        Object object = samlConfigMap.get(name);
        if (Objects.isNull(object)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
            return null;
        }
        return object.toString();
    }

    @Override
    public boolean setSetting(String name, Object value, String service) {
        // Any name is accepted and stored as given; the whole block is then written back.
        samlConfigMap.put(name, value);
        return securityService.updateSamlConfig(new HashMap<>(samlConfigMap));
    }

    @Override
    public boolean addService(Object val) {
        // The given settings become the whole SAML block.
        boolean status = securityService.updateSamlConfig((Map) val);
        // Reread from the service whether or not the update succeeded.
        populateMap();
        return status;
    }

    @Override
    public boolean deleteService(String service) {
        // There is a single block: a service naming one of its settings removes that setting,
        // anything else (e.g. the instance path) removes the whole block.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isNotBlank(service) && samlConfigMap.containsKey(service)) {
            map.putAll(samlConfigMap);
            // The copy is a plain HashMap, so the key is removed by an ignore-case match.
            map.keySet().removeIf(service::equalsIgnoreCase);
        }
        // An empty map clears the whole block.
        boolean status = securityService.updateSamlConfig(map);
        populateMap();
        return status;
    }

    @Override
    public File getXMLFileObject() {
        return securityFile;
    }

    @Override
    public Category getCategory() {
        return Category.SAMLCONFIG;
    }
}
