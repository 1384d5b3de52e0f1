/*
 * Holds the JVM config file from the instance's bin folder as a map, loaded through JvmService and
 * written back whole on each change. The jvmArgs entry is handled as one space-separated string:
 * addService appends an argument, deleteService removes one, and deleteSandboxArgs strips the
 * security manager argument and two policy arguments built from the selected path. A jdkPath value
 * is stored only if that folder holds a java executable.
 */
package com.adobe.cfsetup.settings;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.JvmService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class JvmSettings extends MultiConfigurationBase implements MultilevelSetting {
    /**
     * Starts as a case-insensitive TreeMap, but populateMap replaces it with a HashMap, so after
     * construction keys must match exactly.
     */
    private Map<String, Object> jvmSettings;
    private final File jvmConfigFile;
    private final JvmService jvmService;

    public JvmSettings(String instancePath) {
        super(instancePath);
        String jvmConfigPath = Category.JVM.getFileName();
        jvmSettings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        jvmConfigFile = new File(selectedPath + File.separator + "bin" + File.separator + jvmConfigPath);
        this.jvmService = new JvmService(jvmConfigFile);
        populateMap();
    }

    @Override
    public boolean addService(Object val) {
        // A missing entry gives null, so the new argument is used on its own.
        String jvmArgs = Objects.toString(jvmSettings.get("jvmArgs"), null);
        Map<String, Object> map = (Map<String, Object>) val;

        // Any keys other than jvmArgs are named in an error; only the jvmArgs value is appended.
        if (map.size() > 1) {
            Set<String> keys = new HashSet<>(map.keySet());
            keys.remove("jvmArgs");
            MessageHandler.getInstance().showError(Messages.getString("JVM.JvmAddNotSupportedFor", StringUtils.join(keys,", ")));
        }
        String newArg = String.valueOf(map.get("jvmArgs"));
        // With existing "-Xmx1g" and new "-Dx=1" the result is "-Xmx1g -Dx=1".
        jvmArgs = (Objects.isNull(jvmArgs)) ? newArg : jvmArgs.concat(" " + newArg);
        return setSetting("jvmArgs", jvmArgs, null);
    }

    @Override
    public Map<String, Object> getMap() {
        return jvmSettings;
    }

    @Override
    public void populateMap() {
        // The map is rebuilt on each load; if reading fails, the error is shown and the map stays
        // empty.
        jvmSettings = new HashMap<>();
        try {
            jvmSettings.putAll(jvmService.getJvmConfigMap());
        } catch (IOException e) {
            MessageHandler.getInstance().showError(e.getMessage());
        }
    }

    @Override
    public String getSetting(String name, String service) {
        // The service argument is ignored; a missing name gives null, and a stored null gives the
        // text "null".
        return jvmSettings.containsKey(name) ? String.valueOf(jvmSettings.get(name)) : null;
    }

    @Override
    public boolean setSetting(String name, Object value, String service) {
        // The value is put only after the check, so a rejected jdkPath is not kept in memory.
        // For jdkPath, the folder must contain bin/java (bin/java.exe on Windows) before saving.
        switch (name) {
            case "jdkPath":
                File javaExec;
                if (isWindows()) {
                    javaExec = new File(value + File.separator + "bin/java.exe");
                } else {
                    javaExec = new File(value + File.separator + "bin/java");
                }
                if (!javaExec.exists()) {
                    MessageHandler.getInstance().showInfo(Messages.getString(("invalidJvmPath")));
                    return false;
                }
            // jdkPath reaches here only when the check passed, and then falls through to the
            // common save below.
            default:
                break;
        }
        jvmSettings.put(name, value);
        // The whole map is handed to the service, so every entry is written, not only the changed
        // one; true is returned once this call returns.
        jvmService.saveModifiedMap(jvmSettings);
        return true;
    }

    private boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    @Override
    public File getXMLFileObject() {
        return jvmConfigFile;
    }

    @Override
    public Category getCategory() {
        return Category.JVM;
    }

    @Override
    public boolean deleteService(String service) {
        String jvmArgs = String.valueOf(jvmSettings.get("jvmArgs")).trim();
        boolean deleted = false;
        // An argument at the start is cut off but its trailing space stays, so removing "-a" from
        // "-a -b" gives " -b".
        if (jvmArgs.startsWith(service + " ")) {
            jvmArgs = jvmArgs.substring(service.length());
            deleted = true;
        }
        // An argument at the end likewise leaves its leading space: removing "-b" from "-a -b"
        // gives "-a ".
        if (jvmArgs.endsWith(" " + service)) {
            jvmArgs = jvmArgs.substring(0, jvmArgs.length() - service.length());
            deleted = true;
        }
        String replacementString = " " + service + " ";
        // A middle match needs a space on each side, so removing "-b" from "-a -b -c" gives "-a
        // -c", while "-bx" is not touched.
        if (!deleted & !jvmArgs.contains(replacementString)) {
            MessageHandler.getInstance().showError(Messages.getString("JVM.notPresentInJvmArgs", service));
            return false;
        }
        return setSetting("jvmArgs", jvmArgs.replace(" " + service + " ", " "), null);
    }

    public boolean deleteSandboxArgs() {
        String jvmArgs = String.valueOf(jvmSettings.get("jvmArgs")).trim();
        jvmArgs = deleteFromJvmArgs(jvmArgs, "-Djava.security.manager");
        // The policy arguments match only when their paths use this instance's selected path and
        // the platform separator.
        jvmArgs = deleteFromJvmArgs(jvmArgs, "-Djava.security.policy=" + selectedPath + File.separator + "lib" + File.separator + "coldfusion.policy");
        jvmArgs = deleteFromJvmArgs(jvmArgs, "-Djava.security.auth.policy=" + selectedPath + File.separator + "lib" + File.separator + "neo_jaas.policy");
        return setSetting("jvmArgs", jvmArgs, null);
    }

    private String deleteFromJvmArgs(String jvmArgs, String removablePart) {
        // Removes removablePart at the start, end or middle the same way deleteService does, but
        // does nothing when it is absent.
        if (jvmArgs.startsWith(removablePart + " ")) {
            jvmArgs = jvmArgs.substring(removablePart.length());
        }
        if (jvmArgs.endsWith(" " + removablePart)) {
            jvmArgs = jvmArgs.substring(0, jvmArgs.length() - removablePart.length());
        }
        jvmArgs = jvmArgs.replace(" " + removablePart + " ", " ");
        return jvmArgs;
    }
}
