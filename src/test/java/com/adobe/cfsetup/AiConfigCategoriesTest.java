/*
 * Drives the add, set and get commands for three categories that share lib/neo-ai.xml, with each
 * test on its own copy of an instance home. Commands that succeed must exit 0 and leave their
 * values in the file, with secrets only in encrypted form. Refused commands must print the
 * validator's message and leave the file exactly as it was.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EMBEDDINGMODEL, CHATMODEL and MCPSERVER, which share lib/neo-ai.xml, through the commands on a
 * copy of the stand-in home: the help's examples and a set land in the file (api keys encrypted);
 * a value the validators refuse leaves the file as it was.
 */
class AiConfigCategoriesTest {
    private static final String FILE = "lib/neo-ai.xml";

    @TempDir
    Path dir;

    /**
     * Appends home as the last argument, so callers give only the command words;
     * CommandTestSupport.refused already checks for a nonzero exit and an unchanged file, and this
     * helper adds the message check.
     */
    private static void refused(String home, String message, String... command) throws Exception {
        String[] args = java.util.Arrays.copyOf(command, command.length + 1);
        args[command.length] = home;
        CommandTestSupport.Result r = CommandTestSupport.refused(home, FILE, args);
        assertTrue(r.out.contains(message), r.out);
    }

    @Test
    void embeddingModelApiKeyIsSetEncryptedAndABadBooleanIsRefused() throws Exception {
        String home = CommandTestSupport.copyHome(dir);
        CommandTestSupport.Result r = CommandTestSupport.run("set", "embeddingmodel", "openai_small", "apiKey=sk-changed", home);
        assertEquals(0, r.code, r.toString());
        // The file must not hold the key in plain text, and decrypting what get prints with the
        // home's seed must give the key back, which shows it was encrypted rather than dropped.
        assertFalse(CommandTestSupport.read(home, FILE).contains("sk-changed"));
        String stored = CommandTestSupport.run("get", "embeddingmodel", "openai_small", "apiKey", home).out.split("\\R")[0];
        assertEquals("sk-changed", CommandTestSupport.decrypt(home, stored));

        // maybe is not a boolean, so the set is refused.
        refused(home, "Validation failed for key logRequests", "set", "embeddingmodel", "local_ollama", "logRequests=maybe");
    }

    @Test
    void chatModelFromTheHelpIsAddedWithAWholeNumberAndOutOfRangeValuesAreRefused() throws Exception {
        String home = CommandTestSupport.copyHome(dir);
        // Category and key names in upper case are accepted as the help writes them.
        CommandTestSupport.Result r = CommandTestSupport.run("add", "CHATMODEL", "alias=mygpt", "PROVIDER=openai", "MODELNAME=gpt-4",
                "APIKEY=your-api-key-here", home);
        assertEquals(0, r.code, r.toString());
        String file = CommandTestSupport.read(home, FILE);
        assertTrue(file.contains("<var name='mygpt'>"), file);
        assertFalse(file.contains("your-api-key-here"), file);

        // TOPP must lie between 0 and 1, so 5 is refused even on the entry just added.
        refused(home, "5 is not a valid value for TOPP: it must be between 0 and 1.", "set", "chatmodel", "mygpt", "TOPP=5");

        assertEquals(0, CommandTestSupport.run("add", "chatmodel", "alias=think", "PROVIDER=anthropic", "MODELNAME=claude-3-sonnet",
                "APIKEY=k1", "THINKINGBUDGETTOKENS=2048", home).code);
        assertEquals("2048", CommandTestSupport.run("get", "chatmodel", "think", "THINKINGBUDGETTOKENS", home).out.split("\\R")[0]);
        refused(home, "value 100 out of range", "set", "chatmodel", "think", "THINKINGBUDGETTOKENS=100");
    }

    @Test
    void mcpServersFromTheHelpAreAddedAndSetAndBothTransportsAreRefused() throws Exception {
        String home = CommandTestSupport.copyHome(dir);
        assertEquals(0, CommandTestSupport.run("add", "MCPSERVER", "name=travel-mcp-1.0", "url=http://localhost:8080", home).code);
        assertEquals(0, CommandTestSupport.run("add", "MCPSERVER", "name=my-mcp", "command=npx", "args=-y,mcp-server", home).code);
        assertEquals(0, CommandTestSupport.run("set", "mcpserver", "travel-mcp-1.0", "url=http://localhost:8081", home).code);
        String file = CommandTestSupport.read(home, FILE);
        // The servers are stored as JSON text inside the file; the set replaced the url, so 8080
        // became 8081.
        assertTrue(file.contains("\"travel-mcp-1.0\":{\"url\":\"http://localhost:8081\"}"), file);
        // The comma-separated args value becomes a JSON array.
        assertTrue(file.contains("\"my-mcp\":{\"args\":[\"-y\",\"mcp-server\"],\"command\":\"npx\"}"), file);

        // A server given both a url and a command is refused.
        refused(home, "not both", "add", "MCPSERVER", "name=both", "url=http://localhost:8090", "command=npx");
    }
}
