/*
 * Contract for a settings category that reads, writes and shows named settings per service and
 * exposes its backing map and XML file. By default getInternalMap returns getMap and validate
 * accepts everything.
 */
package com.adobe.cfsetup.base;

import com.adobe.cfsetup.constants.Category;

import java.io.File;
import java.util.Map;

public interface GenericSetting
{
    boolean setSetting(String settingName, Object value, String service);

    String getSetting(String settingName, String service);

    File getXMLFileObject();

    Category getCategory();

    void show(String service);

    Map<String,?> getMap();

    default Map<String,?> getInternalMap()
    {
        return getMap();
    }

    default boolean validate(Map<String,Object> keyValue,String service)
    {
        return true;
    }

}
