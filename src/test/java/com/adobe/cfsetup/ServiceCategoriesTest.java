/*
 * Runs set, add and delete commands against a home freshly copied into the JUnit temp directory,
 * then checks the written XML under lib by substring or regex. Where a value must be stored
 * encrypted, the test checks that the plain text is absent from the file and then decrypts it
 * back. It decrypts through WebSocketService or through CommandTestSupport.decrypt with the home's
 * own seed. Every test also includes a refused call that names the file expected to stay
 * unchanged.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.cfsetup.settings.service.WebSocketService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WATCH, WEBSOCKET, DOCUMENT, MONITORING, PROBECONFIG, EVENTGATEWAYSETTING, SAMLCONFIG and
 * LDAPCONFIG on a copy of the stand-in home: the change each exists for reaches its file, and a
 * refused value leaves the file as it was.
 */
class ServiceCategoriesTest {
    @TempDir
    Path dir;
    String home;

    @BeforeEach
    void copy() throws Exception {
        // The home is copied again before each test, so every test starts from the same files.
        home = CommandTestSupport.copyHome(dir);
    }

    private String file(String name) throws Exception {
        return CommandTestSupport.read(home, "lib/" + name);
    }

    @Test
    void watch() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "watch", "interval=60", "enabled=true", home).code);
        // Both settings of one call land as separately typed vars: interval as a number, and
        // enabled as a boolean element under watch.watchEnabled.
        assertTrue(file("neo-watch.xml").contains("<var name='watch.interval'><number>60</number>"));
        assertTrue(file("neo-watch.xml").contains("<var name='watch.watchEnabled'><boolean value='true'/>"));
        // An interval of 0 is refused.
        CommandTestSupport.refused(home, "lib/neo-watch.xml", "set", "watch", "interval=0", home);
    }

    @Test
    void websocketPasswordIsStoredEncryptedAndReadBackOnTheNextStart() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "websocket", "keystorePassword=s3cret", "port=8577", home).code);
        assertTrue(file("neo-websocket.xml").contains("<var name='port'><string>8577</string>"));
        // The plain password must not appear anywhere in the file.
        assertFalse(file("neo-websocket.xml").contains("s3cret"));
        // WebSocketService reads the file as a fresh start would and must return the plain
        // password, so the stored value decrypts with the home's seed.
        assertEquals("s3cret", new WebSocketService(new File(home, "lib/neo-websocket.xml")).getKeyStorePassword());
        // port is written as a string but must still be numeric.
        CommandTestSupport.refused(home, "lib/neo-websocket.xml", "set", "websocket", "port=abc", home);
    }

    @Test
    void documentLocalPathAndDelete() throws Exception {
        // The path set is the parent folder, office, with an empty program/soffice.bin beneath it.
        // The file's presence is all this test provides for the path to be accepted.
        Path office = Files.createDirectories(dir.resolve("office/program"));
        Files.createFile(office.resolve("soffice.bin"));
        String path = office.getParent().toString();
        assertEquals(0, CommandTestSupport.run("set", "document", "local", "path=" + path, home).code);
        assertTrue(file("neo-document.xml").contains("<var name='path'><string>" + path + "</string>"));
        // A folder that does not exist is refused.
        CommandTestSupport.refused(home, "lib/neo-document.xml", "set", "document", "local", "path=" + dir.resolve("nothing"), home);
        assertEquals(0, CommandTestSupport.run("delete", "document", "local", home).code);
        // Deleting local removes the whole path var, not just its value.
        assertFalse(file("neo-document.xml").contains("<var name='path'>"));
    }

    @Test
    void monitoring() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "monitoring", "hostname=mon.example.com", home).code);
        assertTrue(file("neo-monitoring.xml").contains("<string>mon.example.com</string>"));
        // The value is two literal quote characters, passed as they are because no shell sits in
        // between to strip them; it is refused.
        CommandTestSupport.refused(home, "lib/neo-monitoring.xml", "set", "monitoring", "hostname=\"\"", home);
    }

    @Test
    void probeconfig() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "probeconfig", "probeurl=http://127.0.0.1:8500/p.cfm", home).code);
        assertTrue(file("neo-probe.xml").contains("<var name='probeURL'><string>http://127.0.0.1:8500/p.cfm</string>"));
        // A value without a URL scheme is refused.
        CommandTestSupport.refused(home, "lib/neo-probe.xml", "set", "probeconfig", "probeurl=notaurl", home);
    }

    @Test
    void eventgatewaysetting() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "eventgatewaysetting", "maxQueueSize=5000", "enableEventGatewayService=true", home).code);
        // The integer 5000 is written as 5000.0, so the match includes the decimal part. The keys
        // appear in uppercase in the file.
        assertTrue(file("neo-event.xml").contains("<var name='MAXQUEUESIZE'><number>5000.0</number>"));
        assertTrue(file("neo-event.xml").contains("<var name='ENABLEEVENTGATEWAYSERVICE'><boolean value='true'/>"));
        // A thread pool size of 0 is refused.
        CommandTestSupport.refused(home, "lib/neo-event.xml", "set", "eventgatewaysetting", "threadPoolSize=0", home);
    }

    @Test
    void samlconfigDeleteAndAdd() throws Exception {
        assertEquals(0, CommandTestSupport.run("delete", "samlconfig", "default", home).code);
        assertFalse(file("neo-security.xml").contains("'SamlConfig'"));
        // After the delete, an add carrying only groupName is refused. The add below, which also
        // gives idpName and spName, succeeds.
        CommandTestSupport.refused(home, "lib/neo-security.xml", "add", "samlconfig", "groupName=g", home);
        assertEquals(0, CommandTestSupport.run("add", "samlconfig", "idpName=idp2", "spName=sp2", "groupName=groupName", home).code);
        assertTrue(file("neo-security.xml").contains("<var name='idpName'><string>idp2</string>"));
    }

    @Test
    void ldapconfigDeleteAndAddWithCredentials() throws Exception {
        assertEquals(0, CommandTestSupport.run("delete", "ldapconfig", "default", home).code);
        assertFalse(file("neo-security.xml").contains("'ldapConfiguration'"));
        assertEquals(0, CommandTestSupport.run("add", "ldapconfig", "host=ldap.example.com", "port=10389",
                "userBaseContext=ou=users,dc=example,dc=com", "groupBaseContext=ou=groups,dc=example,dc=com",
                "usernameAttr=uid", "groupnameAttr=cn", "timeout=1000", "credentials=userbindDN;password", home).code);
        // credentials=userbindDN;password splits at the semicolon into the bind DN, stored in
        // plain, and the password, stored encrypted.
        String security = file("neo-security.xml");
        assertTrue(security.contains("<var name='host'><string>ldap.example.com</string>"));
        assertTrue(security.contains("<var name='userbindDN'><string>userbindDN</string>"));
        // The search starts at the ldapConfiguration entry, so a password var earlier in
        // neo-security.xml is not matched instead.
        Matcher stored = Pattern.compile("<var name='password'><string>([^<]*)</string>").matcher(
                security.substring(security.indexOf("'ldapConfiguration'")));
        assertTrue(stored.find());
        // The stored value decrypts with the home's seed back to the plain password.
        assertEquals("password", CommandTestSupport.decrypt(home, stored.group(1)));
        // Port 70000 is above 65535 and is refused.
        CommandTestSupport.refused(home, "lib/neo-security.xml", "set", "ldapconfig", "port=70000", home);
    }
}
