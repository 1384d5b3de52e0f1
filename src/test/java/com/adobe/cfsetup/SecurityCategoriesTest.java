/*
 * Runs the command-line tool against a new copy of a server home for each test and checks how
 * passwords, users and sandboxes are stored. The admin password is hashed into
 * lib/password.properties and the RDS password is stored encrypted. Users with salted hashes and
 * sandboxes with their permission entries go to lib/neo-security.xml. The hashed helper recomputes
 * the expected stored hash, and value pulls one string out of the XML text with a regex. The seed
 * test changes the seed held by PasswordUtils.getInstance() and sets the old one back in a finally
 * block, so a failing step cannot leave the new seed in place for later tests.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.security.SecurityUtils;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SECURITY, USER and SANDBOX on a copy of the stand-in home: passwords are stored hashed or
 * encrypted as the server reads them, entries reach neo-security.xml, and a refused value leaves
 * the file as it was.
 */
class SecurityCategoriesTest {
    @TempDir
    Path dir;
    String home;

    @BeforeEach
    void copy() throws Exception {
        home = CommandTestSupport.copyHome(dir);
    }

    /**
     * Reads the file again on every call, so each check sees what the last command left.
     */
    private String security() throws Exception {
        return CommandTestSupport.read(home, "lib/neo-security.xml");
    }

    /**
     * SecurityUtils.hash is applied twice: first SHA-1 with empty extra arguments, then SHA-256
     * over that result with the salt passed last. A test passes only when the tool stored the same
     * two-step result.
     */
    private static String hashed(String password, String salt) throws Exception {
        return SecurityUtils.hash(SecurityUtils.hash(password, "SHA-1", "", ""), "SHA-256", "", salt);
    }

