/*
 * Runs the command-line tool against a new copy of a server home for each test and checks the
 * exact text it writes. Mappings and custom tag paths go to lib/neo-runtime.xml, heap sizes and
 * JVM arguments to bin/jvm.config, and SSL and connector settings to runtime/conf/server.xml. Each
 * command goes through CommandTestSupport.run, and a code of zero means success. The tests read
 * file contents back with CommandTestSupport.read, given paths relative to the home.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MAPPING, CUSTOMTAG, JVM and SERVER on a copy of the stand-in home: the add or set each exists
 * for reaches its file, and a refused value leaves the file as it was.
 */
class InstanceCategoriesTest {
    /**
     * JUnit makes a new directory for each test method and deletes it afterwards; it holds the
     * copied home and any folders the commands are pointed at.
     */
    @TempDir
    Path dir;
    /**
     * Absolute path of the copied home, passed as the last argument of every command in this
     * class.
     */
    String home;

    @BeforeEach
    void copy() throws Exception {
        home = CommandTestSupport.copyHome(dir);
    }

    @Test
    void mappingAddAndDelete() throws Exception {
        // The physical folder is created for real, so the add has an existing target.
        String physical = Files.createDirectories(dir.resolve("reports")).toString();
        assertEquals(0, CommandTestSupport.run("add", "mapping", "virtual=/h5map", "physical=" + physical, home).code);
        // The mapping is stored as an entry keyed by the virtual path, with the physical path as
        // its string value.
        assertTrue(CommandTestSupport.read(home, "lib/neo-runtime.xml").contains("<var name='/h5map'><string>" + physical + "</string>"));
        assertEquals(0, CommandTestSupport.run("delete", "mapping", "/h5map", home).code);
        // The check is on the virtual name, not only the value, so it shows the whole entry was
        // removed.
        assertFalse(CommandTestSupport.read(home, "lib/neo-runtime.xml").contains("/h5map"));
        // Without physical= the add must fail.
        CommandTestSupport.refused(home, "lib/neo-runtime.xml", "add", "mapping", "virtual=/nophysical", home);
    }

    @Test
    void customtagAdd() throws Exception {
        String path = Files.createDirectories(dir.resolve("tags")).toString();
        assertEquals(0, CommandTestSupport.run("add", "customtag", "customTagPath=" + path, home).code);
        assertTrue(CommandTestSupport.read(home, "lib/neo-runtime.xml").contains("<string>" + path + "</string>"));
        // This path under the temp dir is never created, so the add of a missing folder must be
        // refused.
        CommandTestSupport.refused(home, "lib/neo-runtime.xml", "add", "customtag", "customTagPath=" + dir.resolve("missing"), home);
    }

