/*
 * Copies the home into two named folders, source and target. It exports one or more categories
 * from source to a JSON file in the temp directory and imports that file into target. Secret
 * values are exported under a passphrase given with -p, and the test checks that the JSON holds
 * neither the plain secret nor the target's seed. An import with the wrong passphrase, broken JSON
 * or one bad value exits 1 and leaves the target file unchanged.
 */
package com.adobe.cfsetup.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.cfsetup.CommandTestSupport;
import com.adobe.cfsetup.PasswordUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of settings from one copy of the stand-in instance home and import into another.
 */
class ExportImportCommandTest {

    @TempDir
    Path tempDir;

    private String home(String name) throws Exception {
        // Each name gets its own folder, so two homes can coexist in one test.
        return CommandTestSupport.copyHome(Files.createDirectories(tempDir.resolve(name)));
    }

    @Test
    void categoryGoesFromOneHomeToAnother() throws Exception {
        String source = home("source"), target = home("target");
        String json = tempDir.resolve("runtime.json").toString();
        assertEquals(0, CommandTestSupport.run("set", "runtime", "postSizeLimit=55", source).code);
        // Export writes the category to the given JSON path, and the import reads that same path
        // into target.
        assertEquals(0, CommandTestSupport.run("export", "runtime", json, source).code);
        assertEquals(0, CommandTestSupport.run("import", "runtime", json, target).code);
        assertTrue(CommandTestSupport.read(target, "lib/neo-runtime.xml").contains("postSizeLimit'><number>55"));
    }

    @Test
    void passwordTravelsUnderThePassphraseOnly() throws Exception {
        String source = home("source"), target = home("target");
        String json = tempDir.resolve("mail.json").toString();
        assertEquals(0, CommandTestSupport.run("set", "mail", "password=s3cretPw", source).code);
        assertEquals(0, CommandTestSupport.run("export", "-p", "right phrase", "mail", json, source).code);
        // The target's seed is loaded both to decrypt the imported password later and to check
        // that it is absent from the export.
        Properties seed = PasswordUtils.loadSeed(target + "/lib/seed.properties");
        String exported = Files.readString(Path.of(json));
        assertFalse(exported.contains("s3cretPw") || exported.contains(seed.getProperty("seed")), exported);

        String before = CommandTestSupport.read(target, "lib/neo-mail.xml");
        CommandTestSupport.Result wrong = CommandTestSupport.run("import", "-p", "wrong phrase", "mail", json, target);
        // A wrong passphrase fails the import with code 1 and a message, and neo-mail.xml is left
        // as it was.
        assertEquals(1, wrong.code);
        assertTrue(wrong.out.contains("Could not decrypt the values with the given passphrase."), wrong.out);
        assertEquals(before, CommandTestSupport.read(target, "lib/neo-mail.xml"));

        assertEquals(0, CommandTestSupport.run("import", "-p", "right phrase", "mail", json, target).code);
        // The imported password is stored encrypted under the target's seed and algorithm, which
        // is why it decrypts with them below.
        Matcher stored = Pattern.compile("password'><string>([^<]+)<").matcher(CommandTestSupport.read(target, "lib/neo-mail.xml"));
        assertTrue(stored.find());
        assertEquals("s3cretPw", PasswordUtils.decryptPassword(stored.group(1), seed.getProperty("seed"), seed.getProperty("algorithm")));
    }

    @Test
    void chatModelTravelsUnderItsNameWithItsKeyEncryptedOnce() throws Exception {
        String source = home("source"), target = home("target");
        String json = tempDir.resolve("chat.json").toString();
        assertEquals(0, CommandTestSupport.run("set", "chatmodel", "assistant", "APIKEY=sk-moved-key", source).code);
        assertEquals(0, CommandTestSupport.run("export", "-p", "right phrase", "chatmodel", json, source).code);
        // The key does not appear in plain in the JSON.
        assertFalse(Files.readString(Path.of(json)).contains("sk-moved-key"));
        assertEquals(0, CommandTestSupport.run("import", "-p", "right phrase", "chatmodel", json, target).code);
        // get prints the stored value on its first line. A single decryption with the target's
        // seed must give the plain key, which would not hold if the key had been encrypted twice.
        String stored = CommandTestSupport.run("get", "chatmodel", "assistant", "APIKEY", target).out.split("\\R")[0];
        assertEquals("sk-moved-key", CommandTestSupport.decrypt(target, stored));
    }

    @Test
    void graphQLHeadersAndDocumentEntriesComeOverAsTheyWere() throws Exception {
        String source = home("source"), target = home("target");
        String json = tempDir.resolve("gql.json").toString();
        // Two categories in one comma-separated argument go into a single file.
        assertEquals(0, CommandTestSupport.run("export", "graphqlclientconfig,document", json, source).code);
        CommandTestSupport.Result imported = CommandTestSupport.run("import", "graphqlclientconfig,document", json, target);
        assertEquals(0, imported.code);
        // The output must not contain the rejected-key message, so no header or document entry was
        // turned away as an unknown key.
        assertFalse(imported.out.contains("Invalid setting key"), imported.out);
        String shown = CommandTestSupport.run("show", "graphqlclientconfig", "cfgqlauth", source).out;
        assertTrue(shown.contains("X-Team: cf"), shown);
        // Source and target must show the same output for cfgqlauth, headers included.
        assertEquals(shown, CommandTestSupport.run("show", "graphqlclientconfig", "cfgqlauth", target).out);
    }

    @Test
    void refusedFileLeavesTargetUnchanged() throws Exception {
        String target = home("target");
        // The JSON is cut off before its closing braces.
        Path json = Files.writeString(tempDir.resolve("broken.json"), "{\"RUNTIME\": {\"postSizeLimit\": 55");
        String before = CommandTestSupport.read(target, "lib/neo-runtime.xml");
        CommandTestSupport.Result r = CommandTestSupport.run("import", "runtime", json.toString(), target);
        assertEquals(1, r.code);
        assertTrue(r.out.contains("The file does not hold valid JSON."), r.out);
        assertEquals(before, CommandTestSupport.read(target, "lib/neo-runtime.xml"));

        // One bad entry fails its category even when a later entry imports.
        json = Files.writeString(tempDir.resolve("document.json"), "{\"DOCUMENT\": {\"remote\": {\"port\": \"abc\", \"hostname\": \"docs.example.org\"}}}");
        before = CommandTestSupport.read(target, "lib/neo-document.xml");
        // port abc is invalid. The valid hostname after it does not import on its own, because the
        // whole category fails and the file stays as before.
        assertEquals(1, CommandTestSupport.run("import", "document", json.toString(), target).code);
        assertEquals(before, CommandTestSupport.read(target, "lib/neo-document.xml"));
    }
}
