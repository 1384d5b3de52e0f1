/*
 * Each test copies the home, applies one accepted set and matches the written file against a
 * regex. It then runs a second set that must fail and compares the whole file with what the first
 * set wrote. Two tests instead read a value back through show or get.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Set and a refused value for the single-level categories runtime, caching, mail, logging, debug,
 * chart and dotnet, on a copy of the stand-in instance home.
 */
class SingleLevelCategoriesTest {

    @TempDir
    Path tempDir;

    /** Runs the set, finds expected in file; then the refused set fails and leaves file as it was. */
    private void setThenRefuse(String file, String set, String expected, String... refused) throws Exception {
        String home = CommandTestSupport.copyHome(tempDir);
        // The set string is split once, at its first space, into the category and a single
        // argument. For example, "runtime postSizeLimit=64" becomes runtime and postSizeLimit=64,
        // so the accepted set can carry only one argument.
        String[] category = set.split(" ", 2);
        assertEquals(0, CommandTestSupport.run("set", category[0], category[1], home).code);
        String written = CommandTestSupport.read(home, file);
        // expected is compiled as a regex, not a literal, and the written text is the failure
        // message.
        assertTrue(Pattern.compile(expected, Pattern.DOTALL).matcher(written).find(), written);

        // refused holds the category and its arguments. "set" goes in front and the home at the
        // end, so ("mail", "main", "server=other.example.com") becomes set mail main
        // server=other.example.com followed by the home.
        String[] args = new String[refused.length + 2];
        args[0] = "set";
        System.arraycopy(refused, 0, args, 1, refused.length);
        args[args.length - 1] = home;
        assertNotEquals(0, CommandTestSupport.run(args).code);
        // The refused run must leave the file exactly as the accepted set wrote it.
        assertEquals(written, CommandTestSupport.read(home, file));
    }

    @Test
    void runtime() throws Exception {
        setThenRefuse("lib/neo-runtime.xml", "runtime postSizeLimit=64", "postSizeLimit'><number>64",
                "runtime", "queue_timeout=missing.html");
    }

    @Test
    void caching() throws Exception {
        setThenRefuse("lib/neo-runtime.xml", "caching trustedCache=true", "trustedCache'><boolean value='true'",
                "caching", "templateCacheSize=-1");
    }

    @Test
    void mail() throws Exception {
        setThenRefuse("lib/neo-mail.xml", "mail server=smtp.example.com", "server'><string>smtp.example.com<",
                "mail", "main", "server=other.example.com");
    }

    @Test
    void logging() throws Exception {
        // The size is given in MB and stored in KB.
        setThenRefuse("lib/neo-logging.xml", "logging maxFileSize=10", "maxFileSize'><number>10000",
                "logging", "maxArchives=many");
    }

    @Test
    void debug() throws Exception {
        // Port 70000 is above 65535.
        setThenRefuse("lib/neo-debug.xml", "debug ajax_enabled=true", "ajax_enabled'><boolean value='true'",
                "debug", "line_debugger_port=70000");
    }

    @Test
    void chart() throws Exception {
        // This file uses double-quoted names and may put whitespace or a line break before the
        // value, so the pattern allows \s* there.
        setThenRefuse("lib/neo-graphing.xml", "chart cachetype=disk", "\"CACHETYPE\">\\s*<string>disk<",
                "chart", "cachepath=/tmp/charts");
    }

    @Test
    void renamedRuntimeSettingIsShownUnderItsName() throws Exception {
        String home = CommandTestSupport.copyHome(tempDir);
        // show must find the setting by the name componentCacheEnabled and print it in name: value
        // form.
        CommandTestSupport.Result r = CommandTestSupport.run("show", "runtime", "componentCacheEnabled", home);
        assertEquals(0, r.code, r.toString());
        assertTrue(r.out.contains("componentCacheEnabled: true"), r.out);
    }

    @Test
    void dotnetValueWithAnAmpersandReadsBack() throws Exception {
        String home = CommandTestSupport.copyHome(tempDir);
        // The & must survive the XML write and read back as a single literal character.
        assertEquals(0, CommandTestSupport.run("set", "dotnet", "host=a&b", home).code);
        CommandTestSupport.Result r = CommandTestSupport.run("get", "dotnet", "host", home);
        assertEquals(0, r.code, r.toString());
        assertTrue(r.out.contains("a&b"), r.out);
    }

    @Test
    void dotnet() throws Exception {
        // An unknown key is refused in the same way as a bad value.
        setThenRefuse("lib/neo-dotnet.xml", "dotnet port=6087", "\"port\">\\s*<number>6087<",
                "dotnet", "nosuchsetting=1");
    }
}
