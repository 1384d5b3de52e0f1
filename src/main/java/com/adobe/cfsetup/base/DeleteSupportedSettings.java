/*
 * Settings that can delete a named service; the overload with a parameter map ignores the map by
 * default.
 */
package com.adobe.cfsetup.base;

import java.util.List;
import java.util.Map;

public interface DeleteSupportedSettings
{

    boolean deleteService(String serviceName);

    default boolean deleteService(Map<String,List> parameterDetails, String serviceName){
        return deleteService(serviceName);
    }
}