    @Test
    void jvmHeapAndAnArgumentAddedThenDeleted() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "jvm", "Xmx=2048m", home).code);
        // The trailing space shows the -Xmx token is followed by another argument rather than
        // ending the line.
        assertTrue(CommandTestSupport.read(home, "bin/jvm.config").contains("-Xmx2048m "));
        assertEquals(0, CommandTestSupport.run("add", "jvm", "jvmArgs=-Dh5.flag=true", home).code);
        // Spaces on both sides prove the argument became a token of its own, not glued to a
        // neighbour.
        assertTrue(CommandTestSupport.read(home, "bin/jvm.config").contains(" -Dh5.flag=true "));
        assertEquals(0, CommandTestSupport.run("delete", "jvm", "-Dh5.flag=true", home).code);
        assertFalse(CommandTestSupport.read(home, "bin/jvm.config").contains("h5.flag"));
        // A heap size with no number and unit is refused.
        CommandTestSupport.refused(home, "bin/jvm.config", "set", "jvm", "Xmx=lots", home);
    }

    @Test
    void jvmConfigWithoutJavaHomeOrServerFlagIsWrittenWholeAndARejectedJdkIsNotSaved() throws Exception {
        // The config is replaced by a single java.args line with no java.home and no -server flag,
        // so a set must keep the other arguments and must not write a literal null for the missing
        // parts.
        Files.writeString(Path.of(home, "bin/jvm.config"), "java.args=-Xms256m -Dfile.encoding=UTF8\n");
        assertEquals(0, CommandTestSupport.run("set", "jvm", "Xms=512m", home).code);
        String config = CommandTestSupport.read(home, "bin/jvm.config");
        assertTrue(config.contains("-Xms512m -Dfile.encoding=UTF8"), config);
        assertFalse(config.contains("null"), config);

        // Second case: the set also passes the temp dir as jdkPath, and its exit code is ignored.
        // The check is only that java.home keeps its old value while Xms300m from the same command
        // is still written.
        Files.writeString(Path.of(home, "bin/jvm.config"), "java.home=/opt/cfusion/jre\njava.args=-server -Xms256m\n");
        CommandTestSupport.run("set", "jvm", "jdkPath=" + dir, "Xms=300m", home);
        config = CommandTestSupport.read(home, "bin/jvm.config");
        assertTrue(config.contains("java.home=/opt/cfusion/jre") && config.contains("-Xms300m"), config);
    }

    @Test
    void serverSslAndConnectorPort() throws Exception {
        assertEquals(0, CommandTestSupport.run("add", "server", "ssl", "distinguishedName=CN=localhost", "certificateName=k1.jks",
                "certificateKeystorePassword=changeit1", home).code);
        // The keystore is expected under runtime/conf of the home, named by certificateName.
        String keystore = Path.of(home, "runtime", "conf", "k1.jks").toString();
        assertTrue(CommandTestSupport.read(home, "runtime/conf/server.xml").contains("<Certificate certificateKeystoreFile=\"" + keystore + "\""));
        // get prints the value on its first line, so the output is split on any line break and
        // only the first piece is compared.
        assertEquals(keystore, CommandTestSupport.run("get", "server", "ssl", "certificateKeystoreFile", home).out.split("\\R")[0]);
        assertEquals(0, CommandTestSupport.run("set", "server", "http", "port=8600", home).code);
        assertTrue(CommandTestSupport.read(home, "runtime/conf/server.xml").contains("<Connector port=\"8600\" protocol=\"HTTP/1.1\""));
        // 99999 is above 65535, the largest TCP port, so the set is refused.
        CommandTestSupport.refused(home, "runtime/conf/server.xml", "set", "server", "http", "port=99999", home);
        assertEquals(0, CommandTestSupport.run("set", "server", "ssl", "httpsEnabled=false", home).code);
        assertEquals("false", CommandTestSupport.run("get", "server", "ssl", "httpsEnabled", home).out.split("\\R")[0]);
        // Splitting gives two pieces only when the attribute name occurs exactly once, so turning
        // HTTPS off neither drops nor duplicates the stored password.
        assertEquals(2, CommandTestSupport.read(home, "runtime/conf/server.xml").split("certificateKeystorePassword").length);
    }

    @Test
    void serverSslOffAndOnAgainKeepsTheCertificateAndLeavesAPlainNioHttpConnectorAlone() throws Exception {
        Path xml = Path.of(home, "runtime/conf/server.xml");
        String http = "<Connector protocol=\"org.apache.coyote.http11.Http11NioProtocol\" port=\"8500\" redirectPort=\"8445\"/>";
        // The port-8500 connector is rewritten to name the NIO protocol class instead of HTTP/1.1.
        // If the replaced text were absent from the file, nothing would change and this case would
        // go untested.
        Files.writeString(xml, Files.readString(xml).replace("<Connector protocol=\"HTTP/1.1\" port=\"8500\" redirectPort=\"8445\"/>", http));
        assertEquals(0, CommandTestSupport.run("add", "server", "ssl", "distinguishedName=CN=localhost", "certificateName=k2.jks",
                "certificateKeystorePassword=changeit2", home).code);
        assertEquals(0, CommandTestSupport.run("set", "server", "ssl", "httpsEnabled=false", home).code);
        // After HTTPS is turned off, the rewritten connector must still stand intact on its own
        // indented line.
        assertTrue(Files.readString(xml).contains("\n        " + http + "\n"), Files.readString(xml));
        // Turning HTTPS back on must restore the Certificate element with the keystore path and
        // password given at add time.
        assertEquals(0, CommandTestSupport.run("set", "server", "ssl", "httpsEnabled=true", home).code);
        assertTrue(Files.readString(xml).contains("<Certificate certificateKeystoreFile=\"" + Path.of(home, "runtime", "conf", "k2.jks")
                + "\" certificateKeystorePassword=\"changeit2\""), Files.readString(xml));
    }
}
