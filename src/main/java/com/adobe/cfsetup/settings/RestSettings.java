/*
 * Manages REST application mappings keyed by root path, held in a case-insensitive map whose
 * values hold mapping, host and isDefault. RestService supplies and stores each entry as a Vector
 * in that same order. populateMap unpacks the vector into named keys, and updateMap packs them
 * back before every write. Each add, change or delete edits the in-memory map first and then
 * rewrites the whole set through updateMap.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.bean.Jaxrs;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.json.JsonUtil;
import com.adobe.cfsetup.settings.service.RestService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class RestSettings extends MultiConfigurationBase implements MultilevelSetting {
  private final String jaxrsConfigXml           = Category.REST.getFileName();
  /**
   * Maps each root path, compared ignoring case, to that application's settings map.
   */
  private Map<String, Object> jaxrsConfigMap    = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
  private final File          jaxrsConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + jaxrsConfigXml);
  private final RestService   restService       = new RestService(jaxrsConfigXmlFile);

  public RestSettings(String instancePath) {
    super(instancePath);
    populateMap();
  }

  @Override
  public Map<String, Object> getMap() {
    Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    jaxrsConfigMap.forEach(map::put);
    return map;
  }

  @Override
  public void populateMap() {
    Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    Map<String, Vector> serviceMap = restService.getMap();
    serviceMap.forEach((key, value) -> {
      Map<String, Object> restMap = new HashMap<String, Object>();
      // Vector positions 0, 1 and 2 hold mapping, host and isDefault, the same order updateMap
      // writes. rootPath repeats the key so it can be shown and read as a setting.
      restMap.put("mapping", value.get(0));
      restMap.put("host", value.get(1));
      restMap.put("isDefault", value.get(2));
      restMap.put("rootPath", key);
      map.put(key, restMap);
    });
    jaxrsConfigMap = map;
  }

  @Override
  public String getSetting(String name, String service) {
    if (StringUtils.isBlank(name)) {
      MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
      return null;
    }
    // The entry is cast to HashMap, which fits both the maps built by populateMap and the
    // anonymous HashMap that addService creates.
    HashMap v = (HashMap<String, Object>) jaxrsConfigMap.get(service);
    if (Objects.isNull(v)) {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.REST.name().toLowerCase()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.REST.name().toLowerCase()));
    }
    Object object = v.get(name);
    if (Objects.isNull(object)) {
      MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
      return null;
    } else {
      return object.toString();
    }
  }

  @Override
  public boolean setSetting(String name, Object value, String service) {
    // rootPath is the map key, so it cannot be changed in place. The name is compared ignoring
    // case.
    if (name.equalsIgnoreCase("rootPath")) {
      MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
      return false;
    }
    Map map = (Map<String, Object>) jaxrsConfigMap.get(service);
    if (map != null) {
      // The live entry is edited before updateMap passes the map to the validity check and stores
      // it.
      map.put(name, value);
      return updateMap(service, true);
    } else {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.REST.name().toLowerCase()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.REST.name().toLowerCase()));
    }
  }

  @Override
  public boolean addService(Object obj) {
    Map<String, Object> map = new HashMap<String, Object>();

    // The input map is turned into a Jaxrs object, and its root path becomes the key. An existing
    // entry under that path, ignoring case, is replaced. The new entry has no rootPath key until
    // the map is loaded again.
    Jaxrs jaxrs = JsonUtil.getObjectFromMap((Map) obj, Jaxrs.class);

    map.put(jaxrs.getRootpath(), new HashMap<String, Object>() {
      {
        put("mapping", jaxrs.getMapping());
        put("host", jaxrs.getHost());
        put("isDefault", jaxrs.isDefault());
      }
    });
    jaxrsConfigMap.putAll(map);
    return updateMap(jaxrs.getRootpath(), true);
  }

  @Override
  public boolean deleteService(String service) {
    if (jaxrsConfigMap.get(service) == null) {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.REST.name()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.REST.name()));
    }
    jaxrsConfigMap.remove(service);
    // Passing false skips the validity check, so only the remaining entries are packed and
    // written.
    return updateMap(service, false);
  }

  @Override
  public File getXMLFileObject() {
    return jaxrsConfigXmlFile;
  }

  @Override
  public Category getCategory() {
    return Category.REST;
  }

  /**
   * Returns true once storing completes. rootPath is not put in the vector because the map key
   * already carries it.
   */
  private boolean updateMap(String appPath, boolean checkValid) {
    if (checkValid) {
      restService.checkValidity(appPath, jaxrsConfigMap);
    }
    Map<String, Object> persistableMap = new HashMap<String, Object>();
    for (Map.Entry<String, Object> entry : jaxrsConfigMap.entrySet()) {
      Vector vec = new Vector();
      Map<String, Object> val = (Map<String, Object>) entry.getValue();
      vec.add(val.get("mapping"));
      vec.add(val.get("host"));
      vec.add(val.get("isDefault"));
      persistableMap.put(entry.getKey(), vec);
    }
    restService.storeModifiedMap(persistableMap);
    return true;
  }
}
