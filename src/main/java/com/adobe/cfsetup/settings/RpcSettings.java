/*
 * Manages web service entries keyed by name, read and written through RpcService, plus a single
 * version value that RpcService holds apart from the entries. The version is read and set through
 * the setting name "version", whatever service is given. It is also listed after the entries by
 * show, and added to getMap's copy only while the current command is an export. Each add, change
 * or delete edits the in-memory map and then writes the whole map back.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.RpcService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class RpcSettings extends MultiConfigurationBase implements MultilevelSetting {
  private final String rpcConfigXml           = Category.WEBSERVICE.getFileName();
  private Map<String, Object> rpcConfigMap    = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
  private final File rpcConfigXmlFile         = new File(selectedPath + File.separator + "lib" + File.separator + rpcConfigXml);
  private final RpcService rpcService          = new RpcService(rpcConfigXmlFile);
  private String seed                         = getSeed();
  private static final String NAME            = "name";

  public RpcSettings(String instancePath) {
    super(instancePath);
    populateMap();
  }
  
  @Override
  public Map<String, Object> getMap() {
    Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    rpcConfigMap.forEach(map::put);

    // AbstractCommand.commandName is static state, so the same call includes version only while an
    // export command is running.
    if (CommandName.EXPORT.equals(AbstractCommand.commandName)) {
      map.put("version", rpcService.getVersion());
    }
    return map;
  }

  @Override
  public void populateMap() {
    // The map from RpcService is used as returned, replacing the case-insensitive map the field
    // started with.
    rpcConfigMap = rpcService.getMap();
  }

  @Override
  public String getSetting(String name, String service) {
    
    // This check runs before the service lookup, so "version" works with any service name,
    // including one that does not exist.
    if ("version".equalsIgnoreCase(name)) {
      return rpcService.getVersion();
    }
    
    // The service is checked before the name, so a blank name with an unknown service throws
    // instead of returning null.
    if (rpcConfigMap.get(service) == null) {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.WEBSERVICE.name()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.WEBSERVICE.name()));
    }
    
    if (StringUtils.isBlank(name)) {
      MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
      return null;
    }
    HashMap v = (HashMap<String, Object>) rpcConfigMap.get(service);
    Object object = v.get(name);
    if (Objects.isNull(object)) {
      MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
      return null;
    } else {
      return object.toString();
    }
  }

  @Override
  public File getXMLFileObject() {
    return rpcConfigXmlFile;
  }

  @Override
  public Category getCategory() {
    return Category.WEBSERVICE;
  }

  @Override
  public boolean setSetting(String name, Object value, String service) {
    
    // The value goes straight to RpcService's separate version store, and it must be a String.
    if ("version".equalsIgnoreCase(name)) {
      rpcService.updateVersion((String)value);
      return true;
    }
    
    if (name.equalsIgnoreCase(NAME)) {
      MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
      return false;
    }
    Map map = (Map<String, Object>) rpcConfigMap.get(service);
    if (map != null) {
      map.put(name, value);
      rpcConfigMap.put(service, map);
      rpcService.storeModifiedMap(rpcConfigMap);

      return true;
    } else {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.WEBSERVICE.name()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.WEBSERVICE.name()));
    }
  }
  
  @Override
  public boolean addService(Map val, String service) {
    // A non-blank service name overrides any name already in val and is written into the caller's
    // map.
    if (StringUtils.isNotBlank(service)) {
      val.put(NAME, service);
    }
    return addService(val);
  }
  
  @Override
  public boolean addService(Object val) {
    // The name key stays inside the stored entry. Nothing is validated, and an existing entry with
    // the same name is replaced.
    Map<String, Object> map = new HashMap<String, Object>();
    map.putAll((Map) val);
    String name = (String) map.get(NAME);
    Map m = new HashMap() {
      {
        put(name, map);
      }
    };
    rpcConfigMap.putAll(m);
    rpcService.storeModifiedMap(rpcConfigMap);
    return true;
  }

  @Override
  public boolean deleteService(String service) {
    if (rpcConfigMap.get(service) == null) {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.WEBSERVICE.name()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.WEBSERVICE.name()));
    }
    rpcConfigMap.remove(service);
    rpcService.storeModifiedMap(rpcConfigMap);
    return true;
  }
  
  @Override
  public void show(String service) {
    super.show(service);
    // The version is listed only for a full listing, which means a blank service or "*".
    if (StringUtils.isBlank(service) || "*".equals(service)) {
      Util.showSingleSetting(getCategory(), "version", rpcService.getVersion());
    }
  }
  
  @Override
  public String showSuffix() {
    return "(s)";
  }

}
