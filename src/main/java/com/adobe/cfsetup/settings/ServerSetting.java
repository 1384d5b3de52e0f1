/*
 * Reads and edits a server's XML configuration through ServerConfigParser and
 * SslCertificateManager, caching its values in a case-insensitive map keyed by service name: http,
 * https, ajp, ssl and other. The constructor finds the file under runtime/conf of the selected
 * path, builds both helpers on it, and fills the cache through populateMap. getSetting reads only
 * from the cache. setSetting checks the input, writes the service's values through the parser,
 * updates the cache and saves the XML, except for ssl changes, which go through the certificate
 * manager instead. addService accepts only "ssl", where it generates a key and certificate, while
 * deleteService always refuses.
 */
package com.adobe.cfsetup.settings;

import coldfusion.server.SslCertificateManager;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.coldfusion.launcher.ServerConfigParser;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"ALL", "ResultOfMethodCallIgnored"})
/**
 *
 * <h3>This class helps with all operations related to the server.xml file. Adding a service is supported only for the SSL certificate</h3>
 *
 *
 */
public class ServerSetting extends MultiConfigurationBase implements MultilevelSetting {
    private static final Logger logger = LoggerFactory.getLogger(ServerSetting.class);
    private static final String MULTICAST_SERVICE_PORT = "multicastServicePort";
    private static final String MAX_THREADS = "maxThreads";
    private static final String RECEIVER_PORT = "receiverPort";
    private static final String SHUTDOWN_PORT = "shutdownPort";
    private static final String HTTP_CONNECTOR_PORT = "httpConnectorPort";
    private static final String AJP_CONNECTOR_PORT = "ajpConnectorPort";
    private static final String REDIRECT_PORT = "redirectPort";
    private static final String JVM_ROUTE = "jvmRoute";
    private static final String EXECUTOR = "executor";
    private static final String SSL = "ssl";
    private static final String DISTINGUISHED_NAME = "distinguishedName";
    private static final String CERTIFICATE_NAME = "certificateName";
    // Key in the ssl map that holds the keystore path; getSetting derives the certificateName
    // value from its last path element.
    private static final String CERTIFICATE_LOCATION = "certificateKeystoreFile";
    private static final String CERTIFICATE_PASSWORD = "certificateKeystorePassword";
    private static final String ENABLED_HTTPS = "httpsEnabled";
    private static final String ENABLED_HTTP = "httpEnabled";
    // The ssl map keeps the key algorithm under "type"; addService records RSA here for a newly
    // generated certificate.
    private static final String ALGORITHM = "type";
    private static final String SSL_ENABLED = "sslEnabled";
    // Public service names, used as the top-level keys of serverSettingMap.
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String AJP = "ajp";
    public static final String OTHER = "other";
    private static final String RSA = "RSA";

    // Case-insensitive, so "HTTP" and "http" name the same service; getMap returns this same
    // instance, and it changes only through populateMap, setSetting and addService.
    private Map<String, Object> serverSettingMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final File serverXmlFile;
    private ServerConfigParser serverConfigParser;
    private SslCertificateManager sslCertificateManager;


    public ServerSetting(String instancePath) {
        super(instancePath);
        this.serverXmlFile = new File(selectedPath + File.separator + "runtime" + File.separator + "conf" + File.separator + Category.SERVER.getFileName());
        this.serverConfigParser = new ServerConfigParser(serverXmlFile.getAbsolutePath());
        sslCertificateManager = new SslCertificateManager(serverXmlFile.getAbsolutePath());
        // Must run after both helpers exist, because populateMap reads every value through
        // serverConfigParser.
        populateMap();
    }

