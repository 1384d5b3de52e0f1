package com.adobe.cfsetup.base;

import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.constants.CFVersions;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 * Holds the setting instances of all supported categories for a CF instance.
 * Public Map of key as Cf instance path and value is the factory of that instance.
 */

public class SettingFactory
{

    /**
     * Shared, unsynchronized map from instance path to its factory.
     */
    public static Map<String, SettingFactory> factories = new HashMap<>();
    private final String              instancePath;
    /**
     * Category names are stored upper-cased and compared case-insensitively, so getSetting by enum
     * name always matches.
     */
    private Map<String, GenericSetting> factoryMap = new TreeMap<> (String.CASE_INSENSITIVE_ORDER);

    public SettingFactory (String instancePath)
    {
        this.instancePath = instancePath;
        initializeSettings();
    }

    /* Registers the setting instance under the category name */

    public void registerFactory (String type, GenericSetting settingFactory)
    {
        factoryMap.put (type.toUpperCase(), settingFactory);
    }

    public GenericSetting getSetting (Category category)
    {
        return factoryMap.get (category.name());
    }

    private void initializeSettings ()
    {
        CFVersions cfVersions = RegisterInstanceImpl.getInstance().getCFVersionFromJar(instancePath);
        Set<Category> categories = SettingsDictionary.listSupportedCategories(cfVersions);
        categories.forEach(category -> {
            // Categories disabled for this instance get no entry, so getSetting returns null for
            // them.
            if (!Util.isCategoryDisabled(instancePath, category.name())) {
                // Passes false for caching, so each setting is freshly built from the instance
                // home rather than taken from the factories map.
                registerFactory (category.name(), SettingInstanceProvider.getInstance().getSettingInstanceFromCFHome(instancePath, category, false));
            }
        });
    }

}
