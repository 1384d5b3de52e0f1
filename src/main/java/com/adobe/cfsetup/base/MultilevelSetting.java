/*
 * Settings that also add and delete services; by default the two-argument addService ignores the
 * service name and delegates to addService(Object).
 */
package com.adobe.cfsetup.base;

import java.util.Map;

public interface MultilevelSetting extends GenericSetting,DeleteSupportedSettings
{
    boolean addService(Object paramObject);

    @Override
    Map getMap();

    default boolean addService(Map keyValueMap,String serviceName){
        return addService(keyValueMap);
    }
}
