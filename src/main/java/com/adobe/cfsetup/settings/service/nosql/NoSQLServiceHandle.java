/*
 * A closeable handle to a NoSQL service that reports its database type.
 */
package com.adobe.cfsetup.settings.service.nosql;

import java.io.Closeable;

public interface NoSQLServiceHandle extends Closeable {

    public String getDBType();

}
