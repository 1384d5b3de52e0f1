/*
 * Exercises the shell's built-in commands through CommandTestSupport.run, and through EntryPoint's
 * picocli wiring where the set of commands itself is checked. Several tests touch shared state:
 * the registered alias file in the config home, the alias held by the RegisterInstanceImpl
 * singleton, the static AbstractCommand.isLambda flag and the configHome system property. Tests
 * that register an alias or change the flag or property undo it in a finally block. One test
 * starts the shell in a separate JVM to check that it exits when its input closes.
 */
package com.adobe.cfsetup.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.cfsetup.CommandTestSupport;
import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The shell's own commands (help, version, which, alias, select, deselect, show alias, show
 * category) and serverless mode, run as the shell wires them against temporary homes.
 */
class ShellCommandsTest {
    @TempDir
    Path tempDir;

    @Test
    void helpPrintsEachCommandsUsageAndACategorysSettings() throws Exception {
        CommandTestSupport.configHome();
        CommandLine cmd = new CommandLine(EntryPoint.getCommand());
        // getCommand builds the root, and addSubcommands registers the subcommands the loop walks.
        // A newly added subcommand is therefore covered without editing this test.
        EntryPoint.addSubcommands(cmd);
        for (String name : cmd.getSubcommands().keySet()) {
            CommandTestSupport.Result r = CommandTestSupport.run("help", name);
            assertEquals(0, r.code, name);
            assertTrue(r.out.contains("Usage"), name + ": " + r.out);
        }
        // help on a category prints that category's settings, not just usage.
        assertTrue(CommandTestSupport.run("help", "runtime").out.contains("componentCacheEnabled"));
        assertNotEquals(0, CommandTestSupport.run("help", "nosuch").code);
    }

    @Test
    void versionWhichAndShowCategory() throws Exception {
        CommandTestSupport.Result r = CommandTestSupport.run("version");
        assertEquals(0, r.code);
        assertTrue(r.out.startsWith("Version: "), r.out);
        // which must print a path containing the JVM's working directory.
        assertTrue(CommandTestSupport.run("which").out.contains(System.getProperty("user.dir")));
        r = CommandTestSupport.run("show", "category");
        assertEquals(0, r.code);
        assertTrue(r.out.contains("RUNTIME") && r.out.contains("SECURITY"), r.out);
    }

    @Test
    void aliasRegistersUpdatesAndDeletes() throws Exception {
        String home = CommandTestSupport.copyHome(tempDir.resolve("a"));
        String other = CommandTestSupport.copyHome(tempDir.resolve("b"));
        // registeredAlias.json in the config home holds the alias-to-path mappings and is read
        // back to confirm each change.
        Path registered = CommandTestSupport.configHome().resolve("registeredAlias.json");
        try {
            assertEquals(0, CommandTestSupport.run("alias", "dev", home).code);
            assertTrue(Files.readString(registered).contains(home));
            // show alias lists each alias and its home separated by a tab.
            assertTrue(CommandTestSupport.run("show", "alias").out.contains("dev\t" + home));
            // -u points the existing alias dev at another home.
            assertEquals(0, CommandTestSupport.run("alias", "dev", other, "-u").code);
            assertTrue(Files.readString(registered).contains(other));

            Files.createDirectories(tempDir.resolve("bad"));
            // An empty folder is not a valid instance home, so the alias is refused with that
            // message.
            CommandTestSupport.Result r = CommandTestSupport.run("alias", "bad", tempDir.resolve("bad").toString());
            assertNotEquals(0, r.code);
            assertTrue(r.out.contains("Not a valid instance home"), r.out);

            // A home without lib/cfusion.jar has no version, and is not stored.
            Files.createDirectories(tempDir.resolve("nojar/bin"));
            Files.createDirectories(tempDir.resolve("nojar/lib"));
            assertNotEquals(0, CommandTestSupport.run("alias", "nojar", tempDir.resolve("nojar").toString()).code);
            // A refused alias leaves no entry in the registered file.
            assertFalse(Files.readString(registered).contains("nojar"));
        } finally {
            // dev is deleted with -d in finally, so a failed assertion leaves no alias behind for
            // other tests that share the config home.
            assertEquals(0, CommandTestSupport.run("alias", "dev", "-d").code);
        }
        assertFalse(Files.readString(registered).contains("dev"));
    }

