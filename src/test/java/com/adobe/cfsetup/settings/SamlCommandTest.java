/*
 * Adds a SAML service provider and an identity provider through run in a per-test copy of the
 * home. It then reads lib/neo-saml.xml back through SamlService, whose getAllSpConfig and
 * getAllIdpConfig return maps keyed by configuration name. The stored keystore password is checked
 * through decrypt with the same home.
 */
package com.adobe.cfsetup.settings;

import static com.adobe.cfsetup.CommandTestSupport.copyHome;
import static com.adobe.cfsetup.CommandTestSupport.decrypt;
import static com.adobe.cfsetup.CommandTestSupport.refused;
import static com.adobe.cfsetup.CommandTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.saml.IdpConfiguration;
import coldfusion.saml.SpConfiguration;

import com.adobe.cfsetup.settings.service.SamlService;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SAML service and identity providers share lib/neo-saml.xml: the help's add examples land there
 * (the keystore password encrypted with the home's seed), and an identity provider whose metadata
 * file does not exist is refused.
 */
class SamlCommandTest {
    @TempDir
    Path dir;

    @Test
    void serviceAndIdentityProvidersAreAdded() throws Exception {
        String home = copyHome(dir);
        // acsUrl is passed with a backslash as written, and it is not checked afterwards; only the
        // entity id and the password are.
        assertEquals(0, run("add", "spconfiguration", "name=new_sp", "acsUrl=http:\\acsurl.com",
                "signKeystorePassword=pass", "entityId=eid", home).code);
        // The metadata path points at a file inside the copied home so that the idp add can find
        // it; the stored path must equal this exact string.
        String metadata = home + "/lib/saml/idp-metadata.xml";
        assertEquals(0, run("add", "idpconfiguration", "name=idp_with_file", "description=description here",
                "signRequests=false", "encryptRequests=false", "metadataFilePath=" + metadata, home).code);

        SamlService saml = new SamlService(new File(home, "lib/neo-saml.xml"), home);
        SpConfiguration sp = (SpConfiguration) saml.getAllSpConfig().get("new_sp");
        assertEquals("eid", sp.getEntityId());
        assertEquals("pass", decrypt(home, sp.getSignKeystorePassword()));
        assertEquals(metadata, ((IdpConfiguration) saml.getAllIdpConfig().get("idp_with_file")).getMetadataFilePath());
    }

    @Test
    void missingMetadataFileIsRefused() throws Exception {
        String home = copyHome(dir);
        // none.xml is not in the copied home's lib/saml folder, so the idp add exits with 1.
        assertEquals(1, refused(home, "lib/neo-saml.xml", "add", "idpconfiguration", "name=idp2",
                "metadataFilePath=" + home + "/lib/saml/none.xml", home).code);
    }
}
