/*
 * Round-trips passwords through PasswordUtils using a seed properties file written into a
 * temporary home. The helper writes the seed and algorithm and reads the seed back. The tests then
 * encrypt and decrypt a value, check the permissions of a seed file created when missing, and move
 * a triple-DES value under the new seed.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stored passwords go through the seed from lib/seed.properties and come back.
 */
class PasswordUtilsTest {
    /**
     * The cipher transformation is written into the seed file and passed again to decryptPassword,
     * so both sides use AES in CBC mode with PKCS#5 padding.
     */
    private static final String AES = "AES/CBC/PKCS5Padding";

    @TempDir
    Path home;

    private String seed() throws Exception {
        Path file = home.resolve("lib").resolve(PasswordUtils.SEEDFILE);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "seed=0A1B2C3D4E5F6789\nalgorithm=" + AES + "\n");
        // Returns the seed as loadSeed parses it, not the written literal, so the tests use
        // exactly what the loader produces.
        return PasswordUtils.loadSeed(file.toString()).getProperty(PasswordUtils.SEED);
    }

    @Test
    void storedPasswordDecryptsWithTheSeed() throws Exception {
        String seed = seed();
        String stored = PasswordUtils.encryptPassword("s3cret-é", seed);
        // The stored form must differ from the plain text. The é checks that a non-ASCII character
        // survives the round trip.
        assertNotEquals("s3cret-é", stored);
        assertEquals("s3cret-é", PasswordUtils.decryptPassword(stored, seed, AES));
    }

    @Test
    void missingSeedFileIsCreatedReadableByItsOwnerOnly() throws Exception {
        String copy = CommandTestSupport.copyHome(home);
        Path file = Path.of(copy, "lib", PasswordUtils.SEEDFILE);
        Files.delete(file);
        PasswordUtils.loadSeedForMigration(file.toString());
        // Needs a POSIX file system; on other file systems getPosixFilePermissions throws
        // UnsupportedOperationException.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    void oldTripleDesPasswordMovesToAesUnderTheNewSeed() throws Exception {
        String newSeed = seed();
        String old = PasswordUtils.encryptWith3DES("s3cret", "oldseed");
        String moved = PasswordUtils.reEncryptWithNewSeed(old, "oldseed", newSeed, null, 9, 0);
        // Decrypted with the two-argument decryptPassword, which names no algorithm.
        assertEquals("s3cret", PasswordUtils.decryptPassword(moved, newSeed));
    }
}
