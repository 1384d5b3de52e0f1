/*
 * Keeps a registry of ColdFusion instances by alias, along with the one instance that is currently
 * selected. A single shared object holds the selection, as an alias and a path. The static,
 * case-insensitive map allInstancesCFHome stores each CF home under a key made of the alias plus a
 * version constant name, such as devCF2016. registerInstance reads the major version from the
 * instance's cfusion.jar, stores the entry and rewrites registeredAlias.json in the config home,
 * and deleteAlias removes an entry and rewrites the same file. Lookups take the bare alias and try
 * each CFVersions name as a suffix in turn.
 */
package com.adobe.cfsetup.external;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.commands.SelectCommand;
import com.adobe.cfsetup.constants.CFVersions;
import com.adobe.cfsetup.constants.Messages;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class RegisterInstanceImpl implements RegisterInstance {

    private String alias;
    private String selectedInstPath;
    /**
     * Created eagerly when the class loads; because the constructor is private, getInstance is the
     * only way to reach it.
     */
    private static RegisterInstanceImpl instance = new RegisterInstanceImpl();

    public static RegisterInstanceImpl getInstance() {
        return instance;
    }

    private RegisterInstanceImpl() {
    }

    /**
     * Keys compare without regard to case, so devCF2016 and DEVcf2016 are the same entry. The map
     * is public and static, so it is shared by all code, not only through the singleton.
     */
    public static Map<String, String> allInstancesCFHome = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static String getAliasFromMap(String alias) {
        // Tries suffixes in CFVersions declaration order and returns the first key that is
        // present, built with the caller's casing. For example, alias dev with a stored devCF2016
        // gives devCF2016, and null is returned when no suffix matches.
        for (CFVersions version : CFVersions.values()) {
            String aliasName = alias + version.name();
            if (allInstancesCFHome.containsKey(aliasName)) {
                return aliasName;
            }
        }
        return null;
    }

	/**
	 * Uses the same suffix search as getAliasFromMap but returns the stored CF home path, or null.
	 */
	public static String getInstanceLocationFromAlias(String alias) {
			for (CFVersions version : CFVersions.values()) {
				String aliasName = alias+version.name();
				if (allInstancesCFHome.containsKey(aliasName)) {
					return allInstancesCFHome.get(aliasName);
				}
			}
		return null;
    }

	@Override
    public String getSelectedInstanceCFHome(String alias) {
        return allInstancesCFHome.get(getAliasFromMap(alias));
    }

    @Override
    public String getInstancePath(String alias) {
        // A blank alias clears the current selection as a side effect and returns null.
        if (StringUtils.isBlank(alias)) {
            this.selectedInstPath = null;
            this.alias = null;
            return null;
        }
        String aliasMapKey = getAliasFromMap(alias);
        // An unknown alias prints an error and the list of valid aliases, then returns null rather
        // than throwing.
        if (aliasMapKey == null) {
            MessageHandler.getInstance().showError(Messages.getString("selectAliasFirst", alias));
            MessageHandler.getInstance().showInfo(Messages.getString("validAliases", SelectCommand.SelectAliasList.getCommaSeparatedAliases()));
            return null;
        }
        return allInstancesCFHome.get(aliasMapKey);
    }

    public boolean isAlias(String alias) {
        // As in getInstancePath, a blank alias here also clears the selection.
        if (StringUtils.isBlank(alias)) {
            this.selectedInstPath = null;
            this.alias = null;
            return false;
        }
        String aliasMapKey = getAliasFromMap(alias);
        if (aliasMapKey == null) {
            return false;
        }
        return allInstancesCFHome.get(aliasMapKey) != null;
    }

    /* Registers the CF home under the alias, refusing a CF home
     * that is already registered under another alias
     * */
    @Override
    public boolean registerInstance(String currentCFHome, String alias, boolean update) {
        boolean alreadyRegistered = false;
        String registeredInstanceAlias = null;
        String aliasKey = getAliasFromMap(alias);
        // An existing alias is refused unless update is set; with update, aliasKey is the entry
        // that will be replaced.
        if (aliasKey != null && !update) {
            MessageHandler.getInstance().showInfo(Messages.getString("duplicateAlias", alias));
            return false;
        }

        // Looks for a different alias that already points at the same CF home, comparing paths
        // without case. The entry under aliasKey itself is skipped, so updating an alias to its
        // own home passes. When aliasKey is null, as for a new alias, any matching entry counts.
        for (String cfAlias : allInstancesCFHome.keySet()) {
            if (allInstancesCFHome.get(cfAlias).equalsIgnoreCase(currentCFHome)) {
                if (!cfAlias.equalsIgnoreCase(aliasKey)) {
                    alreadyRegistered = true;
                    registeredInstanceAlias = cfAlias;
                    // strip the six-character version suffix (e.g. CF2016) from the map key
                    registeredInstanceAlias = registeredInstanceAlias.substring(0, registeredInstanceAlias.length() - 6);
                    break;
                }
            }
        }
        if (!alreadyRegistered) {
            // A null version from an invalid CF home is not stored; the error has already been
            // shown.
            CFVersions versionFromJar = getCFVersionFromJar(currentCFHome);
            if (versionFromJar == null)
                return false;
            // The old key is removed only after the version has been read, and before the put,
            // because the new key's version suffix may differ from the old one. Without the
            // removal, an update could leave devCF2016 alongside a key with another suffix.
            if (update)
                removeAliasFromMap(aliasKey);
            allInstancesCFHome.put(alias + versionFromJar, currentCFHome);
            // The map already holds the new entry when the file is written, so a failed write
            // keeps the change in memory but not on disk, and false is returned.
            if (saveAliasToJson()) {
                if (!update) {
                    MessageHandler.getInstance().showGreenAndBold(Messages.getString("instanceRegisterSuccess"));
                } else {
                    MessageHandler.getInstance().showGreenAndBold(Messages.getString("aliasUpdateSuccess"));
                }
                return true;
            } else {
                return false;
            }
        } else {
            MessageHandler.getInstance().showError(Messages.getString("alreadyRegisteredInstance") + registeredInstanceAlias + ".");
            return false;
        }
    }

    /* Removes the specified alias
     * */
    @Override
    public boolean deleteAlias(String alias) {
        String aliasKey = getAliasFromMap(alias);
        if (aliasKey != null) {
            String cfHomePath = allInstancesCFHome.get(aliasKey);
            // If the alias being deleted points at the selected path (compared without case), the
            // selection is cleared first.
            if (cfHomePath.equalsIgnoreCase(this.selectedInstPath)) {
                deselectInstance();
            }
            removeAliasFromMap(aliasKey);
        }
        // The file is rewritten and success is shown whether or not the alias was found.
        if (saveAliasToJson()) {
            MessageHandler.getInstance().showGreenAndBold(Messages.getString("aliasDeleteSuccess"));
            return true;
        } else {
            return false;
        }

    }

    /*Writes the registered aliases to registeredAlias.json*/
    private boolean saveAliasToJson() {
        // Each save writes the whole map as one JSON object, from key to CF home path, replacing
        // the file's contents.
        String regFile = Util.getConfigHome() + File.separator + "registeredAlias.json";
        try {
            FileWriter file = new FileWriter(regFile);
            Gson gson = new Gson();
            gson.toJson(allInstancesCFHome, file);
            file.close();
            return true;
        } catch (IOException e) {
            MessageHandler.getInstance().showError(Messages.getString("cannotWriteToFile"));
            return false;
        }
    }

    /*Removes the alias key from allInstancesCFHome*/
    private void removeAliasFromMap(String alias) {
        allInstancesCFHome.remove(alias);
    }

    /*Update selected instance as per specified alias*/
    @Override
    public String selectInstance(String alias, String instancePath) {
        // Stores both values as given, without checking them against the map.
        this.selectedInstPath = instancePath;
        this.alias = alias;
        return this.selectedInstPath;
    }

    /*Clears the current instance selection*/
    public void deselectInstance() {
        this.selectedInstPath = null;
        this.alias = null;
    }

    public String getSelectedInstPath() {
        return selectedInstPath;
    }

    public String getAlias() {
        return alias;
    }

    private CFVersions getCFEnumVersion(String versionFromJar) {
        for (CFVersions version : CFVersions.values()) {
            // Takes the first constant, in declaration order, whose year appears anywhere in the
            // version string; for example, "2016" matches CF2016.
            if (versionFromJar.contains(version.name().substring(2))) //substring is to skip CF term in ENUM
                return version;
        }
        // A major version that matches no constant falls back to CF2016 rather than failing.
        return CFVersions.CF2016;
    }

    @Override
    public CFVersions getCFVersionFromJar(String currentCFHome) {
        Object result = null;
        try {
            // An invalid home and any failure while loading the jar both show the same invalidCF
            // error and return null, which registerInstance treats as a refusal.
            if (!Util.validCFHome(new File(currentCFHome))) {
                MessageHandler.getInstance().showError(Messages.getString("invalidCF"));
                return null;
            }
            String cfusionJar = currentCFHome + File.separator + "lib" + File.separator + "cfusion.jar";
            // When lib/cfusion.jar is absent under the home, the jar is looked for one directory
            // up, in ../lib. That second path is not checked for existence, so a missing jar
            // surfaces as an exception in the catch.
            if (!new File(cfusionJar).exists())
                cfusionJar = currentCFHome + File.separator + ".." + File.separator + "lib" + File.separator + "cfusion.jar";

            // The loader's parent is this class's own loader, so classes not found in cfusion.jar
            // are resolved through the tool's classpath.
            URLClassLoader child = new URLClassLoader(new URL[] {new File(cfusionJar).toURI().toURL()}, this.getClass().getClassLoader());

            // Passing true runs the class's static initialisation while the loader is still open.
            // The loader is closed right after, before getMajor is looked up and called.
            Class classToLoad = Class.forName("coldfusion.Version", true, child);
            child.close();
            Method method = classToLoad.getDeclaredMethod("getMajor");

            // getMajor is called on a new instance made with the no-argument constructor, and its
            // result is turned into a string for matching.
            Object instance = classToLoad.newInstance();
            result = method.invoke(instance);
        } catch (Exception e) {
            MessageHandler.getInstance().showError(Messages.getString("invalidCF"));
            return null;
        }
        return getCFEnumVersion(result.toString());
    }
}