    @Override
    public void populateMap() {

        // Each service reads its own part of the XML; a missing connector yields an empty map and
        // so gets no entry in the cache.
        Map<String, Object> httpMap = serverConfigParser.getProtocolConnector("HTTP/1.1");
        Map<String, Object> ajpMap = serverConfigParser.getProtocolConnector("AJP/1.3");
        Map<String, Object> httpsMap = serverConfigParser.getHttps();
        Map<String, Object> sslConfigMap = serverConfigParser.getSSlConfig();

        if (MapUtils.isNotEmpty(httpMap)) {
            serverSettingMap.put(HTTP, httpMap);
            // Records in the ssl map that an HTTP connector exists, so the ssl view and setSetting
            // can later read the enabled flags from one place.
            sslConfigMap.put(ENABLED_HTTP,true);
        }
        if (MapUtils.isNotEmpty(ajpMap)) {
            serverSettingMap.put(AJP, ajpMap);

        }
        if (MapUtils.isNotEmpty(httpsMap)) {
            serverSettingMap.put(HTTPS, httpsMap);
            sslConfigMap.put(ENABLED_HTTPS,true);
        }

        if (MapUtils.isNotEmpty(sslConfigMap)) {
            serverSettingMap.put(SSL, sslConfigMap);
        }


        // The other entry is always stored, holding the shutdown port and jvmRoute exactly as the
        // parser returns them.
        Map<String, Object> otherMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


        otherMap.put(SHUTDOWN_PORT, serverConfigParser.getShutDownPort());
        otherMap.put(JVM_ROUTE, serverConfigParser.getJvmRoute());
        serverSettingMap.put(OTHER, otherMap);
    }


