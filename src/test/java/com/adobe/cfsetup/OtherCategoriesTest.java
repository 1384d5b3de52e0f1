/*
 * Runs the command-line entry through CommandTestSupport.run against a fresh copy of an instance
 * home inside a JUnit temporary directory, then checks the XML files under lib by substring. Each
 * test pairs an accepted change, checked through the set helper, with a refused call that is
 * handed the relative file it must not alter. Some tests first create folders beside the home, so
 * that settings which check a path have something real to point at.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SOLR, REST, WEBSERVICE, PDFSERVICE, EVENTGATEWAYTYPE, EVENTGATEWAYINSTANCE and PROBE on a copy
 * of the stand-in home: a set on the category's entry reaches its file, and a refused value leaves
 * the file as it was.
 */
class OtherCategoriesTest {
    /**
     * JUnit makes a new empty directory for each test. The home is copied into its home subfolder,
     * so sibling folders such as solr, app, a and b can be made beside the home rather than inside
     * it.
     */
    @TempDir
    Path dir;
    /**
     * Path of the copied home. It is set before each test and passed as the last argument to every
     * command.
     */
    String home;

    /**
     * Runs before every test, so each test edits its own untouched copy and no change carries over
     * into another test.
     */
    @BeforeEach
    void copy() throws Exception {
        home = CommandTestSupport.copyHome(dir.resolve("home"));
    }

    /**
     * Reads lib/<name> as text. It is called again after each command so that it sees the latest
     * write.
     */
    private String file(String name) throws Exception {
        return CommandTestSupport.read(home, "lib/" + name);
    }

    /**
     * Asserts exit code 0 first, then rereads the file. The file's content is the failure message,
     * so a missed match shows what was actually written. expected is a plain substring here, not a
     * pattern.
     */
    private void set(String file, String expected, String... args) throws Exception {
        assertEquals(0, CommandTestSupport.run(args).code);
        assertTrue(file(file).contains(expected), file(file));
    }

    @Test
    void solrHomeMustHoldTheTemplateConfiguration() throws Exception {
        // Empty schema.xml and solrconfig.xml files under solr/template/conf are enough for
        // dir/solr to be accepted as the Solr home; their content is never read by the test.
        Path conf = Files.createDirectories(dir.resolve("solr/template/conf"));
        Files.createFile(conf.resolve("schema.xml"));
        Files.createFile(conf.resolve("solrconfig.xml"));
        set("neo-solr.xml", "<var name='solrhome'><string>" + dir.resolve("solr") + "</string>",
                "set", "solr", "solrhome=" + dir.resolve("solr"), home);
        // Pointing one level lower, at solr/template, is refused, because that folder has no
        // template/conf beneath it.
        CommandTestSupport.refused(home, "lib/neo-solr.xml", "set", "solr", "solrhome=" + dir.resolve("solr/template"), home);
    }

    @Test
    void restApplication() throws Exception {
        String app = Files.createDirectories(dir.resolve("app")).toString();
        // The REST application must exist before it can be set. Later calls address it by its
        // rootPath string, app, as the entry key.
        assertEquals(0, CommandTestSupport.run("add", "rest", "rootPath=" + app, "mapping=app", "isDefault=false", home).code);
        set("neo-jaxrs.xml", "<string>app2</string>", "set", "rest", app, "mapping=app2", home);
        // isDefault takes only a boolean, so maybe is refused.
        CommandTestSupport.refused(home, "lib/neo-jaxrs.xml", "set", "rest", app, "isDefault=maybe", home);
    }

    @Test
    void defaultRestApplicationsOnTheDefaultHostAndAnotherHost() throws Exception {
        // Two separate folders give two distinct rootPaths, so each can be a default: one on the
        // default host and one on host=api.example.com. Only the exit codes are checked.
        String a = Files.createDirectories(dir.resolve("a")).toString();
        String b = Files.createDirectories(dir.resolve("b")).toString();
        assertEquals(0, CommandTestSupport.run("add", "rest", "rootPath=" + a, "mapping=appa", "isDefault=true", home).code);
        assertEquals(0, CommandTestSupport.run("add", "rest", "rootPath=" + b, "mapping=appb", "isDefault=true",
                "host=api.example.com", home).code);
    }

