/*
 * Adds a client variable store and a scheduled task through the add command, with each test on a
 * fresh copy of an instance home made in copy(). It checks the XML each add writes, and checks
 * that an add lacking what it needs is refused with the file unchanged.
 */
package com.adobe.cfsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CLIENTVARIABLE and SCHEDULETASK on a copy of the stand-in home: the add each exists for reaches
 * its file, and a refused add leaves the file as it was.
 */
class ClientStoreScheduleCategoriesTest {
    @TempDir
    Path dir;
    String home;

    @BeforeEach
    void copy() throws Exception {
        home = CommandTestSupport.copyHome(dir);
    }

    @Test
    void clientvariableDatasourceStoreAdded() throws Exception {
        // The single quotes around the description are not stored, purgeDataUnvisitedForDays is
        // written as the numeric timeout 10, and a type of JDBC is added.
        assertEquals(0, CommandTestSupport.run("add", "clientvariable", "name=cfbookclub", "description='JDBC store'",
                "purgeDataUnvisitedForDays=10", "disable_globals=true", home).code);
        String file = CommandTestSupport.read(home, "lib/neo-clientstore.xml");
        assertTrue(file.contains("<var name='cfbookclub'><struct type='coldfusion.server.ConfigMap'><var name='description'><string>JDBC store</string>"));
        assertTrue(file.contains("<var name='timeout'><number>10</number></var><var name='type'><string>JDBC</string>"));
        // the help's add example names this setting timeout
        assertEquals(0, CommandTestSupport.run("add", "clientvariable", "name=cfcodeexplorer", "timeout=20", home).code);
        assertTrue(CommandTestSupport.read(home, "lib/neo-clientstore.xml").contains("<var name='timeout'><number>20</number>"));
        CommandTestSupport.refused(home, "lib/neo-clientstore.xml", "add", "clientvariable", "name=notadatasource", home);
    }

    @Test
    void scheduletaskAdded() throws Exception {
        // The double quotes keep the time and its space together as one argument value; they are
        // not stored.
        assertEquals(0, CommandTestSupport.run("add", "scheduletask", "task=cron-task", "start_date=20/02/2020", "start_time=\"10:49:46 AM\"",
                "url=http://localhost:8500/CFIDE/administrator/", "interval=ONCE", home).code);
        String file = CommandTestSupport.read(home, "lib/neo-cron.xml");
        assertTrue(file.contains("<var name='SERVERSCHEDULETASK#$%^DEFAULT#$%^CRON-TASK'>"));
        assertTrue(file.contains("<var name='interval'><string>ONCE</string>"));
        assertTrue(file.contains("<var name='start_time'><string>10:49:46 AM</string>"));
        // An add with a url but no task name is refused.
        CommandTestSupport.refused(home, "lib/neo-cron.xml", "add", "scheduletask", "url=http://localhost/x.cfm", home);
    }
}
