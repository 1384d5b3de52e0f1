/*
 * Stores service settings as parallel maps, one for each name in fieldnames, keyed by service name
 * except the version map. load() reads the maps from a serialized Vector. getMap() turns them into
 * one settings map per service, and storeModifiedMap() turns per-service maps back into per-field
 * maps before writing. Positions in configMaps follow the order of fieldnames, so index 0 maps
 * service names to URLs and index 8 holds the version.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class RpcService extends ServiceBase {

    private File file;

    /**
     * Parallel to fieldnames by index; filled by load().
     */
    private List<ConfigMap> configMaps = new ArrayList<ConfigMap>();

    /**
     * This order fixes each field's position in the file and in configMaps, including the fixed
     * index 8 used for version.
     */
    private static List<String> fieldnames = Arrays.asList("mappings", "username", "password", "proxyserver", "proxyport", "proxyusername",
            "proxypassword", "timeout", "version", "authtype", "ntlmdomain", "workstation");

    private static String AUTH_TYPE = "authtype";

    /**
     * Overwritten by getMap() with the value from the version map.
     */
    String version = "2";

    public RpcService(File rpcConfigXmlFile) {
        file = rpcConfigXmlFile;
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading Rpc settings, ", e);
        }
    }

    /**
     * For each name in the mappings map, builds a map holding url, name and that name's value from
     * every other field map; a field with no entry gives null. Example: mappings {svc: "u1"} and
     * username {svc: "bob"} give svc → {url: "u1", username: "bob", name: "svc", …}. Result keys
     * ignore case.
     */
    public Map getMap() {
        Map map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (Object obj : configMaps.get(0).entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            Map serviceMap = new HashMap();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            serviceMap.put("url", value);

            for (int i = 1; i < fieldnames.size(); i++) {
                String field = fieldnames.get(i);
                if (field.equals("version")) {
                    // Version is one global value stored under the key "version", so it goes to
                    // the field rather than into the service map.
                    version = (String) configMaps.get(i).get("version");
                } else {
                    serviceMap.put(field, configMaps.get(i).get(key));
                }
            }
            serviceMap.put("name", key);
            map.put(key, serviceMap);
        }
        return map;

    }

    @Override
    public void load() throws ServiceException {
        try {

            Vector v = (Vector) deserialize(file);

            // The first eight elements must be present; a shorter Vector fails and is rethrown as
            // ServiceException.
            for (int i = 0; i < 8; i++) {
                configMaps.add((ConfigMap) v.elementAt(i));
                configMaps.get(i).init(this, fieldnames.get(i));
            }
            //version and the rest
            for (int i = 8; i < fieldnames.size(); i++) {
                // Version and later fields may be absent from the file, and an empty ConfigMap is
                // used instead. Example: a nine-element Vector gets empty maps for authtype,
                // ntlmdomain and workstation.
                if (v.size() >= i + 1) {
                    configMaps.add((ConfigMap) v.elementAt(i));
                } else {
                    configMaps.add(new ConfigMap());
                }
                configMaps.get(i).init(this, fieldnames.get(i));
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public void store() {

    }

    /**
     * The input is keyed by service name; after convertMap it is keyed by field. Each existing
     * ConfigMap is cleared and refilled in fieldnames order, and the Vector is then written.
     */
    public void storeModifiedMap(Map map) {
        map = convertMap(map);

        Vector v = new Vector();
        int index = 0;
        for (String field : fieldnames) {
            v.addElement(updateMap(configMaps.get(index++), (Map) map.get(field)));

        }
        serialize(v, file);
    }

    /**
     * Sets the version in the map at index 8 and serializes the list of maps itself.
     */
    public void updateVersion(String version) {
        ((Map) configMaps.get(8)).put("version", version);
        serialize(configMaps, file);
    }

    public String getVersion() {
        return (String) configMaps.get(8).get("version");
    }

    /**
     * Reuses the same instance, so configMaps and the written Vector share each map.
     */
    private ConfigMap updateMap(ConfigMap configMap, Map map) {
        configMap.clear();
        configMap.putAll(map);
        return configMap;
    }

    // convert per-service maps into one map per field, keyed by service name

    private Map convertMap(Map map) {
        // The version map is copied from the current maps so the version is kept; every other
        // field starts empty.
        Map<String, Object> convertedMap = new HashMap<>();
        for (String field : fieldnames) {
            if ("version".equals(field)) {
                Map<String, Object> vMap = new HashMap<>();
                vMap.putAll(configMaps.get(8));
                convertedMap.put(field, vMap);
            } else {
                convertedMap.put(field, new HashMap());
            }
        }

        for (Object obj : map.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String name = (String) entry.getKey();
            Map<String, Object> serviceMap = (Map) entry.getValue();
            ((Map) convertedMap.get("mappings")).put(name, serviceMap.get("url"));

            for (String field : fieldnames) {
                if (!"version".equals(field) && !"mappings".equals(field)) {
                    Object defaultV = "";
                    // A missing value becomes "", so every field map gets an entry for each
                    // service. Example: {svc: {url: "u1", authtype: "NTLM"}} gives mappings {svc:
                    // "u1"}, authtype {svc: "ntlm"} and username {svc: ""}.
                    Object val = (serviceMap.get(field) == null ? defaultV : serviceMap.get(field));
                    if (AUTH_TYPE.equalsIgnoreCase(field)) {
                        val = ((String) val).toLowerCase();
                    }
                    ((Map) convertedMap.get(field)).put(name, val);
                }
            }
        }
        return convertedMap;
    }

}