    @Test
    void interactiveShellEndsAtTheEndOfItsInput() throws Exception {
        // Launches the entry point in a new JVM with this test's classpath and config home, with
        // stdout and stderr merged.
        Process shell = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-DconfigHome=" + CommandTestSupport.configHome(),
                EntryPoint.class.getName()).redirectErrorStream(true).start();
        try {
            // Closing stdin gives the shell end of input at once. It must exit with 0 within 60
            // seconds, otherwise waitFor returns false.
            shell.getOutputStream().close();
            assertTrue(shell.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, shell.exitValue());
        } finally {
            // Kills the process if it is still running after a failed assertion or a timeout.
            shell.destroyForcibly();
        }
    }

    @Test
    void selectUnknownAliasFailsListingTheValidOnes() throws Exception {
        CommandTestSupport.Result r = CommandTestSupport.run("select", "nosuch");
        assertNotEquals(0, r.code);
        // The failure message names the alias and lists the registered ones.
        assertTrue(r.out.contains("nosuch is not registered") && r.out.contains("Registered aliases"), r.out);
    }

    @Test
    void selectAndDeselect() throws Exception {
        String home = CommandTestSupport.copyHome(tempDir);
        CommandTestSupport.run("alias", "dev", home);
        try {
            assertEquals(0, CommandTestSupport.run("select", "dev").code);
            // select stores the alias in the RegisterInstanceImpl singleton, and deselect sets it
            // back to null.
            assertEquals("dev", RegisterInstanceImpl.getInstance().getAlias());
            assertEquals(0, CommandTestSupport.run("deselect").code);
            assertNull(RegisterInstanceImpl.getInstance().getAlias());
        } finally {
            // The cleanup run is not asserted, so it cannot hide the test's own failure.
            CommandTestSupport.run("alias", "dev", "-d");
        }
    }

    @Test
    void serverlessModeOffersNoAliasAndWorksOnTheHomeBesideTheConfigHome() throws Exception {
        String configHome = CommandTestSupport.configHome().toString();
        // In serverless mode proposedSettings.json is read from config/cfsetup under the temp dir,
        // and the home is copied into the temp dir beside config.
        Path layout = tempDir.resolve("config").resolve("cfsetup");
        Files.createDirectories(layout);
        Files.copy(Path.of(configHome, "proposedSettings.json"), layout.resolve("proposedSettings.json"));
        CommandTestSupport.copyHome(tempDir);
        // isLambda is static and configHome is a system property, so both are restored in finally
        // to keep later tests in normal mode.
        AbstractCommand.isLambda = true;
        System.setProperty("configHome", layout.toString());
        try {
            CommandLine cmd = new CommandLine(EntryPoint.getCommand());
            EntryPoint.addSubcommands(cmd);
            // In serverless mode the alias, select and deselect commands are not registered.
            assertFalse(cmd.getSubcommands().containsKey("alias") || cmd.getSubcommands().containsKey("select")
                    || cmd.getSubcommands().containsKey("deselect"));
            assertNotEquals(0, CommandTestSupport.run("select", "dev").code);
            // With no alias and no home argument, get works on the copied home and prints true
            // first.
            CommandTestSupport.Result r = CommandTestSupport.run("get", "runtime", "componentCacheEnabled");
            assertEquals(0, r.code);
            assertTrue(r.out.startsWith("true"), r.out);
        } finally {
            AbstractCommand.isLambda = false;
            System.setProperty("configHome", configHome);
        }
    }
}
