/*
 * Declares how a NoSQL service handle is obtained from an object, with an optional connection
 * check, and how a map is verified.
 */
package com.adobe.cfsetup.settings.service.nosql;

import java.util.Map;

public interface NoSQLFactory {

    /**
     * Get Connection to NoSQL
     */
    public NoSQLServiceHandle getServiceHandle(Object obj);

    public NoSQLServiceHandle getServiceHandle(Object obj, boolean verifyConnection);

    public String getName();

    boolean verifyConnection(Map map);
}
