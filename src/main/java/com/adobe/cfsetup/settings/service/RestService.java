/*
 * Holds REST application mappings and a default-app value read from a serialized two-element
 * Vector, and writes the same layout back. checkValidity checks one application against the
 * registered ones: its path must exist, must not duplicate or nest inside another path, must not
 * reuse another application's mapping, and only one default application may exist per host. These
 * checks are skipped while the import command runs. Each error is shown through MessageHandler and
 * then thrown as CFSetupException.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class RestService extends ServiceBase {

    /**
     * Mappings map taken from element 1 of the stored Vector.
     */
    private ConfigMap settings = null;
    /**
     * Element 0 of the stored Vector; nothing here changes it, so it is written back as it was
     * read.
     */
    private String defaultApp = "";
    private File file;

    public RestService(File jaxrsConfigXmlFile) {
        file = jaxrsConfigXmlFile;
        try {
            load();
        } catch (ServiceException e) {
            throw new CFSetupException("Error while loading Jaxrs settings, ", e);
        }
    }

    /**
     * A read-only view over the live map, so contents stored later show through it.
     */
    public Map getMap() {
        return Collections.unmodifiableMap(settings);
    }

    @Override
    public void load() throws ServiceException {
        try {
            // Expected layout: element 0 is the default app string and element 1 is the mappings
            // ConfigMap. Any other shape fails a cast and is rethrown as ServiceException.
            Vector v = (Vector) deserialize(file);
            defaultApp = (String) v.get(0);
            settings = (ConfigMap) v.get(1);
            settings.init(this, "mappings");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    @Override
    public void store() {
        // Writes the full Vector layout that load() expects, as storeModifiedMap does.
        Vector v = new Vector();
        v.addElement(defaultApp);
        v.addElement(settings);
        serialize(v, file);
    }

    /**
     * Replaces the contents in place, so views from getMap see them, and then writes the same
     * two-element layout.
     */
    public void storeModifiedMap(Map map) {
        settings.clear();
        settings.putAll(map);
        Vector v = new Vector();
        v.addElement(defaultApp);
        v.addElement(settings);
        serialize(v, file);
    }

    /**
     * Changes the caller's map: the entry under appPath is moved to the key of its canonical path
     * before any comparison. Example: "./api" resolving to "/srv/api" is removed and put back
     * under "/srv/api", so an existing "/srv/api" key is reported as a duplicate.
     */
    public void checkValidity(String appPath, Map<String, Object> restServices) {
        if (CommandName.IMPORT.equals(AbstractCommand.commandName)){
            return;
        }
        HashMap<String, Object> appSettings = (HashMap) restServices.get(appPath);
        String mapping = (String) appSettings.get("mapping");
        boolean defApp = (Boolean) appSettings.get("isDefault");
        String hostName = (String) appSettings.get("host");
        // Null host and mapping become "" so the comparisons below never call a method on null.
        hostName = (hostName != null ? hostName : "");
        mapping = (mapping != null ? mapping : "");

        // remove the current rest app.
        restServices.remove(appPath);

        // check for the duplicate rest app
        try {
            // getFullPath throws if the path does not exist, so a missing folder stops validation
            // before the duplicate check.
            appPath = getFullPath(appPath);

            if (restServices.containsKey(appPath)) {
                MessageHandler.getInstance()
                        .showError(Messages.getString("duplicateServiceKey", Category.REST.name(),
                                ProposedSetting.getInstance().getUserDefinedValue(Category.REST, "rootPath"), appPath));
                throw new CFSetupException(Messages.getString("duplicateServiceKey", Category.REST.name(),
                        ProposedSetting.getInstance().getUserDefinedValue(Category.REST, "rootPath"), appPath));
            }
            restServices.put(appPath, appSettings);
        } catch (IOException e) {
            throw new CFSetupException(e);
        }

        // now compare the rest app, it should not be subdirectory or duplicate
        for (Map.Entry<String, Object> entry : restServices.entrySet()) {
            String regDir = entry.getKey();
            // Skips the application's own entry, which now sits under its canonical path.
            if (regDir.equalsIgnoreCase(appPath)) {
                continue;
            }
            Map<String, Object> val = (Map) entry.getValue();
            String existingMapping = (String) val.get("mapping");
            // Paths of equal length are never treated as nested. Example: "/srv/api" and
            // "/srv/api/v2" differ in length and one is inside the other, so the check fails.
            if (appPath.length() != regDir.length() // should not be same and one should not be subdirectory of others
                    && (isSubDirectory(regDir, appPath) || isSubDirectory(appPath, regDir))) {
                MessageHandler.getInstance().showError(Messages.getString("nestedRestError", regDir));
                throw new CFSetupException(Messages.getString("nestedRestError", regDir));
            }

            // Example: two applications that both use the mapping "api" fail here, whatever their
            // paths.
            if (mapping.equals(existingMapping)) {
                MessageHandler.getInstance().showError(Messages.getString("duplicateMappingError", regDir));
                throw new CFSetupException((Messages.getString("duplicateMappingError", regDir)));
            }
            if (defApp) {
                // Read through String.valueOf, so both a Boolean true and the string "true" count
                // as default.
                boolean isDefault = Boolean.valueOf((String.valueOf(val.get("isDefault"))));
                String host = (String) val.get("host");

                // A missing host counts as "", so two default applications without a host clash
                // and the error names "default".
                if (isDefault && hostName.equalsIgnoreCase(host != null ? host : "")) {
                    MessageHandler.getInstance().showError(
                            Messages.getString("multipleDefaultAppError",
                                    (StringUtils.isBlank(hostName) ? "default" : hostName)));
                    throw new CFSetupException(Messages.getString("multipleDefaultAppError",
                            (StringUtils.isBlank(hostName) ? "default" : hostName)));
                }
            }

        }
    }

    private String getFullPath(String appPath) throws IOException {
        return getFullPath(appPath, true);
    }

    /**
     * Both paths are canonicalized when possible, and the originals are kept if that fails. The
     * method then walks up from child toward the root. Example: base "/a" and child "/a/b/c" visit
     * "/a/b/c", "/a/b" and then "/a", so the result is true; a child equal to base is also true.
     */
    static boolean isSubDirectory(String basePath, String childPath) {
        File base = new File(basePath);
        File child = new File(childPath);
        try {
            base = base.getCanonicalFile();
            child = child.getCanonicalFile();
        } catch (IOException e) {
        }
        for (File parentFile = child; parentFile != null; parentFile = parentFile.getParentFile())
            if (base.equals(parentFile))
                return true;
        return false;
    }

    /**
     * Returns the canonical path of an existing file. Otherwise it shows the missingFile error
     * with the absolute path and throws CFSetupException.
     */
    private String getFullPath(String appPath, boolean throwException) throws IOException {
        File appFile = new File(appPath);
        if (appFile.exists()) {
            appPath = appFile.getCanonicalPath();
        } else {
            MessageHandler.getInstance().showError(
                    Messages.getString("missingFile",
                            ProposedSetting.getInstance().getUserDefinedValue(Category.REST, "rootPath"),
                            appFile.getAbsolutePath()));
            throw new CFSetupException(
                    Messages.getString("missingFile",
                            ProposedSetting.getInstance().getUserDefinedValue(Category.REST, "rootPath"),
                            appFile.getAbsolutePath()));
        }

        return appPath;

    }

}
