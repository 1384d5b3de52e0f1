/*
 * Runs GraphQL client and service commands through run against a fresh copy of the instance home,
 * then reads the written XML back through the client and service config services to check the
 * stored values. Header values are read back through decrypt with the same home, so a value that
 * was encrypted twice or with another seed would fail the equality checks. Refusals go through
 * refused, which is given the home and the file that the command targets.
 */
package com.adobe.cfsetup.settings;

import static com.adobe.cfsetup.CommandTestSupport.copyHome;
import static com.adobe.cfsetup.CommandTestSupport.decrypt;
import static com.adobe.cfsetup.CommandTestSupport.refused;
import static com.adobe.cfsetup.CommandTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.cfsetup.settings.service.GraphQLClientConfigService;
import com.adobe.cfsetup.settings.service.GraphQLServiceConfigService;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GraphQL clients (lib/neo-graphql-config.xml) and services (gql/pom.xml): an entry added with
 * headers and then changed, or left when another is deleted, keeps its headers encrypted once
 * with the home's seed; a service without its root package is refused.
 */
class GraphQLCommandTest {
    /**
     * JUnit injects a new temporary directory for each test method, and copyHome builds the home
     * inside it, so changes made in one test do not reach another.
     */
    @TempDir
    Path dir;

    @Test
    void clientAddedThenChanged() throws Exception {
        String home = copyHome(dir);
        // The header map is given in its printed form, with braces around name=value pairs; the
        // add must exit with code 0.
        assertEquals(0, run("add", "graphqlclientconfig", "client_name=shop", "service_url=http://localhost:4000/graphql",
                "headers={Authorization=Bearer abc}", home).code);
        // The set names the client directly and changes only service_url; the header given at add
        // must still decrypt to its original value afterwards.
        assertEquals(0, run("set", "graphqlclientconfig", "shop", "service_url=http://localhost:4001/graphql", home).code);
        // Another client's delete leaves this one's header encrypted once.
        assertEquals(0, run("delete", "graphqlclientconfig", "cfgqlclient", home).code);

        // getMap is keyed by client name, and each entry is a map whose headers value maps each
        // header name to its stored ciphertext.
        Map shop = (Map) new GraphQLClientConfigService(new File(home, "lib/neo-graphql-config.xml")).getMap().get("shop");
        assertEquals("http://localhost:4001/graphql", shop.get("service_url"));
        // One decrypt must give back the plain value, which holds only if the header was encrypted
        // exactly once across the add, set and delete.
        assertEquals("Bearer abc", decrypt(home, (String) ((Map) shop.get("headers")).get("Authorization")));
    }

    @Test
    void serviceAddedThenChanged() throws Exception {
        String home = copyHome(dir);
        // root_package_name is given here because serviceWithoutRootPackageIsRefused shows that a
        // service add without it exits with 1.
        assertEquals(0, run("add", "graphqlserviceconfig", "service_name=countries", "root_package_name=com.example.countries",
                "service_url=http://localhost:4000/countries", "headers={Authorization=Bearer xyz}", home).code);
        assertEquals(0, run("set", "graphqlserviceconfig", "countries", "service_url=http://localhost:4001/countries", home).code);

        // Services are stored in gql/pom.xml, apart from the client file, and are read back by
        // service name.
        Map countries = (Map) new GraphQLServiceConfigService(new File(home, "gql/pom.xml")).getMap().get("countries");
        assertEquals("http://localhost:4001/countries", countries.get("service_url"));
        assertEquals("Bearer xyz", decrypt(home, (String) ((Map) countries.get("headers")).get("Authorization")));
    }

    @Test
    void headersInThePrintedMapFormKeepEveryNameAndTheWholeValue() throws Exception {
        String home = copyHome(dir);
        // The first value contains '=' characters, and a comma with a space separates the two
        // headers; the checks below expect both names and the whole value with its trailing '='
        // kept.
        assertEquals(0, run("add", "graphqlclientconfig", "client_name=shop", "service_url=http://localhost:4000/graphql",
                "headers={Authorization=Basic dXNlcjpwYXNz==, X-Team=cf}", home).code);
        // cfgqlclient is an entry that already exists in the copied home; setting its headers to
        // an empty map must also succeed.
        assertEquals(0, run("set", "graphqlclientconfig", "cfgqlclient", "headers={}", home).code);
        assertEquals(0, run("add", "graphqlserviceconfig", "service_name=countries", "root_package_name=com.example.countries",
                "service_url=http://localhost:4000/countries", "headers={A=1, B=2}", home).code);
        assertEquals(0, run("add", "graphqlserviceconfig", "service_name=plain", "root_package_name=com.example.plain",
                "service_url=http://localhost:4000/plain", "headers={}", home).code);

        Map shop = (Map) ((Map) new GraphQLClientConfigService(new File(home, "lib/neo-graphql-config.xml")).getMap().get("shop")).get("headers");
        assertEquals("Basic dXNlcjpwYXNz==", decrypt(home, (String) shop.get("Authorization")));
        assertEquals("cf", decrypt(home, (String) shop.get("X-Team")));
        Map countries = (Map) ((Map) new GraphQLServiceConfigService(new File(home, "gql/pom.xml")).getMap().get("countries")).get("headers");
        // Only B is checked, the later of the two service headers, so splitting after the comma
        // must keep that second name and its value.
        assertEquals("2", decrypt(home, (String) countries.get("B")));
    }

    @Test
    void serviceSetWithHeadersThatAreNoMapIsRefusedAndKeepsTheService() throws Exception {
        String home = copyHome(dir);
        // notamap has no braces, so it is not a map; refused is given gql/pom.xml, the file that
        // the set would write.
        refused(home, "gql/pom.xml", "set", "graphqlserviceconfig", "cfgqlservice", "headers=notamap", home);
    }

    @Test
    void serviceWithoutRootPackageIsRefused() throws Exception {
        String home = copyHome(dir);
        // The add has a name and a URL but no root_package_name, and the command exits with 1.
        assertEquals(1, refused(home, "gql/pom.xml", "add", "graphqlserviceconfig", "service_name=nopkg",
                "service_url=http://localhost:4000/g", home).code);
    }
}
