package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import coldfusion.server.ServiceException;

import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.json.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Test support: a temporary config home and temporary copies of the stand-in instance home, and
 * commands run through picocli as EntryPoint wires them, with their output captured.
 */
public final class CommandTestSupport {
    /**
     * From the built tree only lib/cfusion.jar is used; everything else comes from stubs.
     */
    private static final Path BUILT = Paths.get("target", "home");
    private static Path configHome;

    public static final class Result {
        public final int code;
        public final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }

        @Override
        public String toString() {
            return "exit " + code + ":\n" + out;
        }
    }

    /** The config home (a temporary copy of config/), set as configHome once per run. */
    public static synchronized Path configHome() throws IOException {
        // Runs once per JVM. The system property and the static EntryPoint fields are global, so
        // every later run shares this config home.
        if (configHome == null) {
            configHome = Files.createTempDirectory("cfsetup-config");
            copyTree(Paths.get("config"), configHome);
            System.setProperty("configHome", configHome.toString());
            // EntryPoint reads the user settings from static state, loaded here from the copied
            // config. Non-interactive mode is set because tests supply no input.
            EntryPoint.userSettingMap = (HashMap) JsonUtil.getJsonObjectMapper()
                    .readValue(configHome.resolve("proposedSettings.json").toFile(), Map.class);
            EntryPoint.isNonInteractive = true;
        }
        return configHome;
    }

    /**
     * A fresh copy of the stand-in instance home under dir (from stubs/, as the working copy
     * under target/ may have been changed by a run), with the built lib/cfusion.jar; its path.
     */
    public static String copyHome(Path dir) throws IOException {
        configHome();
        Path home = dir.resolve("cfusion");
        copyTree(Paths.get("stubs", "cfusion"), home);
        // Files.copy does not replace, so this fails if the stubs already hold lib/cfusion.jar.
        Files.copy(BUILT.resolve("cfusion/lib/cfusion.jar"), home.resolve("lib/cfusion.jar"));
        return home.toAbsolutePath().toString();
    }

    /** One command line, run as the shell runs it; its exit code and what it printed. */
    public static Result run(String... args) throws IOException {
        configHome();
        // A CommandLine is built for every run with the same case-insensitive enums and message
        // bundle, and it is published in EntryPoint.cmd.
        CommandLine cmd = new CommandLine(EntryPoint.getCommand());
        EntryPoint.addSubcommands(cmd);
        cmd.setCaseInsensitiveEnumValuesAllowed(true);
        cmd.setResourceBundle(Messages.enBundle);
        EntryPoint.cmd = cmd;
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured by swapping System.out; the finally puts the old stream back even if
        // execute throws.
        System.setOut(new PrintStream(buf, true));
        int code;
        try {
            code = cmd.execute(args);
        } finally {
            System.setOut(old);
        }
        // ANSI color codes, for example ESC[0;32m, are stripped so assertions match plain text.
        // The output is then echoed to the real stdout.
        String out = buf.toString().replaceAll("\u001B\\[[;\\d]*m", "");
        old.print(out);
        return new Result(code, out);
    }

    /** Runs a command that must be refused, and checks that it left the file under home as it was. */
    public static Result refused(String home, String file, String... args) throws IOException {
        // The file must exist before the command runs, because its text is read for the comparison
        // afterwards.
        String before = read(home, file);
        Result r = run(args);
        assertNotEquals(0, r.code, r.toString());
        assertEquals(before, read(home, file));
        return r;
    }

    /** A value stored encrypted with the home's seed (lib/seed.properties), decrypted. */
    public static String decrypt(String home, String stored) throws ServiceException {
        String seed = PasswordUtils.loadSeed(home + File.separator + "lib" + File.separator + PasswordUtils.SEEDFILE)
                .getProperty(PasswordUtils.SEED);
        return PasswordUtils.decryptPassword(stored, seed);
    }

    public static String read(String home, String relative) throws IOException {
        // Read with the platform default charset; refused compares two reads made the same way.
        return new String(Files.readAllBytes(new File(home, relative).toPath()));
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.copy fails on an existing target, so each target directory can be copied
                // into only once.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target);
            }
        }
    }
}