    @Test
    void webservice() throws Exception {
        set("neo-xmlrpc.xml", "<var name='weather'><string>basic</string>", "set", "webservice", "weather", "authtype=BASIC", home);
        // The set above writes authtype BASIC in lowercase, as basic. timeout must be numeric, so
        // abc is refused.
        CommandTestSupport.refused(home, "lib/neo-xmlrpc.xml", "set", "webservice", "weather", "timeout=abc", home);
    }

    @Test
    void pdfservice() throws Exception {
        set("neo-document.xml", "<var name='port'><number>8992</number>", "set", "pdfservice", "remotepdf", "port=8992", home);
        // 70000 is above the largest TCP port, 65535, so it is refused, while 8992 above was
        // accepted.
        CommandTestSupport.refused(home, "lib/neo-document.xml", "set", "pdfservice", "remotepdf", "port=70000", home);
        // the help's add example gives no engine
        assertEquals(0, CommandTestSupport.run("add", "pdfservice", "name=pdfsvc", "islocal=false", "hostname=pdfhost", "port=8991",
                "weight=1", "ishttps=false", "isenabled=true", home).code);
        // The added service is stored in neo-document.xml as a var named after its name argument,
        // pdfsvc.
        assertTrue(file("neo-document.xml").contains("<var name='pdfsvc'>"));
    }

    @Test
    void eventGatewayTypeAndInstance() throws Exception {
        set("neo-event.xml", "<var name='STARTTIMEOUT'><number>45", "set", "eventgatewaytype", "SMS", "startTimeout=45", home);
        // A negative start timeout is refused. The accepted 45 above is matched only up to its
        // digits, so any trailing form of the number still passes.
        CommandTestSupport.refused(home, "lib/neo-event.xml", "set", "eventgatewaytype", "SMS", "startTimeout=-1", home);
        set("neo-event.xml", "<var name='MODE'><string>AUTO</string>", "set", "eventgatewayinstance", "sms-menu", "mode=AUTO", home);
        // Setting the mode must keep the instance's CFC path, which is built from the copied
        // home's path plus /gateway/cfc/menu.cfc.
        assertTrue(file("neo-event.xml").contains(home + "/gateway/cfc/menu.cfc"));
        // mode takes a fixed set of values, and SOMETIMES is not among them.
        CommandTestSupport.refused(home, "lib/neo-event.xml", "set", "eventgatewayinstance", "sms-menu", "mode=SOMETIMES", home);
    }

    @Test
    void probe() throws Exception {
        set("neo-probe.xml", "<var name='INTERVAL'><number>600", "set", "probe", "siteProbe", "interval=600", home);
        // Changing a probe also writes a scheduled task to neo-cron.xml, named from the cfprobe___
        // prefix followed by the probe name.
        assertTrue(file("neo-cron.xml").contains("cfprobe___siteProbe"));
        // An interval of 0 is refused.
        CommandTestSupport.refused(home, "lib/neo-probe.xml", "set", "probe", "siteProbe", "interval=0", home);
        // A second change replaces the scheduled task instead of leaving the first one.
        set("neo-cron.xml", "<var name='interval'><string>900<", "set", "probe", "siteProbe", "interval=900", home);
        // A refused end time does not stay behind to fail the file set beside it.
        CommandTestSupport.run("set", "probe", "siteProbe", "end_time=9:00 AM", "file=out.txt", home);
        // file=out.txt must still be stored even though the end_time beside it was refused. The
        // exit code of that mixed run is deliberately not checked.
        assertTrue(CommandTestSupport.run("get", "probe", "siteProbe", "file", home).out.contains("out.txt"));
    }
}