    @Override
    public String getSetting(String name, String service) {

        // Checks run in this order: blank service, derived certificate name, unknown service,
        // refused key, missing key, and only then the stored value.
        if (StringUtils.isBlank(service)) {
            MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name()));
            return null;
        }
        // Null when the service is absent; the containsKey check below reports that case before
        // connectorMap is dereferenced.
        Map<String, Object> connectorMap = (Map) serverSettingMap.get(service);
        // The certificate name is derived from the keystore file path
        if (connectorMap != null && service.equalsIgnoreCase(SSL) && name.equalsIgnoreCase(CERTIFICATE_NAME)) {
            // Example: a keystore path ending in conf/mycert.jks returns "mycert.jks".
            String certificateName = Paths.get(connectorMap.get(CERTIFICATE_LOCATION).toString()).getFileName().toString() ;
            return certificateName;
        }
        if (!serverSettingMap.containsKey(service)) {
            MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name()));
            return null;
        }
        // addService never stores distinguishedName in the ssl map, so reading it is refused with
        // the keyDisabled message rather than a missing-key error.
        if (service.equalsIgnoreCase(SSL) && name.equalsIgnoreCase(DISTINGUISHED_NAME)) {
            MessageHandler.getInstance().showError(Messages.getString("keyDisabled", name,AbstractCommand.commandName.toString(),service.toUpperCase()));
            return null;
        }
        if (!connectorMap.containsKey(name)) {
            MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInService", name,service.toUpperCase()));
            return null;
        }
        // Values are returned through toString, so booleans and numbers come back as text such as
        // "true" or "8500".
        return connectorMap.get(name).toString();
    }

    @Override
    public File getXMLFileObject() {
        return serverXmlFile;
    }


    @Override
    public Category getCategory() {
        return Category.SERVER;
    }


    @Override
    public boolean setSetting(String name, Object value, String service) {

        // A blank service only shows an error and returns false, while an unknown service also
        // throws CFSetupException.
        if (StringUtils.isNotBlank(service)) {

            if (serverSettingMap.containsKey(service)) {
                Map map = (Map) serverSettingMap.getOrDefault(service, new HashMap<>());

                if (map != null) {
                    // The parser receives a copy that holds the new value; the cached map itself
                    // is updated at the end, just before the XML is saved.
                    Map<String, Object> clonedMap = new HashMap<>(map);

                    if (HTTPS.equalsIgnoreCase(service)) {
                        clonedMap.put(name, value);
                        serverConfigParser.setHttps(clonedMap);

                    } else if (HTTP.equalsIgnoreCase(service)) {
                        clonedMap.put(name, value);
                        serverConfigParser.setProtocolConnector("HTTP/1.1", clonedMap);

                    } else if (AJP.equalsIgnoreCase(service)) {
                        clonedMap.put(name, value);
                        serverConfigParser.setProtocolConnector("AJP/1.3", clonedMap);

                    } else if (OTHER.equalsIgnoreCase(service)) {

                        // Only these two keys are written to the parser; any other name under
                        // other is stored in the cache alone.
                        if (SHUTDOWN_PORT.equalsIgnoreCase(name)) {
                            serverConfigParser.setShutdownPort(String.valueOf(value));
                        }
                        if (JVM_ROUTE.equalsIgnoreCase(name)) {
                            serverConfigParser.addJvmRoute(String.valueOf(value));
                        }

                    } else if (SSL.equalsIgnoreCase(service)) {
                        String stringValue = value.toString();

                        String certificatePath = (String) map.get(CERTIFICATE_LOCATION);
                        String certificatePassword = (String) map.get(CERTIFICATE_PASSWORD);
                        String algorithm = (String) map.get(ALGORITHM);
                        // Current flags come from the cache; an absent flag parses as false,
                        // because String.valueOf(null) gives "null".
                        boolean enableHttps = Boolean.parseBoolean(String.valueOf(map.get(ENABLED_HTTPS)));
                        boolean enableHttp = Boolean.parseBoolean(String.valueOf(map.get(ENABLED_HTTP)));

                        // certificateName and distinguishedName are set only when addService
                        // creates a certificate, so setSetting refuses them here.
                        if (!name.equalsIgnoreCase(CERTIFICATE_NAME) && !name.equalsIgnoreCase(DISTINGUISHED_NAME)) {
                            if (StringUtils.isBlank(stringValue)) {
                                // The error names all three fields whichever one was blank.
                                String fields = StringUtils.join(Arrays.asList(CERTIFICATE_LOCATION, CERTIFICATE_PASSWORD,ALGORITHM), ", ");
                                MessageHandler.getInstance().showError(Messages.getString("provideVal",fields));
                                return false;
                            }

                            if (name.equalsIgnoreCase(CERTIFICATE_LOCATION)){
                                // Only a .jks suffix is accepted, for example conf/mycert.jks
                                // passes and conf/mycert.p12 is rejected.
                                if (!stringValue.endsWith(".jks")) {
                                    MessageHandler.getInstance().showError(Messages.getString("ssl.invalidFileType"));
                                    return false;
                                }
                                certificatePath = stringValue;
                            }
                            else if (name.equalsIgnoreCase(CERTIFICATE_PASSWORD)){
                                // Example: "abc12" (5 characters) is rejected and "abc123" is
                                // accepted.
                                if (stringValue.length() < 6) {
                                    MessageHandler.getInstance().showError(Messages.getString("ssl.password"));
                                    return false;
                                }
                                certificatePassword= stringValue;
                            }
                            else if (name.equalsIgnoreCase(ALGORITHM)){
                                algorithm =  stringValue;
                            }

                            else if (name.equalsIgnoreCase(ENABLED_HTTPS)){
                                enableHttps = Boolean.parseBoolean(stringValue);
                            }

                            else if (name.equalsIgnoreCase(ENABLED_HTTP)){
                                enableHttp= Boolean.parseBoolean(stringValue);
                            }

                            // All five current values are passed and only the one being set is
                            // replaced, so the manager rewrites the whole SSL configuration each
                            // time.
                            sslCertificateManager.updateSslConfig(certificatePath,certificatePassword,algorithm,enableHttps,enableHttp);
                            // The ssl branch returns here, so it updates the cache but never
                            // reaches the parser's saveXml call below.
                            map.put(name, value);
                            return true;
                        }
                        else {
                            MessageHandler.getInstance().showError(Messages.getString("keyDisabled", name,AbstractCommand.commandName.toString(),service.toUpperCase()));
                            return false;
                        }
                    }

                    map.put(name, value);
                }
                // The http, https, ajp and other branches report success or failure through the
                // result of saveXml.
                return serverConfigParser.saveXml();
            }
            else {
                MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, Category.SERVER.name()));
                throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, Category.SERVER.name()));
            }

        }
        else {
            MessageHandler.getInstance().showError(Messages.getString("blankServiceName", Category.SERVER.name()));
           return false;
        }
    }

    @Override
    public Map<String, Object> getMap() {
        return serverSettingMap;
    }

    @Override
    public boolean addService(Object val) {
        // A null service falls into the unsupported branch of the two-argument overload, so this
        // form always reports the operation as not supported and returns false.
        return addService((Map) val, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean addService(Map keyValueMap, String service) {

        // Built from scratch, so a successful add replaces any earlier ssl entry with these five
        // keys alone.
        Map<String, Object> sslMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


        if (!StringUtils.isBlank(service) && service.equalsIgnoreCase(SSL)) {

            String name = (String) keyValueMap.get(DISTINGUISHED_NAME);
            String certificateName = (String) keyValueMap.get(CERTIFICATE_NAME);
            String password = (String) keyValueMap.get(CERTIFICATE_PASSWORD);

            if (StringUtils.isBlank(name) || StringUtils.isBlank(certificateName) || StringUtils.isBlank(password)) {
                String fields = StringUtils.join(Arrays.asList(DISTINGUISHED_NAME, CERTIFICATE_NAME, CERTIFICATE_PASSWORD), ", ");
                MessageHandler.getInstance().showError(Messages.getString("provideVal", fields));
                return false;
            }
            // The certificate is created next to server.xml, so only a bare .jks file name is accepted
            if (!certificateName.endsWith(".jks") || certificateName.contains(File.separator)) {
                MessageHandler.getInstance().showError(Messages.getString("ssl.invalidFile"));
                return false;
            }
            // Same six-character minimum that setSetting applies to certificateKeystorePassword.
            if (password.length() < 6) {
                MessageHandler.getInstance().showError(Messages.getString("ssl.password"));
                return false;
            }
            if (sslCertificateManager.generateKeyAndCertificate(name,certificateName,password,true)){
                String parentDir =  serverXmlFile.getParent();
                // Example: with the XML in runtime/conf, certificateName mycert.jks gives
                // runtime/conf/mycert.jks under the instance path.
                String selfSignedCertPath = parentDir+File.separator+certificateName;
                sslMap.put(CERTIFICATE_LOCATION,selfSignedCertPath);
                sslMap.put(CERTIFICATE_PASSWORD,password);
                sslMap.put(ALGORITHM,RSA);
                // generateKeyAndCertificate has just enabled both connectors in server.xml
                // (updateSslConfig(..., true, true)), so the new map records both flags as true.
                sslMap.put(ENABLED_HTTPS, true);
                sslMap.put(ENABLED_HTTP, true);
                // The cached ssl entry changes only after generation succeeds, so a failed attempt
                // leaves the old values readable.
                serverSettingMap.put(SSL,sslMap);
            }
            else {
                MessageHandler.getInstance().showError(Messages.getString("addFail", service.toLowerCase()));
                return false;
            }
            return true;
        } else {
            // defaultString turns a null service into an empty string, so the message is built
            // without a null pointer.
            MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", StringUtils.defaultString(service).toUpperCase()));
            return false;
        }

    }

    @Override
    public boolean deleteService(String service) {
        // Passes a null key map, which the two-argument form ignores.
        return deleteService(null, service);
    }



    @Override
    public boolean deleteService(Map<String, List> keyValueMap, String service) {
        // Deletion is refused for every service name, and the method always returns false.
        MessageHandler.getInstance().showError(Messages.getString("deleteNotSupported", Category.SERVER.name()));
        return false;

    }
}
