/*
 * Adds and sets datasources through run, then loads lib/neo-datasource.xml with DatasourceService
 * and reads values from its raw map. The stored password is decrypted with the home's seed. A
 * second test checks that a non-numeric timeout is refused with exit code 1.
 */
package com.adobe.cfsetup.settings;

import static com.adobe.cfsetup.CommandTestSupport.copyHome;
import static com.adobe.cfsetup.CommandTestSupport.decrypt;
import static com.adobe.cfsetup.CommandTestSupport.refused;
import static com.adobe.cfsetup.CommandTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.cfsetup.settings.service.DatasourceService;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Datasources: the help's add and set examples reach lib/neo-datasource.xml, a password is stored
 * encrypted with the home's seed, and a value of the wrong type leaves the file alone.
 */
class DatasourceCommandTest {
    @TempDir
    Path dir;

    @Test
    void addAndSetAsTheHelpShows() throws Exception {
        String home = copyHome(dir);
        // Slash-separated keys such as urlmap/database address fields nested in the urlmap
        // sub-map.
        assertEquals(0, run("add", "datasource", "NAME=cfartgallery", "DRIVER=APACHE DERBY EMBEDDED",
                "urlmap/database=" + home + "/db/cfartgallery", "urlmap/isnewdb=false", home).code);
        assertEquals(0, run("set", "datasource", "cfartgallery", "urlmap/port=3161", "timeout=10", home).code);
        assertEquals(0, run("set", "datasource", "cfbookclub", "password=s3cret", home).code);

        // The map keeps the stored types: port comes back as the string 3161, while timeout comes
        // back as the Double 10.0.
        Map ds = new DatasourceService(new File(home, "lib/neo-datasource.xml")).getMap();
        Map gallery = (Map) ds.get("cfartgallery");
        assertEquals("3161", ((Map) gallery.get("urlmap")).get("port"));
        assertEquals(10.0, gallery.get("timeout"));
        // The JDBC URL is built from urlmap: the database path, create taken from isnewdb (false
        // here) and MaxPooledStatements=300.0.
        assertEquals("jdbc:derby:" + home + "/db/cfartgallery;create=false;MaxPooledStatements=300.0", gallery.get("url"));
        assertEquals("s3cret", decrypt(home, (String) ((Map) ds.get("cfbookclub")).get("password")));

        assertEquals(0, run("add", "datasource", "NAME=fresh", "DRIVER=APACHE DERBY EMBEDDED",
                "urlmap/database=" + home + "/db/fresh", "urlmap/isnewdb=true", home).code);
        Map fresh = (Map) new DatasourceService(new File(home, "lib/neo-datasource.xml")).getMap().get("fresh");
        // With isnewdb=true the URL carries create=true.
        assertEquals("jdbc:derby:" + home + "/db/fresh;create=true;MaxPooledStatements=300.0", fresh.get("url"));
    }

    @Test
    void wrongTypeIsRefused() throws Exception {
        String home = copyHome(dir);
        // refused returns the run's result, and its exit code must be 1.
        assertEquals(1, refused(home, "lib/neo-datasource.xml", "set", "datasource", "cfbookclub", "timeout=abc", home).code);
    }
}
