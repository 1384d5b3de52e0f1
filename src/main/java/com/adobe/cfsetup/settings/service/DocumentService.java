/*
 * Persists the document-service settings: a font map that is rebuilt on every load, plus user
 * fonts, local and remote OpenOffice settings and PDF service managers, which are serialized
 * together as a Vector to one configuration file. The constructor records that file, registers it
 * for watching with the base service and calls load. load deserializes the file and falls back to
 * empty maps on failure. The save methods replace map contents and then call store, which writes
 * the four maps back in the positions load reads them from. The getters hand out read-only views
 * of the live maps.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// provides Document Service support

public class DocumentService extends ServiceBase {

    private static final String JETTY_READ_ERROR = "JETTY_READ_ERROR";
    private static final String JETYXML_PATHPART = File.separator + "jetty" + File.separator + "etc" + File.separator +
            "jetty.xml";
    private File config_file = null;
    private ConfigMap fontConfigMap = null;
    private ConfigMap userFontConfigMap = null;

    private ConfigMap localOpenOfficeConfig = null;
    private ConfigMap remoteOpenOfficeConfig = null;
    private ConfigMap pdfgServiceManagersConfig = null;

    private static Properties awtfontmapper = new Properties();
    private static Properties awtfontmapperbak = new Properties();
    private static Properties jpedalProperties = new Properties();
    private static Set systemFontDirs = new HashSet();
    private static Set<String> userFontDirs = new HashSet();


    private boolean initialized = false;

    protected static String oldSeed = "OLD_SEED_PLACEHOLDER";
    private String serverId;

    private String officeLocation = "";
    private String hostname = "";
    private String port = "";
    private int expiryTime = 300;
    private String seed;

    private static final Logger logger = LoggerFactory.getLogger(DocumentService.class);

    /**
     * Constructor.
     *
     * @param config_file Name of the configuration file.
     * @param _rootdir The ColdFusion installation directory.
     */
    public DocumentService(File config_file, String _rootdir) {

        // config_file has to be assigned before load runs, because load deserializes from this
        // field.
        this.config_file = config_file;
        this.setEnableWatch(true);
        this.setWatchFile(config_file);

        // A ServiceException from load is only logged, so construction still succeeds, and some
        // maps may then be left null or uninitialized.
        try {
            this.load();
        } catch (ServiceException e) {
            logger.error("Error initializing Document Service", e);
        }
    }

    /**
     * Return map containing locale resource bundle.
     */
    @Override
    public Map getResourceBundle() {

        // The bundle is built lazily and only once per instance. Each formats entry lists seven
        // formatters by position: four strings, one number and two booleans. The keys and types
        // entries are empty strings.
        if (rb == null) {
            rb = new HashMap();

            rb.put("neo_font.keys", "");
            rb.put("neo_font.types", "");
            rb.put("neo_font.formats",
                    "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");

            rb.put("neo_user_font.keys", "");
            rb.put("neo_user_font.types", "");
            rb.put("neo_user_font.formats",
                    "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");

        }

        return rb;
    }

    /**
     * Load information from the configuration file.
     */
    @Override
    public void load() throws ServiceException {

        // The font map is recreated on every load and is never filled from the file.
        fontConfigMap = new ConfigMap();
        fontConfigMap.init(this, "neo_font");

        try {

            try {

                // attempt to deserialize a vector of configmaps

                Object configObject = deserialize(this.config_file);
                // Vector layout: index 0 is user fonts, 1 is local OpenOffice, 2 is remote
                // OpenOffice and 3 is PDF service managers. This is the same order store writes.
                // The size check lets a three-element file load without a PDF map. A vector with
                // fewer than three elements throws in get and lands in the fallback catch.
                if (configObject instanceof Vector) {
                    Vector configVector = (Vector) configObject;

                    this.userFontConfigMap = (ConfigMap) configVector.get(0);
                    this.localOpenOfficeConfig = (ConfigMap) configVector.get(1);
                    this.remoteOpenOfficeConfig = (ConfigMap) configVector.get(2);
                    if (configVector.size() > 3)
                        this.pdfgServiceManagersConfig = (ConfigMap) configVector.get(3);

                } else {
                    // a single configmap is also accepted
                    this.userFontConfigMap = (ConfigMap) configObject;
                }

                if (localOpenOfficeConfig != null) {
                    this.officeLocation = (String) this.localOpenOfficeConfig.get("path");
                    // A missing path is normalized to an empty string, so officeLocation is never
                    // null after a successful read.
                    if (this.officeLocation == null)
                        this.officeLocation = "";
                } else {
                    localOpenOfficeConfig = new ConfigMap();
                }

                if (this.remoteOpenOfficeConfig != null) {
                    this.hostname = (String) this.remoteOpenOfficeConfig.get("hostname");
                    this.port = (String) this.remoteOpenOfficeConfig.get("port");
                    // The port is cleared whenever the hostname is missing. For example, hostname
                    // null with port "8100" leaves both fields as "".
                    if (this.hostname == null) {
                        this.hostname = "";
                        this.port = "";
                    }
                } else {
                    remoteOpenOfficeConfig = new ConfigMap();
                }

                if (this.pdfgServiceManagersConfig == null) {
                    pdfgServiceManagersConfig = new ConfigMap();
                }


            } catch (Exception ex) {
                userFontConfigMap = new ConfigMap();
                remoteOpenOfficeConfig = new ConfigMap();
                localOpenOfficeConfig = new ConfigMap();
                if (pdfgServiceManagersConfig == null) {
                    pdfgServiceManagersConfig = new ConfigMap();
                }
            }

            // The maps are bound to this service under their bundle prefixes only after the
            // fallback above, so init is always called on a non-null map.
            userFontConfigMap.init(this, "neo_user_font");
            localOpenOfficeConfig.init(this, "openoffice_local_config");
            remoteOpenOfficeConfig.init(this, "openoffice_remote_config");

        } catch (Exception ex) {
            // Only failures outside the inner try, such as font or init errors, reach this catch.
            // They are rethrown wrapped as a ServiceException.
            ex.printStackTrace();
            throw new ServiceException(ex);
        }


    }

    /**
     * Store information in the configuration file.
     */
    @Override
    public void store() throws ServiceException {

        // The base store runs first. The four maps are then written in the fixed order load
        // expects, so reordering these adds would make load read maps into the wrong fields.
        super.store();

        Vector<ConfigMap> settings = new Vector();

        settings.add(0, userFontConfigMap);
        settings.add(1, localOpenOfficeConfig);
        settings.add(2, remoteOpenOfficeConfig);
        settings.add(3, pdfgServiceManagersConfig);

        serialize(settings, this.config_file);
    }

    private void waitForInitialization() {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public Map getConfigMap() {
        return fontConfigMap;
    }

    public Map getUserConfigMap() {
        return userFontConfigMap;
    }

    private File getFontPropertiesFile(String _rootdir, boolean bUseLocale) {
        String lang = Locale.getDefault().getLanguage();
        String propertyfilepath = _rootdir + File.separator + "lib" + File.separator + "cffont.properties";
        File fontproperties;

        String filename = propertyfilepath + "." + lang;

        if (bUseLocale) {
            fontproperties = new File(filename);
            if (!fontproperties.exists() && !CommandName.IMPORT.equals(AbstractCommand.commandName)) {
                fontproperties = new File(propertyfilepath);
            }
        } else {
            fontproperties = new File(propertyfilepath);
        }
        return fontproperties;
    }

    /**
     * This changes the cached field and the local map in memory only. Nothing is persisted until
     * store is called.
     */
    public void setOfficeLocation(String path) {
        this.officeLocation = path;
        this.localOpenOfficeConfig.put("path", path);
    }

    /**
     * Both values go into the remote map under "hostname" and "port". As with setOfficeLocation,
     * they are persisted only by a later store.
     */
    public void setOpenOfficeRemoteConfig(String hostname, String port) {
        this.hostname = hostname;
        this.port = port;
        this.remoteOpenOfficeConfig.put("hostname", hostname);
        this.remoteOpenOfficeConfig.put("port", port);
    }

    /**
     * All three overrides only delegate to the base class and add no behavior.
     */
    @Override
    public void mapModified(ConfigMap map, Object key, Object value) {
        super.mapModified(map, key, value);
    }

    @Override
    public void mapModified(ConfigMap map, Object key) {
        super.mapModified(map, key);
    }

    @Override
    public void mapModified() {
        super.mapModified();
    }

    public boolean saveOpenOfficeMap(Map<String, Object> openOfficeMap) {


        // Each section present replaces its map wholesale: keys missing from the section are
        // dropped, and the "type" key is stripped. A section that is absent leaves its map
        // untouched. The officeLocation, hostname and port fields are not refreshed here.
        if (openOfficeMap.containsKey("local")) {
            Map section = (Map) openOfficeMap.get("local");
            this.localOpenOfficeConfig.clear();
            this.localOpenOfficeConfig.putAll(section);
            this.localOpenOfficeConfig.remove("type");
        }
        if (openOfficeMap.containsKey("remote")) {
            Map section = (Map) openOfficeMap.get("remote");

            this.remoteOpenOfficeConfig.clear();
            this.remoteOpenOfficeConfig.putAll(section);
            this.remoteOpenOfficeConfig.remove("type");
        }
        // A store failure is logged and reported as false instead of thrown. The in-memory maps
        // keep the new contents either way.
        try {
            this.store();
            return true;
        } catch (Exception e) {
            logger.error("Exception while storing document", e);
            return false;
        }
    }

    public boolean savePdfServiceMap(Map<String, Object> pdfServiceMap) {

        // replace all entries with the given service managers

        this.pdfgServiceManagersConfig.clear();
        // Each value is copied into a new ConfigMap, so every value must be a Map. Otherwise the
        // cast throws before store is reached, and the exception is not caught here. An empty
        // argument removes all service managers and still stores.
        pdfServiceMap.forEach((name, pdfService) -> {
            this.pdfgServiceManagersConfig.put(name, new ConfigMap((Map) pdfService));
        });

        try {
            this.store();
            return true;
        } catch (ServiceException e) {
            logger.error("Exception while storing pdf service(s)", e);
            return false;
        }
    }

    /**
     * The no-argument constructor leaves name as an empty string rather than null.
     */
    public static class NoSuchServiceManagerException extends ApplicationException {

        private static final long serialVersionUID = 1L;
        public String name = "";

        public NoSuchServiceManagerException() {
        }

        public NoSuchServiceManagerException(String name) {
            this.name = name;
        }

    }

    /**
     * Carries the rejected hostname in a public field.
     */
    public static class InvalidLocalServiceManagerAddressException extends ApplicationException {

        private static final long serialVersionUID = 1L;
        public String hostname;

        public InvalidLocalServiceManagerAddressException(String hostname) {
            this.hostname = hostname;
        }

    }

    public static class LicenseRestrictionServiceManagerException extends ApplicationException {

        private static final long serialVersionUID = 1L;

    }

    /**
     * host defaults to an empty string because there is no constructor that sets it.
     */
    public static class ServiceManagerExistsException extends ApplicationException {

        private static final long serialVersionUID = 1L;
        public String host = "";

    }

    /**
     * Returns false for null and true for this class or any subclass.
     */
    public boolean isInstanceOfDocumentService(Object obj) {
        if (obj != null && obj instanceof DocumentService)
            return true;

        return false;
    }

    /**
     * These are live read-only views. Writing through them throws UnsupportedOperationException,
     * but they still reflect later changes made by the save methods, which clear and refill the
     * same map objects.
     */
    public Map getLocalOpenOfficeMap() {
        return Collections.unmodifiableMap(this.localOpenOfficeConfig);
    }

    public Map getRemoteOpenOfficeMap() {
        return Collections.unmodifiableMap(this.remoteOpenOfficeConfig);
    }

    public Map getPdfServiceMap() {
        return Collections.unmodifiableMap(this.pdfgServiceManagersConfig);
    }
}
