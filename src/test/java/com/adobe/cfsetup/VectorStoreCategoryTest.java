package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * VECTORSTORE through the add and set commands on a copy of the stand-in home: the store lands in
 * lib/neo-vectorstore.xml with its password encrypted; a metric type the provider does not know is
 * refused and leaves the file as it was.
 */
class VectorStoreCategoryTest {
    private static final String FILE = "lib/neo-vectorstore.xml";

    @TempDir
    Path dir;

    @Test
    void storeIsAddedWithItsPasswordEncryptedAndAnUnknownMetricIsRefused() throws Exception {
        String home = CommandTestSupport.copyHome(dir);
        // The category is matched regardless of case: VECTORSTORE here, vectorstore below.
        CommandTestSupport.Result r = CommandTestSupport.run("add", "VECTORSTORE", "alias=products", "provider=QDRANT",
                "url=http://localhost:6334", "collectionName=products", "dimension=384", "metricType=COSINE", home);
        assertEquals(0, r.code, r.toString());
        // docs_milvus is a store already in the copied home.
        r = CommandTestSupport.run("set", "vectorstore", "docs_milvus", "password=changedPassword", home);
        assertEquals(0, r.code, r.toString());
        String file = CommandTestSupport.read(home, FILE);
        assertTrue(file.contains("<var name='products'>"), file);
        // The changed password must not appear in plain text.
        assertFalse(file.contains("changedPassword"), file);
        // get returns the stored, encrypted password on its first line, and that line is decrypted
        // for this home.
        String stored = CommandTestSupport.run("get", "vectorstore", "docs_milvus", "password", home).out.split("\\R")[0];
        assertEquals("changedPassword", CommandTestSupport.decrypt(home, stored));

        r = CommandTestSupport.run("set", "vectorstore", "products", "metricType=HAMMING", home);
        assertNotEquals(0, r.code);
        // The error names both the field and the refused value.
        assertTrue(r.out.contains("Invalid value for field metricType HAMMING"), r.out);
        // file was read after both accepted changes, so any write by the refused set shows up as a
        // difference.
        assertEquals(file, CommandTestSupport.read(home, FILE));
    }
}
