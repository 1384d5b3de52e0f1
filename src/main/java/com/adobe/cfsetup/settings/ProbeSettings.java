/*
 * Manages named probe definitions loaded from the probe file in the instance's lib folder and
 * keeps them in a case-insensitive map keyed by probe name. Each add, change or delete writes the
 * whole map back through ProbeService. Add and change then rebuild the probe's scheduled task
 * through CronSettings, and delete removes it, so the file and the schedule move together. Before
 * an add or change is stored, the start and end times are checked so the end does not fall before
 * the start. The task's URL comes from the probe configuration, or is built from the local
 * connector port or from the JEE port and context root.
 */
package com.adobe.cfsetup.settings;

import coldfusion.runtime.Struct;
import coldfusion.scheduling.ScheduleTagData;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.service.ProbeService;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class ProbeSettings extends MultiConfigurationBase implements MultilevelSetting {
  private final String probeXml                = Category.PROBE.getFileName();
  /**
   * Keys are probe names compared ignoring case, so "Probe1" and "probe1" find the same entry.
   * Each value is a map of that probe's settings.
   */
  private Map<String, Object> probeMap         = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Field initializers run after the superclass constructor returns, so selectedPath holds the
   * value that constructor set. The constructor body then loads the map.
   */
  private final File          probeXmlFile     = new File(selectedPath + File.separator + "lib" + File.separator + probeXml);
  private final ProbeService  probeService     = new ProbeService(probeXmlFile);
  private final CronSettings  cronSettings     = new CronSettings(selectedPath);

  private static final String NAME             = "name";

  public ProbeSettings(String instancePath) {
    super(instancePath);
    populateMap();
  }

  @Override
  public Map<String, Object> getMap() {
    Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    probeMap.forEach(map::put);
    // The copy is shallow and its values are the same inner maps held in probeMap, so writing the
    // name key here also adds it to the stored probe entries.
    map.forEach((k, v) -> ((Map) v).put(NAME, k));
    return map;
  }

  @Override
  public void populateMap() {
    // The probes are copied into a fresh case-insensitive map before it is swapped in, so keys
    // from ProbeService match ignoring case whatever map type it returns.
    Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    map.putAll(probeService.getProbesMap());
    probeMap = map;
  }

  @Override
  public String getSetting(String name, String service) {
    // A blank name only shows an error and returns null. An unknown probe shows the error and
    // throws. A probe that lacks the key also yields null.
    if (StringUtils.isBlank(name)) {
      MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
      return null;
    }
    Map v = (Map<String, Object>) probeMap.get(service);
    if (Objects.isNull(v)) {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.PROBE.name()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.PROBE.name()));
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
  public File getXMLFileObject() {
    return probeXmlFile;
  }

  @Override
  public Category getCategory() {
    return Category.PROBE;
  }

  @Override
  public boolean setSetting(String name, Object value, String service) {
    // The probe name is the map key, so it is refused here, ignoring case.
    if (name.equalsIgnoreCase(NAME)) {
      MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting",
          ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
      return false;
    }

    Map map = (Map) probeMap.get(service);
    if (map != null) {
      boolean hadValue = map.containsKey(name);
      Object oldValue = map.get(name);
      map.put(name, value);
      // The new value is already in the live map when validation runs, so a rejected value is
      // replaced by the previous one and is not stored or scheduled.
      if (!validateProbe(map)) {
        if (hadValue) {
          map.put(name, oldValue);
        } else {
          map.remove(name);
        }
        return false;
      }

      // The whole map is written, not only this probe, and this probe's scheduled task is then
      // rebuilt from the updated entry.
      probeService.storeModifiedProbe(probeMap);
      cronSettings.addService(getCronObjectFromProbe(service, probeMap));
      return true;
    } else {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.PROBE.name()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.PROBE.name()));
    }
  }

  @Override
  public boolean addService(Object val) {

    // The name arrives inside the input map and is taken out, so the stored entry holds only
    // settings. validateProbe needs END_TIME and START_TIME to be present.
    Struct map = new Struct();
    map.putAll((Map) val);
    String name = (String) map.get(NAME);
    map.remove(NAME);
    if (!validateProbe(map)) {
      return false;
    }

    // An existing probe with the same name, ignoring case, is replaced rather than rejected.
    probeMap.putAll(new Struct() {
      {
        put(name, map);
      }
    });
    probeService.storeModifiedProbe(probeMap);
    cronSettings.addService(getCronObjectFromProbe(name, probeMap));
    return true;
  }

  @Override
  public boolean deleteService(String service) {
    if (probeMap.get(service) == null) {
      MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.PROBE.name().toLowerCase()));
      throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.PROBE.name().toLowerCase()));
    }

    probeMap.remove(service);
    probeService.storeModifiedProbe(probeMap);
    // The task key uses the same lowercase prefix plus name that getCronObjectFromProbe uses,
    // followed by a fixed suffix, so this removes the task that adding created.
    cronSettings.deleteService("CFPROBE___".toLowerCase() + service + ":default:server");

    return true;
  }

  /**
   * Reads PATH, START_TIME, END_TIME, INTERVAL, FILE, RESOLVEURL and PUBLISH from the named probe.
   * START_TIME, END_TIME and PUBLISH must be non-null, because methods are called on them.
   */
  private ScheduleTagData getCronObjectFromProbe(String probeName, Map probeMap) {
    ScheduleTagData scheduleTagData = ScheduleTagData.defaultMap();

    probeMap = (Map) probeMap.get(probeName);
    scheduleTagData.put("path", probeMap.get("PATH"));
    scheduleTagData.put("start_time", probeMap.get("START_TIME").toString().toUpperCase());
    scheduleTagData.put("task", "CFPROBE___".toLowerCase() + probeName);
    scheduleTagData.put("interval", Util.removeTrailingZeroesAfterDecimal(String.valueOf(probeMap.get("INTERVAL"))));
    scheduleTagData.put("end_time", probeMap.get("END_TIME").toString().toUpperCase());
    scheduleTagData.put("file", probeMap.get("FILE"));
    scheduleTagData.put("resolve_url", probeMap.get("RESOLVEURL"));
    // Publishing is on only when PUBLISH equals the string "1". Any other value, including a
    // numeric 1, turns it off.
    scheduleTagData.put("publish", probeMap.get("PUBLISH").equals("1"));

    Map probeConfig = probeService.getConfigMap();
    scheduleTagData.put("username", probeConfig.get("probeUsername"));
    // A missing password is sent as an empty string, while a missing username is passed on as
    // null.
    scheduleTagData.put("password", probeConfig.get("PROBEPASSWORD") == null ? "" : probeConfig.get("PROBEPASSWORD"));
    scheduleTagData.put("url", getProbeURL(probeName, probeConfig));

    return scheduleTagData;
  }

  private String getProbeURL(String probeName, Map probeConfig) {
    String probeURL = (String) probeConfig.get("probeURL");
    return (StringUtils.isNotBlank(probeURL) ? probeURL : getDefaultProbeURL()) + "?name=" + probeName;
  }

  private String getDefaultProbeURL() {
    // These placeholders stay in the URL when a JEE deployment has no import settings, or when
    // those settings lack jee.port or jee.contextroot.
    String jeePort = "{JEE_PORT}";
    String jeeContextRoot = "{JEE_CONTEXTROOT}";

    boolean isJEEDeployment = Util.isJEEDeployment(selectedPath);

    if (isJEEDeployment) {
      Map<String, Object> importSettingsMap = Util.getImportSettingsMap();
      if (importSettingsMap != null && !importSettingsMap.isEmpty()) {
        if (importSettingsMap.containsKey("jee.port")) {
          jeePort = importSettingsMap.get("jee.port").toString();
        }
        if (importSettingsMap.containsKey("jee.contextroot")) {
          jeeContextRoot = importSettingsMap.get("jee.contextroot").toString();
        }
      }
    }

    StringBuilder defaultURL = new StringBuilder().append("http://127.0.0.1:")
        .append(isJEEDeployment ? jeePort + "/" + jeeContextRoot : getConnectorPort()).append("/CFIDE/probe.cfm");

    return defaultURL.toString();

  }

  private String getConnectorPort() {

    String port = "";
    ServerSetting serverSetting = new ServerSetting(selectedPath);
    Map<String, Object> connectorMap = (Map<String, Object>) serverSetting.getMap().get("http");

    if (connectorMap.containsKey("port")) {
      port = connectorMap.get("port").toString();
    }

    if (StringUtils.isEmpty(port)) {
      connectorMap = (Map<String, Object>) serverSetting.getMap().get("https");
      if (connectorMap.containsKey("port")) {
        port = connectorMap.get("port").toString();
      }
    }

    return port;
  }

  /**
   * Each time is expected as a clock value and an AM/PM marker separated by a space, such as
   * "9:00:00 AM". An empty END_TIME means no end and passes.
   */
  private boolean validateProbe(Map map) {
    String endTime = map.get("END_TIME").toString();
    String startTime = map.get("START_TIME").toString();

    if (StringUtils.isEmpty(endTime)) {
      return true;
    }

    String[] end = endTime.split(" ");
    String[] start = startTime.split(" ");
    boolean isValid = true;

    // An AM start with a PM end passes at once. A PM start with an AM end is marked invalid but
    // still converted, and fails at the final check.
    if ("PM".equalsIgnoreCase(end[1]) && "AM".equalsIgnoreCase(start[1])) {
      return true;
    } else if ("AM".equalsIgnoreCase(end[1]) && "PM".equalsIgnoreCase(start[1])) {
      isValid = false;
    }

    // Each time becomes seconds within its half-day: hours times 3600, minutes times 60, seconds
    // times 1. Hour 12 counts as 0, so 12:30 PM sorts before 1:00 PM.
    String[] endVals = end[0].split(":");
    String[] startVals = start[0].split(":");
    long endVal = 0;
    long startVal = 0;
    long multiplier = 3600;
    for (int i = 0; i < endVals.length; i++) {
      int v = Integer.valueOf(endVals[i]);
      if (i == 0 && v == 12) {
        v = 0;
      }
      endVal += v * multiplier;
      multiplier = multiplier / 60;
    }
    multiplier = 3600;
    for (int i = 0; i < startVals.length; i++) {
      int v = Integer.valueOf(startVals[i]);
      if (i == 0 && v == 12) {
        v = 0;
      }
      startVal += v * multiplier;
      multiplier = multiplier / 60;
    }
    // Equal times pass. For start 9:00:00 AM (32400) and end 8:30:00 AM (30600) the end is
    // smaller, so an error is shown and false is returned.
    if (endVal >= startVal && isValid) {
      return true;
    }
    MessageHandler.getInstance().showError(Messages.getString("invalidEndTime"));
    return false;
  }

}