    /**
     * Returns the first string value stored under the given name. \w+ matches only letters, digits
     * and underscores, and assertTrue fails the test on a missing entry before group could throw.
     */
    private static String value(String struct, String name) {
        Matcher m = Pattern.compile("<var name='" + name + "'><string>(\\w+)</string>").matcher(struct);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void securityPasswordsStoredHashedAndEncrypted() throws Exception {
        assertEquals(0, CommandTestSupport.run("set", "security", "adminpassword=newAdmin1", home).code);
        assertEquals(0, CommandTestSupport.run("set", "security", "rdspassword=newRds1", home).code);
        Properties stored = new Properties();
        try (Reader r = new FileReader(home + "/lib/password.properties")) {
            stored.load(r);
        }
        // The admin password is checked as a one-way hash under a fixed salt, while the RDS
        // password must decrypt back to its plain value.
        assertEquals(hashed("newAdmin1", "8CB2E324A71795B26CA2D1E89F74D4AE"), stored.getProperty("password"));
        assertEquals("newRds1", CommandTestSupport.decrypt(home, stored.getProperty("rdspassword")));
        // An unknown admin authentication type is refused.
        CommandTestSupport.refused(home, "lib/neo-security.xml", "set", "security", "adminAuthType=FOO", home);
    }

    @Test
    void seedChangeMovesStoredSecretsToTheNewSeed() throws Exception {
        // Four values are stored under the old seed: a datasource password, a chat model API key,
        // and a header of a GraphQL client and of a GraphQL service.
        assertEquals(0, CommandTestSupport.run("add", "datasource", "NAME=pg", "DRIVER=PostgreSQL", "urlmap/host=localhost",
                "urlmap/port=5432", "urlmap/database=d", "username=u", "password=Secret123", home).code);
        assertEquals(0, CommandTestSupport.run("set", "chatmodel", "assistant", "APIKEY=sk-key", home).code);
        assertEquals(0, CommandTestSupport.run("add", "graphqlclientconfig", "client_name=ga",
                "service_url=http://localhost:4000/graphql", "headers={X-Key=val1}", home).code);
        assertEquals(0, CommandTestSupport.run("add", "graphqlserviceconfig", "service_name=gs", "root_package_name=pkg",
                "service_url=http://localhost:4000/graphql", "headers={Y-Key=val2}", home).code);
        // The seed is read before the change, so it can be checked as changed and then put back.
        String oldSeed = PasswordUtils.getInstance(home).getSeedValue();
        String password, apiKey;
        CommandTestSupport.Result client, service;
        // Everything that depends on the new seed is read inside try, before the finally block
        // puts the old seed back.
        try {
            assertEquals(0, CommandTestSupport.run("set", "security", "seed=NewSeed1", home).code);
            assertNotEquals(oldSeed, PasswordUtils.getInstance().getSeedValue());
            password = CommandTestSupport.run("get", "datasource", "pg", "password", home).out.split("\\R")[0];
            apiKey = CommandTestSupport.run("get", "chatmodel", "assistant", "APIKEY", home).out.split("\\R")[0];
            client = CommandTestSupport.run("show", "graphqlclientconfig", "ga", home);
            service = CommandTestSupport.run("show", "graphqlserviceconfig", "gs", home);
        } finally {
            // The other tests' homes keep the stand-in's seed.
            PasswordUtils.getInstance().setSeedValue(oldSeed);
        }
        // The datasource password and API key that get prints after the seed change still decrypt
        // to the values set before it.
        assertEquals("Secret123", CommandTestSupport.decrypt(home, password));
        assertEquals("sk-key", CommandTestSupport.decrypt(home, apiKey));
        assertEquals(0, client.code);
        // show must print each GraphQL header value in clear after the seed change.
        assertTrue(client.out.contains("X-Key: val1"));
        assertEquals(0, service.code);
        assertTrue(service.out.contains("Y-Key: val2"));
    }

    @Test
    void userAddedWithSaltedPassword() throws Exception {
        assertEquals(0, CommandTestSupport.run("add", "user", "username=dummy_user", "description='a new user'", "password=pass", home).code);
        // (?s) lets the pattern cross newlines. The lazy group stops at the first closing tag
        // pair, so only the dummy_user entry is cut out and its own salt and password are read.
        String user = security().replaceAll("(?s).*<var name='dummy_user'>(.*?)</struct></var>.*", "$1");
        // The stored password must equal the two-step hash of pass under the salt stored beside
        // it.
        assertEquals(hashed("pass", value(user, "salt")), value(user, "password"));
        assertTrue(security().contains("<string>a new user</string>"));
        // A user with no password is refused.
        CommandTestSupport.refused(home, "lib/neo-security.xml", "add", "user", "username=nopassword", home);
    }

    @Test
    void sandboxAddedWithAFilePermission() throws Exception {
        Path sandbox = Files.createDirectories(dir.resolve("sbx"));
        String page = sandbox.resolve("a.cfm").toString();
        // Before the colon are the action letters, after it the target path. The assertions below
        // show the entry keyed by the directory with a slash added and rwx spelled out as
        // read,write,execute.
        assertEquals(0, CommandTestSupport.run("add", "sandbox", "directory=" + sandbox, "java.io.FilePermission=rwx:" + page, home).code);
        assertTrue(security().contains("<var name='" + sandbox + "/'>"));
        assertTrue(security().contains("<var name='ACTION'><string>read,write,execute</string></var><var name='CLASS'><string>java.io.FilePermission</string></var><var name='TARGET'><string>" + page + "</string>"));
        // set uses the slash-ended key, and upper-case RW still yields read,write, so the action
        // letters are read regardless of case.
        assertEquals(0, CommandTestSupport.run("set", "sandbox", sandbox + "/", "java.io.FilePermission=RW:" + page, home).code);
        assertTrue(security().contains("<var name='ACTION'><string>read,write</string></var><var name='CLASS'><string>java.io.FilePermission</string></var><var name='TARGET'><string>" + page + "</string>"));
        // zz is not a valid action list, so the set is refused.
        CommandTestSupport.refused(home, "lib/neo-security.xml", "set", "sandbox", sandbox + "/", "java.io.FilePermission=zz:" + page, home);
    }

    @Test
    void sandboxAddKeepsEarlierDatasourceGrantsAndReplacesAPathsFilePermission() throws Exception {
        String sandbox = Files.createDirectories(dir.resolve("sbx")) + "/";
        assertEquals(0, CommandTestSupport.run("add", "sandbox", "directory=" + sandbox, "coldfusion.sql.DataSourcePermission=cfbookclub",
                "java.io.FilePermission=rw:" + sandbox, home).code);
        // A second add on the same key merges in a second datasource grant and gives the same path
        // new file actions.
        assertEquals(0, CommandTestSupport.run("add", "sandbox", sandbox, "coldfusion.sql.DataSourcePermission=cfcodeexplorer",
                "java.io.FilePermission=rwx:" + sandbox, home).code);
        // get takes several permission classes at once and prints file grants as actions:path.
        String out = CommandTestSupport.run("get", "sandbox", sandbox, "coldfusion.sql.DataSourcePermission", "java.io.FilePermission", home).out;
        assertTrue(out.contains("cfbookclub") && out.contains("cfcodeexplorer"), out);
        // A leftover rw grant would print read,write: followed by the path, so its absence shows
        // the file permission was replaced rather than added alongside.
        assertTrue(out.contains("read,write,execute:" + sandbox) && !out.contains("read,write:" + sandbox), out);
    }
}
