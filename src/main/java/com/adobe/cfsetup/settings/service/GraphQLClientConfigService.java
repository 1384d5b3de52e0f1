/*
 * Keeps GraphQL client settings as a map from service name to a settings map, loaded from a file
 * and written back after each change. Incoming settings pass through formGraphQLClientSetting,
 * which copies nested maps recursively, turns a stringified "headers" value into a map and
 * encrypts each header value with the seed PasswordUtils currently reports. As an Observer it
 * records the latest seed. When a new seed replaces a known one, it decrypts every stored headers
 * map with the old seed, encrypts it again with the current seed and stores the file.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.collections4.SetUtils;

public class GraphQLClientConfigService extends ServiceBase implements Observer {

    /**
     * Top-level values must be maps, since reEncryptPasswords casts each one.
     */
    private ConfigMap settings;
    private File file;
    public static final String OLDSEEDVAL = "0yJ!@1&r%gG^?az=|J!@1r7@";

    // Fields whose values are stored encrypted.
    private static final Set<String> fieldsToBeEncrypted = SetUtils
            .unmodifiableSet(new HashSet<String>(Arrays.asList("headers"))); 
    

    /**
     * A load failure becomes the unchecked CFSetupException, so construction fails.
     */
    public GraphQLClientConfigService(File inputFile) {
        file = inputFile;
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading graphql client settings, ", e);
        }
    }

    /**
     * Shallow copy: the outer map is read-only, but nested service maps are the live stored
     * objects.
     */
    public Map getMap() {
        Map map = new HashMap();
        if (!Objects.isNull(settings)) {
            map.putAll(settings);
        }
        return Collections.unmodifiableMap(map);
    }

    public void load() throws ServiceException {
        try {
            settings = (ConfigMap) deserialize(file);
            // When deserialize gives null, the service starts with an empty map.
            if (settings == null) {
                settings = new ConfigMap();
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    public void store() {
        serialize(settings, file);
    }

    public void storeModifiedMap(Map map) {
        // Conversion runs before clear, so an exception while converting leaves the stored
        // settings untouched.
        Map m = formGraphQLClientSetting(map);
        settings.clear();
        settings.putAll(m);
        store();
    }

    public void addService(String serviceName, Map<String, Object> settings) {
        Map m = formGraphQLClientSetting(settings);
        // An existing service with the same name is replaced.
        this.settings.put(serviceName, m);
        store();
    }

    /**
     * Example: {svc={url=u, headers="{a=b}"}} gives svc -> {url=u, headers={a=<b encrypted>}};
     * headers equal to "{}" become an empty map and so encrypt nothing. Nested maps are handled by
     * the recursive call, which encrypts their own "headers".
     */
    private Map formGraphQLClientSetting(Map<String, Object> map) {
        Map resultMap = new ConfigMap();
        map.forEach((key, val) -> {
            if (val instanceof Map) {
                resultMap.put(key, formGraphQLClientSetting((Map) val));
            }else if("headers".equals(key) && !val.equals("{}")) {
                processHeaders(resultMap, key, val);
            } else if ("headers".equals(key)) {
                resultMap.put(key, new ConfigMap());
            } else {
                resultMap.put(key, val);
            }
        });
        encryptField(resultMap);
        return resultMap;
    }

    private void encryptField(Map struct) {
        fieldsToBeEncrypted.forEach(fieldName -> {
            if (struct.containsKey(fieldName)) {
                // The headers value must be a Map of Strings here, otherwise a ClassCastException
                // is thrown.
                struct.put(fieldName, encryptOnlyValues((Map) struct.get(fieldName)));
            }
        });
    }

    /**
     * Values are replaced in place, so the caller's map is changed and returned.
     */
    private Map encryptOnlyValues(Map src) {
        src.forEach((key, value) -> {
            src.put(key, PasswordUtils.encryptPassword((String) value, PasswordUtils.getInstance().getSeedValue()));
        });
        return src;
    }

    public void decryptField(Map struct, String seed) {
        fieldsToBeEncrypted.forEach(fieldName -> {
            if (struct.containsKey(fieldName)) {
                struct.put(fieldName, decryptOnlyValues((Map) struct.get(fieldName), seed));
            }
        });
    }

    /**
     * Builds a new map instead of changing src, and the caller swaps it in.
     */
    private Map decryptOnlyValues(Map src, String seed) {
        Map headersStruct = new HashMap();
        src.forEach((key, value) -> {
            headersStruct.put(key, PasswordUtils.decryptPassword((String) value, seed));
        });
        return headersStruct;
    }

    private void processHeaders(Map resultMap, String key, Object val) {
        Map valMap = new ConfigMap();
        String stringifiedMap = (String) val;
        // The value is expected in the form "{a=b,c=d}". Each pair is split on its first "=" only, so
        // "{k=x=y}" gives k -> "x=y"; a pair with no "=" throws ArrayIndexOutOfBoundsException.
        stringifiedMap = stringifiedMap.substring(1, stringifiedMap.length() - 1); //removing starting '{' and ending '}' characters
        String tuples[] = stringifiedMap.split(",");
        for (String tuple : tuples) {
            String header[] = tuple.split("=", 2);
            valMap.put(header[0].trim(), header[1]);
        }
        resultMap.put(key, valMap);
    }

    /**
     * Last non-empty seed received; null until the first notification.
     */
    private String seed;

    @Override
    public void update(Observable o, Object arg) {
        String oldSeed;
        oldSeed = seed;
        // Notifications not from PasswordUtils, or whose argument is not a non-empty String, are
        // ignored.
        if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
            String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                seed = seedVal;
                // On the first seed there is nothing encrypted with an earlier seed to convert.
                if (oldSeed == null) {
                    return;
                }

                synchronized (seedVal) {
                    reEncryptPasswords(oldSeed);
                }
            }
        }

    }

    private void reEncryptPasswords(String oldSeed) {
        settings.forEach((k, v) -> {
            // Decrypts with the old seed, then encryptField encrypts with PasswordUtils' current
            // seed rather than the seed field.
            decryptField((Map) v, oldSeed);
            encryptField((Map) v);
        });
        store();
    }
}
