package com.adobe.cfsetup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tool's own version and build number, as the build wrote them into version.properties beside
 * this class (see the filtered resource in pom.xml).
 */
public class Version {

    private static final Logger logger = LoggerFactory.getLogger(Version.class);
    private static final Properties properties = new Properties();

    static {
        // Looked up beside this class in its package. A missing resource or a read error leaves
        // the properties empty, and both getters then return null.
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Logged only; class loading still succeeds.
            logger.error(e.getMessage(), e);
        }
    }

    private Version() {
    }

    public static String getVersion() {
        return properties.getProperty("version");
    }

    public static String getBuildNo() {
        return properties.getProperty("build");
    }
}
