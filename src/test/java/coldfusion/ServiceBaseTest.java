/*
 * Round-trips settings maps through ServiceBase's serialize and deserialize in a temporary
 * directory. One test writes a mixed map and reads back equal values of the same map classes. The
 * other reads a truncated file and expects the data of its .bak sibling, with the backup gone and
 * its text now in the main file.
 */
package coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings files of an instance written and read back through ServiceBase.
 */
class ServiceBaseTest {
    /**
     * An empty anonymous subclass gives the tests ServiceBase's file handling with no service of
     * its own.
     */
    private final ServiceBase service = new ServiceBase() {
    };

    @TempDir
    Path dir;

    /**
     * Built anew on each call, so the read-back map is compared with a separate equal map, not
     * with the object that was written.
     */
    private ConfigMap settings() {
        Struct nested = new Struct();
        // Markup characters, both quote kinds, CR LF and non-ASCII text check that string escaping
        // survives the round trip.
        nested.put("host", "a<b & 'c'\r\n\u00e9\u20ac");
        nested.put("port", 8500);
        // Larger than the int maximum, so the value must come back as a long and not be narrowed.
        nested.put("big", 3000000000L);
        nested.put("ratio", 0.25);
        Array list = new Array();
        list.add("x");
        list.add(Boolean.FALSE);
        list.add(new Date(1700000000000L));
        ConfigMap map = new ConfigMap();
        map.put("nested", nested);
        map.put("list", list);
        map.put("enabled", Boolean.TRUE);
        map.put("empty", "");
        return map;
    }

    @Test
    void settingsComeBackEqualAndOfTheSameMapType() {
        File file = dir.resolve("neo-runtime.xml").toFile();
        service.serialize(settings(), file);

        Map back = (Map) service.deserialize(file);
        assertSame(ConfigMap.class, back.getClass());
        assertSame(Struct.class, back.get("nested").getClass());
        assertSame(Array.class, back.get("list").getClass());
        assertEquals(settings(), back);
    }

    @Test
    void brokenSettingsFileIsRestoredFromItsBackup() throws Exception {
        File file = dir.resolve("neo-mail.xml").toFile();
        File backup = dir.resolve("neo-mail.bak").toFile();
        Files.writeString(backup.toPath(), "<?xml version='1.0'?>\n<!-- by hand -->\n<wddxPacket version='1.0'>\n"
                + "  <header/>\n  <data>\n    <struct type='coldfusion.server.ConfigMap'>\n"
                + "      <var name='server'> <string>smtp<char code='09'/>1</string> </var>\n"
                + "      <var name='tls'><boolean value='true'/></var>\n    </struct>\n  </data>\n</wddxPacket>\n");
        // The main file stops inside an open struct, so it cannot be parsed and the backup must be
        // used.
        Files.writeString(file.toPath(), "<wddxPacket version='1.0'><header/><data><struct>");

        Map back = (Map) service.deserialize(file);
        assertEquals(Map.of("server", "smtp\t1", "tls", true), new HashMap(back));
        assertFalse(backup.exists());
        assertTrue(Files.readString(file.toPath()).contains("by hand"));
    }
}
