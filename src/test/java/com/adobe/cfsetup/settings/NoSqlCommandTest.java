/*
 * Runs nosql add and set commands against a per-test copy of the instance home and reads
 * lib/neo-nosql-datasource.xml back through NoSQLService, which takes both the file and the home.
 * Refused commands are checked through refused against that same file.
 */
package com.adobe.cfsetup.settings;

import static com.adobe.cfsetup.CommandTestSupport.copyHome;
import static com.adobe.cfsetup.CommandTestSupport.refused;
import static com.adobe.cfsetup.CommandTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.cfsetup.settings.service.NoSQLService;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NoSQL datasources: the help's add example and a set reach lib/neo-nosql-datasource.xml; a port
 * out of range leaves the file alone.
 */
class NoSqlCommandTest {
    @TempDir
    Path dir;

    @Test
    void addThenSet() throws Exception {
        String home = copyHome(dir);
        assertEquals(0, run("add", "nosql", "name=orders", "host=localhost", "type=mongodb", home).code);
        // The set changes only port and readPreference, so host from the add must survive. Port
        // comes back as a Number and is compared through intValue.
        assertEquals(0, run("set", "nosql", "orders", "port=27018", "readPreference=secondary", home).code);

        File file = new File(home, "lib/neo-nosql-datasource.xml");
        Map orders = (Map) new NoSQLService(file, home).getDatasources().get("orders");
        assertEquals("localhost", orders.get("host"));
        assertEquals(27018, ((Number) orders.get("port")).intValue());
        assertEquals("secondary", orders.get("readPreference"));
    }

    @Test
    void setOnADatasourceWhoseStoredDetailsFailValidationIsRefused() throws Exception {
        String home = copyHome(dir);
        // This first set succeeds and stores an authMechanism on cfmongo, an entry of the copied
        // home. After it, even a set of a valid port on that datasource is refused.
        assertEquals(0, run("set", "nosql", "cfmongo", "authMechanism=SCRAM-SHA-256", home).code);
        refused(home, "lib/neo-nosql-datasource.xml", "set", "nosql", "cfmongo", "port=27018", home);
    }

    @Test
    void portOutOfRangeIsRefused() throws Exception {
        String home = copyHome(dir);
        // 99999 is above 65535, the largest TCP port, so the command exits with 1.
        assertEquals(1, refused(home, "lib/neo-nosql-datasource.xml", "set", "nosql", "cfmongo", "port=99999", home).code);
    }
}
