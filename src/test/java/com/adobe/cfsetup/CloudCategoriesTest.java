/*
 * Adds and sets entries of the cloud credential and cloud configuration categories, with each test
 * on a fresh copy of an instance home. Accepted commands must exit 0 and write their entries, with
 * secrets encrypted. Each refused command must exit nonzero and leave its file exactly as the
 * accepted commands left it.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CLOUDCREDENTIAL and CLOUDCONFIGURATION through the add and set commands on a copy of the
 * stand-in home: entries land in their files, values the cloud validators refuse leave them as
 * they were.
 */
class CloudCategoriesTest {
    private static final String CREDENTIALS = "lib/neo-cloudcredential.xml";
    private static final String CONFIG = "lib/neo-cloud-config.xml";

    @TempDir
    Path dir;

    @Test
    void credentialIsAddedWithItsSecretEncryptedAndABadProjectIdIsRefused() throws Exception {
        String home = CommandTestSupport.copyHome(dir);
        CommandTestSupport.Result r = CommandTestSupport.run("add", "CLOUDCREDENTIAL", "vendorName=AWS", "alias=awsprod",
                "region=us-east-1", "accessKeyId=AKIAPROD", "secretAccessKey=prodSecret", home);
        assertEquals(0, r.code, r.toString());
        String file = CommandTestSupport.read(home, CREDENTIALS);
        assertTrue(file.contains("<var name='awsprod'>"), file);
        // The secret is absent in plain text and decrypts back from what get prints, so it was
        // stored encrypted.
        assertFalse(file.contains("prodSecret"), file);
        String stored = CommandTestSupport.run("get", "cloudcredential", "awsprod", "secretAccessKey", home).out.split("\\R")[0];
        assertEquals("prodSecret", CommandTestSupport.decrypt(home, stored));

        // The refusal message shows the project ID in lower case, and the file must still equal
        // the text read after the add.
        r = CommandTestSupport.run("set", "cloudcredential", "gcpdev", "projectId=Bad_Project", home);
        assertNotEquals(0, r.code);
        assertTrue(r.out.contains("Invalid project ID: bad_project"), r.out);
        assertEquals(file, CommandTestSupport.read(home, CREDENTIALS));
    }

    @Test
    void configurationIsAddedAndSetAndAnUnknownServiceIsRefused() throws Exception {
        String home = CommandTestSupport.copyHome(dir);
        // Slash-separated keys name a path into nested structs, here options, then
        // retryPolicyFactory, then the leaf setting.
        CommandTestSupport.Result r = CommandTestSupport.run("add", "CLOUDCONFIGURATION", "alias=blobprod", "serviceName=AZURE_BLOB",
                "options/retryPolicyFactory/retryPolicyType=LINEAR", "options/retryPolicyFactory/deltaBackoffIntervalInMs=200",
                "options/retryPolicyFactory/maximumAttempts=4", home);
        assertEquals(0, r.code, r.toString());
        // A set on an entry already present in the home copy, again given by a slash path.
        r = CommandTestSupport.run("set", "cloudconfiguration", "s3default", "clientOverrideConfig/apiCallTimeout=45s", home);
        assertEquals(0, r.code, r.toString());
        String file = CommandTestSupport.read(home, CONFIG);
        assertTrue(file.contains("<var name='blobprod'>"), file);
        // The number given on the command line is stored as a string.
        assertTrue(file.contains("<var name='deltaBackoffIntervalInMs'><string>200</string>"), file);
        assertTrue(file.contains("<var name='apiCallTimeout'><string>45s</string>"), file);

        // An unknown service name is refused with its message, and the file stays unchanged.
        r = CommandTestSupport.run("add", "CLOUDCONFIGURATION", "alias=other", "serviceName=FOO", home);
        assertNotEquals(0, r.code);
        assertTrue(r.out.contains("Invalid cloud service name."), r.out);
        assertEquals(file, CommandTestSupport.read(home, CONFIG));
        // A set on a stored Azure Blob service checks its retry policy though it names no service.
        CommandTestSupport.refused(home, CONFIG, "set", "cloudconfiguration", "blobdefault", "options/retryPolicyFactory/maximumAttempts=0", home);
    }
}
