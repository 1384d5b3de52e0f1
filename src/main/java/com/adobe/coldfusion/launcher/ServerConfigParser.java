/*
 * Reads and edits a server XML file whose root holds Service, Engine, Cluster and Connector
 * elements, using an Apache Commons Configuration node tree. The constructor parses the file and
 * keeps its root node. Most getters and setters walk from that root to the first Service and then
 * to its Engine, Cluster or Connectors, reading or replacing attributes in place. Edits stay in
 * memory until store writes the tree's text back, leaving the previous file as a numbered
 * server.xml backup, or until saveXml saves through the configuration object. updateServerSslFile
 * works on raw text lines of a given path instead, so it ignores the in-memory tree.
 */
package com.adobe.coldfusion.launcher;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.ConfigurationBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfigParser {
    /**
     * File given to the constructor. store overwrites it, and getBackupFileName places backups in
     * its parent directory.
     */
    File configFile;

    /**
     * Root of the parsed tree, set by parse and cleared by close. Setters change nodes under it,
     * and store and toString write out what they changed.
     */
    ConfigurationNode rootNode;

    /**
     * Parsed object that rootNode came from. saveXml and the map-based methods below reach the
     * tree through configuration.getRoot() rather than rootNode, so close does not stop them.
     */
    XMLConfiguration configuration;

    private final static String XML_COMMENT_OPEN = "<!--";
    private final static String XML_COMMENT_CLOSE = "-->";
    /**
     * The lookahead needs scheme="https" somewhere after "Connector" on the same line, on either
     * side of the protocol. For example, a Connector line with scheme="https" and
     * protocol="org.apache.coyote.http11.Http11NioProtocol" matches; the same line without the
     * scheme does not.
     */
    private final static Pattern HTTPS_PATTERN = Pattern.compile("Connector(?=.*scheme=\"https\").*protocol.*Http11NioProtocol");
    /**
     * Matches a Connector line whose protocol value starts with HTTP/1.1, e.g.
     * protocol="HTTP/1.1". A connector naming a protocol class instead of HTTP/1.1 is not matched.
     */
    private final static Pattern HTTP_PATTERN = Pattern.compile("Connector.*protocol=\"HTTP/1.1");
    private final static Pattern CERTIFICATE_PATTERN = Pattern.compile("Certificate.*certificateKeystoreFile");
    /**
     * These three attribute names are also the map keys that getSSlConfig returns and that
     * updateServerSslFile writes back into the Certificate element.
     */
    private final static String CERTIFICATE_LOCATION = "certificateKeystoreFile";
    private final static String CERTIFICATE_PASSWORD = "certificateKeystorePassword";
    /**
     * Keys that only getSSlConfig adds, and always with the value false.
     */
    private final static String ENABLED_HTTPS="httpsEnabled";
    private final static String ENABLED_HTTP="httpEnabled";
    private final static String ALGORITHM="type";
    private final static String RSA="RSA";


    private static final Logger logger = LoggerFactory.getLogger(ServerConfigParser.class);

    /**
     * Parses at once, so every method after construction has a tree to work on.
     */
    public ServerConfigParser(String configFileName) {
        this.configFile = new File(configFileName);
        this.parse();
    }

    /**
     * Replaces both the configuration and the root. Calling it again drops any unsaved edits made
     * to the previous tree.
     */
    public void parse() {
        this.configuration = ConfigurationBase.getParsedConfigObject(configFile);
        this.rootNode = this.configuration.getRootNode();

    }

    /**
     * Only the first Cluster child of the Engine is looked at. With a null root the result is
     * false.
     */
    public boolean hasClusterElement() {
        if (rootNode != null) {
            ConfigurationNode engineNode = getEngineNode();
            ConfigurationNode node = engineNode.getChildren("Cluster").get(0);
            if (node != null) {
                return true;
            }
        }
        return false;
    }

    public String getMultiCastServicePort() {
        ConfigurationNode engineNode = getEngineNode();
        if (engineNode != null) {
            try {
                // Only the first Cluster, Channel and Membership are followed. Any exception
                // thrown along this path, including while reading the port, is logged and turns
                // into an empty string.
                if (null != engineNode.getChildren("Cluster")
                        && null != engineNode.getChildren("Cluster").get(0).getChildren("Channel")
                        && null != (engineNode.getChildren("Cluster").get(0).getChildren("Channel")
                        .get(0)).getChildren("Membership")) {
                    ConfigurationNode node = (engineNode.getChildren("Cluster").get(0)
                            .getChildren("Channel").get(0)).getChildren("Membership").get(0);
                    return Optional.ofNullable((node.getAttributes("port").get(0)).getValue().toString())
                            .orElse("");
                }
                return "";
            } catch (Exception e) {
                logger.error("Unable to get MultiCastServicePort");
                return "";
            }
        }
        return "";
    }

    public void setMaxThreads(String maxThreads) {
        if (this.rootNode != null) {
            // The value is stored as given and not checked as a number. getMaxThreads parses it
            // later. Nothing happens once the root is cleared.
            Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector")
                    .iterator();
            while (connectorNodes.hasNext()) {
                ConfigurationNode node = connectorNodes.next();
                // Sets the maxThreads attribute on every Connector and Executor of the first
                // Service. Any existing attribute is replaced.
                node.removeAttribute("maxThreads");
                node.addAttribute(new HierarchicalConfiguration.Node("maxThreads", maxThreads));
            }
            Iterator<ConfigurationNode> executorNodes = rootNode.getChildren("Service").get(0).getChildren("Executor")
                    .iterator();
            while (executorNodes.hasNext()) {
                ConfigurationNode node = executorNodes.next();
                node.removeAttribute("maxThreads");
                node.addAttribute(new HierarchicalConfiguration.Node("maxThreads", maxThreads));
            }
        }

    }

    /**
     * The result is 0 when the root is null, when no connector has the attribute, or when the
     * value is not an integer. For example, maxThreads="abc" throws NumberFormatException, which
     * is logged, and 0 comes back.
     */
    public int getMaxThreads() {
        if (this.rootNode != null) {
            try {
                Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0)
                        .getChildren("Connector").iterator();

                while (connectorNodes.hasNext()) {
                    ConfigurationNode node = connectorNodes.next();
                    // The first connector that has a parsable maxThreads wins. Connectors without
                    // the attribute are skipped.
                    List<ConfigurationNode> nodeValue = node.getAttributes("maxThreads");
                    if (CollectionUtils.isNotEmpty(nodeValue) && nodeValue.get(0).getValue() != null) {
                        return Integer.parseInt(String.valueOf(nodeValue.get(0).getValue()));
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return 0;
    }

    /**
     * Follows Cluster, then its first Channel, then that Channel's first Receiver. A port
     * attribute with a null value gives an empty string.
     */
    public String getReceiverPort() {
        ConfigurationNode clusterNode = getClusterNode();

        if (null != clusterNode) {
            ConfigurationNode channelNode = clusterNode.getChildren("Channel").get(0);
            if (null != channelNode) {
                ConfigurationNode receiverNode = channelNode.getChildren("Receiver").get(0);
                if (null != receiverNode) {
                    List<ConfigurationNode> attribute = receiverNode.getAttributes("port");
                    Object value = attribute.get(0).getValue();
                    return value == null ? "" : String.valueOf(value);
                }
            }
        }
        return "";
    }

    /**
     * Does nothing when getClusterNode finds no Cluster. Removing before adding leaves the
     * Receiver with a single port attribute.
     */
    public void setReceiverPort(String port) {

        ConfigurationNode clusterNode = getClusterNode();

        if (null != clusterNode) {
            ConfigurationNode channelNode = clusterNode.getChildren("Channel").get(0);
            if (null != channelNode) {
                ConfigurationNode receiverNode = channelNode.getChildren("Receiver").get(0);
                if (null != receiverNode) {
                    receiverNode.removeAttribute("port");
                    receiverNode.addAttribute(new HierarchicalConfiguration.Node("port", port));
                }
            }
        }
    }

    /**
     * Walks from rootNode directly, not through getEngineNode, so it needs a parsed root. It must
     * not be called after close. The port goes on the first Membership of the first Channel.
     */
    public void setMultiCastServicePort(String port) {
        ConfigurationNode node = null;
        if (CollectionUtils.isNotEmpty(rootNode.getChildren("Service"))
                && CollectionUtils.isNotEmpty(rootNode.getChildren("Service").get(0).getChildren("Engine"))
                && null != rootNode.getChildren("Service").get(0).getChildren("Engine").get(0).getChildren("Cluster")
                && null != rootNode.getChildren("Service").get(0).getChildren("Engine").get(0).getChildren("Cluster")
                .get(0).getChildren("Channel")) {
            node = rootNode.getChildren("Service").get(0).getChildren("Engine").get(0).getChildren("Cluster").get(0)
                    .getChildren("Channel").get(0).getChildren("Membership").get(0);
        }
        if (null != node) {
            node.removeAttribute("port");
            node.addAttribute(new HierarchicalConfiguration.Node("port", port));
        }
    }

    /**
     * The base name is always server.xml, whatever configFile is called. For example, if
     * server.xml.1 and server.xml.2 already exist, the result is server.xml.3.
     */
    protected File getBackupFileName() {
        File path = this.configFile.getParentFile();
        String name = "server.xml";
        int index = 1;
        while (new File(path, name + "." + index).exists()) {
            index++;
        }
        return new File(path, name + "." + index);
    }

    /**
     * Synchronized, so two stores on one instance cannot interleave the rename and the write.
     */
    public synchronized void store() throws IOException {
        // Runs first so that quotes in the Valve pattern are already escaped when the tree is
        // turned into text.
        fixAttribute();
        String xmlToStore = this.rootNode.toString();
        // Passing an empty replacement removes the whitespace-only lines left in the tree's text.
        xmlToStore = mergeMultiLines(xmlToStore, "");
        File backupFile = getBackupFileName();
        // The current file takes the backup name before the new text is written. The backup
        // therefore holds the last good content, and the catch below can move it back if writing
        // fails.
        configFile.renameTo(backupFile);
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(xmlToStore);
        } catch (IOException e) {
            // Rolls back only when the backup exists: the partly written file is deleted and the
            // backup returns to the original name. The exception is then rethrown to the caller.
            if (backupFile.exists()) {
                configFile.delete();
                backupFile.renameTo(configFile);
            }
            throw e;
        }
    }

    public static String mergeMultiLines(String multiLineText, String replaceWith) {
        // In multiline mode this removes every run of whitespace-only lines together with their
        // line breaks. For example, "a\n  \nb" becomes "a\nb": \s* takes the two spaces, $ matches
        // before the second \n, and [\n\r]+ removes that break.
        return multiLineText.replaceAll("(?m)^\\s*$[\n\r]{1,}", replaceWith);
    }

    /**
     * Only the first Valve of the first Host is touched. Double quotes in its pattern attribute
     * become &quot; before the tree is written as text.
     */
    protected void fixAttribute() {
        ConfigurationNode node = null;
        String pattern;
        if (rootNode.getChildren("Service") != null && rootNode.getChildren("Service").get(0).getChildren("Engine") != null
                && rootNode.getChildren("Service").get(0).getChildren("Engine").get(0).getChildren("Host") != null) {
            node = rootNode.getChildren("Service").get(0).getChildren("Engine").get(0).getChildren("Host").get(0)
                    .getChildren("Valve").get(0);
        }
        // toString and store both call this, so it can run many times. An already escaped value
        // has no double quotes left and comes through unchanged.
        if (node != null && CollectionUtils.isNotEmpty(node.getAttributes("pattern"))) {
            pattern = (String) node.getAttributes("pattern").get(0).getValue();
            if (pattern != null) {
                pattern = pattern.replaceAll("\"", "&quot;");
                node.removeAttribute("pattern");
                node.addAttribute(new HierarchicalConfiguration.Node("pattern", pattern));
            }
        }
    }

    /**
     * The port attribute here belongs to the root element itself, not to a connector. If it is
     * missing it is added. Otherwise the first existing attribute node's value is changed in
     * place.
     */
    public void setShutdownPort(String port) {
        if (this.rootNode != null) {
            String attribute = "port";
            List<ConfigurationNode> ports = this.rootNode.getAttributes(attribute);
            if (CollectionUtils.isEmpty(ports)) {
                rootNode.addAttribute(new HierarchicalConfiguration.Node(attribute, port));
            }else{
                ports.get(0).setValue(port);
            }
        }
    }

    /**
     * Returns null after close. Otherwise it returns the root element's first port attribute as
     * text.
     */
    public String getShutDownPort() {
        if (this.rootNode != null) {
            return rootNode.getAttributes("port").get(0).getValue().toString();
        }
        return null;
    }

    /**
     * With internal set, any connector whose protocol contains "http" in any case counts, so both
     * HTTP/1.1 and the Http11NioProtocol class match. Otherwise the protocol must contain "AJP" in
     * upper case: "AJP/1.3" matches and "ajp" does not.
     */
    public boolean hasConnectorDefined(boolean internal) {
        Iterator<ConfigurationNode> connectorNodes = null;
        if (rootNode.getChildren("Service") != null) {
            connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector").iterator();
        }
      while (connectorNodes.hasNext()) {
            ConfigurationNode node = connectorNodes.next();
            String protocol = node.getAttributes("protocol").get(0).getValue().toString();
            if (internal) {
                if (protocol.toLowerCase().contains("http")) {
                    return true;
                }
            } else {
                if (protocol.contains("AJP")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setConnectorPort(String port, boolean internal) {
        // When a matching connector exists, only the first one gets the new port and the method
        // returns. Later connectors of the same kind are left alone.
        if (hasConnectorDefined(internal)) {
            Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector")
                    .iterator();
            while (connectorNodes.hasNext()) {
                ConfigurationNode node = connectorNodes.next();
                String protocol = node.getAttributes("protocol").get(0).getValue().toString();
                if (internal) {
                    if (protocol.toLowerCase().contains("http")) {
                        node.removeAttribute("port");
                        node.addAttribute(new HierarchicalConfiguration.Node("port", port));
                        return;
                    }
                } else {
                    if (protocol.contains("AJP")) {
                        node.removeAttribute("port");
                        node.addAttribute(new HierarchicalConfiguration.Node("port", port));
                        return;
                    }
                }
            }
        } else {
            ConfigurationNode serviceNode = rootNode.getChildren("Service").get(0);
            // The node is attached to the tree as a child of the first Service node.
            ConfigurationNode connectorNode = new HierarchicalConfiguration.Node("Connector");
            serviceNode.addChild(connectorNode);
            // A new connector always gets connectionTimeout 20000 and redirectPort 8443. The
            // internal kind also gets the NIO protocol class and the executor name
            // tomcatThreadPool. Whether an Executor with that name exists is not checked.
            connectorNode.addAttribute(new HierarchicalConfiguration.Node("connectionTimeout", "20000"));
            connectorNode.addAttribute(new HierarchicalConfiguration.Node("port", port));
            connectorNode.addAttribute(new HierarchicalConfiguration.Node("redirectPort", "8443"));
            if (internal) {
                connectorNode.addAttribute(
                        new HierarchicalConfiguration.Node("protocol", "org.apache.coyote.http11.Http11NioProtocol"));
                connectorNode.addAttribute(new HierarchicalConfiguration.Node("executor", "tomcatThreadPool"));

            } else {
                connectorNode.addAttribute(new HierarchicalConfiguration.Node("protocol", "AJP/1.3"));
            }

        }
    }

    /**
     * With no argument the AJP connector's port is returned.
     */
    public String getConnectorPort() {
        return getConnectorPort(false);
    }

    /**
     * Uses the same protocol tests as hasConnectorDefined and returns the port of the first
     * connector that matches. An empty string means none matched.
     */
    public String getConnectorPort(boolean internal) {
        Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector")
                .iterator();
        while (connectorNodes.hasNext()) {
            ConfigurationNode node = connectorNodes.next();
            String protocol = node.getAttributes("protocol").get(0).getValue().toString();
            if (internal) {
                if (protocol.toLowerCase().contains("http")) {
                    return node.getAttributes("port").get(0).getValue().toString();
                }
            } else {
                if (protocol.contains("AJP")) {
                    return node.getAttributes("port").get(0).getValue().toString();
                }
            }
        }
        return "";
    }

    /**
     * The port text is compared ignoring case. The first connector with that port decides: no
     * secure attribute gives false, and otherwise Boolean.parseBoolean applies, so secure="TRUE"
     * gives true and "yes" gives false.
     */
    public boolean isSecure(String port) {
        Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector")
                .iterator();

        while (connectorNodes.hasNext()) {
            ConfigurationNode node = connectorNodes.next();
            if (node.getAttributes("port").get(0).getValue().toString().equalsIgnoreCase(port)) {
                List<ConfigurationNode> secureAttributes = node.getAttributes("secure");
                if (CollectionUtils.isEmpty(secureAttributes)) {
                    return false;
                }
                String secure = secureAttributes.get(0).getValue().toString();
                if (secure != null) {
                    return Boolean.parseBoolean(secure);
                }
            }
        }
        return false;
    }

    /**
     * Unlike setConnectorPort, this rewrites redirectPort on every Connector of the first Service.
     */
    public void setRedirectPort(String port) {
        Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector")
                .iterator();
        while (connectorNodes.hasNext()) {
            ConfigurationNode node = connectorNodes.next();
            node.removeAttribute("redirectPort");
            node.addAttribute(new HierarchicalConfiguration.Node("redirectPort", port));
        }
    }

    /**
     * The loop returns on its first pass, so this is the first connector's redirectPort. The
     * result is null if there is no connector or if any exception is thrown, which is logged.
     */
    public String getRedirectPort() {
        try {
            Iterator<ConfigurationNode> connectorNodes = rootNode.getChildren("Service").get(0).getChildren("Connector")
                    .iterator();

            while (connectorNodes.hasNext()) {
                ConfigurationNode node = connectorNodes.next();
                return node.getAttributes("redirectPort").get(0).getValue().toString();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Replaces any existing jvmRoute on the first Engine of the first Service.
     */
    public void addJvmRoute(String jvmRoute) {
        getEngineNode().removeAttribute("jvmRoute");
        getEngineNode().addAttribute(new HierarchicalConfiguration.Node("jvmRoute", jvmRoute));
    }

    public String getJvmRoute() {
        if (this.rootNode != null) {
            return getEngineNode().getAttributes("jvmRoute").get(0).getValue().toString();
        }
        return null;
    }

    /**
     * Returns null when there is no Service or the first Service has no Engine. Callers such as
     * getMultiCastServicePort check for that null.
     */
    protected ConfigurationNode getEngineNode() {
        return CollectionUtils.isNotEmpty(rootNode.getChildren("Service"))
                && CollectionUtils.isNotEmpty(rootNode.getChildren("Service").get(0).getChildren("Engine"))
                ? rootNode.getChildren("Service").get(0).getChildren("Engine").get(0) : null;
    }

    /**
     * Returns the first Cluster under the first Engine of the first Service, or null when there is
     * no Service or no Cluster.
     */
    protected ConfigurationNode getClusterNode() {
        return CollectionUtils.isNotEmpty(rootNode.getChildren("Service"))
                && CollectionUtils.isNotEmpty(rootNode.getChildren("Service").get(0).getChildren("Engine").get(0)
                .getChildren("Cluster"))
                ? rootNode.getChildren("Service").get(0).getChildren("Engine").get(0).getChildren("Cluster").get(0) : null;
    }

    @Override
    public String toString() {
        // Has a side effect: it rewrites the Valve pattern attribute in the tree before the text
        // is produced.
        fixAttribute();
        return this.rootNode.toString();
    }

    /**
     * Only rootNode is cleared. configuration stays, so saveXml and the map-based methods keep
     * working, while methods that check rootNode return their empty results.
     */
    public void close() {
        this.rootNode = null;
    }

    /**
     * Saves through the configuration object, unlike store. No backup is made and fixAttribute is
     * not run. A failure is shown through MessageHandler and reported as false.
     */
    public boolean saveXml() {
        try {
            this.configuration.save();
        } catch (ConfigurationException e) {
            MessageHandler.getInstance().showError(e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * Picks the Service whose name attribute equals "Catalina", not simply the first Service. It
     * then takes the first Connector whose protocol equals protocolName exactly and copies all its
     * attributes as name to value. The map is empty if either lookup fails.
     */
    public Map<String, Object> getProtocolConnector(String protocolName) {
        Map<String, Object> map = new HashMap<>();
        List<ConfigurationNode> configurationNodes = this.configuration.getRoot().getChildren("Service");
        if (CollectionUtils.isNotEmpty(configurationNodes)) {
            Optional<ConfigurationNode> optionalServiceNode = configurationNodes.stream().filter(configurationNode -> {
                List<ConfigurationNode> names = configurationNode.getAttributes("name");
                return CollectionUtils.isNotEmpty(names) && "Catalina".equals(names.get(0).getValue());
            }).findFirst();

            optionalServiceNode.ifPresent(serviceNode -> {
                List<ConfigurationNode> connectors = serviceNode.getChildren("Connector");
                if (CollectionUtils.isNotEmpty(connectors)) {
                    Optional<ConfigurationNode> optionalHttpNode = connectors.stream().filter(configurationNode -> {
                        List<ConfigurationNode> protocols = configurationNode.getAttributes("protocol");
                        return CollectionUtils.isNotEmpty(protocols) && protocolName.equals(protocols.get(0).getValue());
                    }).findFirst();
                    optionalHttpNode.ifPresent(httpNode -> {
                        for (ConfigurationNode configurationNode : httpNode.getAttributes()) {
                            map.put(configurationNode.getName(), configurationNode.getValue());
                        }
                    });
                }
            });
        }
        return map;
    }

    /**
     * Finds the same connector as getProtocolConnector. All of its attributes are removed and then
     * rebuilt from the map, so any attribute missing from the map is dropped. Child elements are
     * not touched.
     */
    public void setProtocolConnector(String protocolName, Map<String, Object> map) {
        List<ConfigurationNode> configurationNodes = this.configuration.getRoot().getChildren("Service");
        if (CollectionUtils.isNotEmpty(configurationNodes)) {
            Optional<ConfigurationNode> optionalServiceNode = configurationNodes.stream().filter(configurationNode -> {
                List<ConfigurationNode> names = configurationNode.getAttributes("name");
                return CollectionUtils.isNotEmpty(names) && "Catalina".equals(names.get(0).getValue());
            }).findFirst();

            optionalServiceNode.ifPresent(serviceNode -> {
                List<ConfigurationNode> connectors = serviceNode.getChildren("Connector");
                if (CollectionUtils.isNotEmpty(connectors)) {
                    Optional<ConfigurationNode> optionalHttpNode = connectors.stream().filter(configurationNode -> {
                        List<ConfigurationNode> protocols = configurationNode.getAttributes("protocol");
                        return CollectionUtils.isNotEmpty(protocols) && protocolName.equals(protocols.get(0).getValue());
                    }).findFirst();
                    optionalHttpNode.ifPresent(httpNode -> {
                        httpNode.removeAttributes();
                        map.forEach((key, value) -> httpNode.addAttribute(new HierarchicalConfiguration.Node(key,value)));

                    });
                }
            });
        }

    }

    /**
     * Selects the first Catalina connector whose scheme attribute is exactly "https" and returns
     * all of its attributes. The map is empty if there is none.
     */
    public Map<String, Object> getHttps(){
        Map<String, Object> map = new HashMap<>();
        List<ConfigurationNode> configurationNodes = this.configuration.getRoot().getChildren("Service");
        if (CollectionUtils.isNotEmpty(configurationNodes)) {
            Optional<ConfigurationNode> optionalServiceNode = configurationNodes.stream().filter(configurationNode -> {
                List<ConfigurationNode> names = configurationNode.getAttributes("name");
                return CollectionUtils.isNotEmpty(names) && "Catalina".equals(names.get(0).getValue());
            }).findFirst();

            optionalServiceNode.ifPresent(serviceNode -> {
                List<ConfigurationNode> connectors = serviceNode.getChildren("Connector");
                if (CollectionUtils.isNotEmpty(connectors)) {
                    Optional<ConfigurationNode> optionalHttpNode = connectors.stream().filter(configurationNode -> {
                        List<ConfigurationNode> schemes = configurationNode.getAttributes("scheme");
                        return CollectionUtils.isNotEmpty(schemes) && "https".equals(schemes.get(0).getValue());
                    }).findFirst();
                    optionalHttpNode.ifPresent(httpNode -> {
                        for (ConfigurationNode configurationNode : httpNode.getAttributes()) {
                            map.put(configurationNode.getName(), configurationNode.getValue());
                        }
                    });
                }
            });
        }
        return map;
    }

    /**
     * Reads only the location, password and type attributes of the first Certificate in the first
     * SSLHostConfig of the HTTPS connector. Any step that finds nothing leaves those keys absent,
     * and the defaults below fill them in.
     */
    public Map<String, Object> getSSlConfig() {
        Map<String, Object> map = new HashMap<>();
        List<ConfigurationNode> configurationNodes = this.configuration.getRoot().getChildren("Service");
        if (CollectionUtils.isNotEmpty(configurationNodes)) {
            Optional<ConfigurationNode> optionalServiceNode = configurationNodes.stream().filter(configurationNode -> {
                List<ConfigurationNode> names = configurationNode.getAttributes("name");
                return CollectionUtils.isNotEmpty(names) && "Catalina".equals(names.get(0).getValue());
            }).findFirst();

            optionalServiceNode.ifPresent(serviceNode -> {
                List<ConfigurationNode> connectors = serviceNode.getChildren("Connector");
                if (CollectionUtils.isNotEmpty(connectors)) {
                    Optional<ConfigurationNode> optionalHttpNode = connectors.stream().filter(configurationNode -> {
                        List<ConfigurationNode> schemes = configurationNode.getAttributes("scheme");
                        return CollectionUtils.isNotEmpty(schemes) && "https".equals(schemes.get(0).getValue());
                    }).findFirst();
                    optionalHttpNode.ifPresent(httpNode -> {
                        List<ConfigurationNode> sslHostConfigs = httpNode.getChildren("SSLHostConfig");
                        if (CollectionUtils.isNotEmpty(sslHostConfigs)){
                            Optional<ConfigurationNode> optionalSslHostConfig = sslHostConfigs.stream().findFirst();
                            optionalSslHostConfig.ifPresent(sslHostConfig -> {
                                List<ConfigurationNode> certificates = sslHostConfig.getChildren("Certificate");
                                if (CollectionUtils.isNotEmpty(certificates)) {
                                    Optional<ConfigurationNode> optionalCertificate = certificates.stream().findFirst();
                                    optionalCertificate.ifPresent(certificate -> {
                                        for (ConfigurationNode certAttribute : certificate.getAttributes()) {
                                            if (CERTIFICATE_LOCATION.equals(certAttribute.getName()) || CERTIFICATE_PASSWORD.equals(certAttribute.getName()) || ALGORITHM.equals(certAttribute.getName())) {
                                                map.put(certAttribute.getName(), certAttribute.getValue());
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
        // put, not putIfAbsent, so both flags are false whatever the file contains. A missing type
        // becomes "RSA", and a missing location or password becomes an empty string.
        map.put(ENABLED_HTTPS,false);
        map.put(ENABLED_HTTP,false);
        map.putIfAbsent(CERTIFICATE_LOCATION,"");
        map.putIfAbsent(CERTIFICATE_PASSWORD,"");
        map.putIfAbsent(ALGORITHM,RSA);
        return map;
    }

    /**
     * Unlike setProtocolConnector, this merges: each key in the map replaces that attribute on the
     * HTTPS connector, and attributes not named in the map are kept.
     */
    public void setHttps(Map<String, Object> map){
        List<ConfigurationNode> configurationNodes = this.configuration.getRoot().getChildren("Service");
        if (CollectionUtils.isNotEmpty(configurationNodes)) {
            Optional<ConfigurationNode> optionalServiceNode = configurationNodes.stream().filter(configurationNode -> {
                List<ConfigurationNode> names = configurationNode.getAttributes("name");
                return CollectionUtils.isNotEmpty(names) && "Catalina".equals(names.get(0).getValue());
            }).findFirst();

            optionalServiceNode.ifPresent(serviceNode -> {
                List<ConfigurationNode> connectors = serviceNode.getChildren("Connector");
                if (CollectionUtils.isNotEmpty(connectors)) {
                    Optional<ConfigurationNode> optionalHttpNode = connectors.stream().filter(configurationNode -> {
                        List<ConfigurationNode> schemes = configurationNode.getAttributes("scheme");
                        return CollectionUtils.isNotEmpty(schemes) && "https".equals(schemes.get(0).getValue());
                    }).findFirst();
                    optionalHttpNode.ifPresent(httpNode -> {
                        map.forEach((key, value) -> {
                            httpNode.removeAttribute(key);
                            httpNode.addAttribute(new HierarchicalConfiguration.Node(key, value));
                        });
                    });
                }
            });
        }

    }

    /**
     * Same numbering as getBackupFileName, but based on the full path given. For example, if
     * conf/server.xml.1 exists, the result is 2.
     */
    private int getBackupFileIndex(String fileName){
        int index = 1;
        while (new File(fileName + "." + index).exists()) {
            index++;
        }
        return index;
    }

    /**
     * Check to see if a socket can be opened for the specified port on the
     * current machine.
     *
     * @param portNum the TCP/IP port number to lookup.
     *
     * @return True if available; False if unable
     */
    private boolean isPortAvailable(int portNum) {
        Boolean available;
        // With no security manager the port is probed directly. Otherwise the probe runs inside
        // doPrivileged.
        if (System.getSecurityManager() == null) {
            return isPortAvailableHelper(portNum);
        }
        try {
            available = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
                @Override
                public Boolean run() throws Exception {
                    return isPortAvailableHelper(portNum);
                }
            });
        } catch (PrivilegedActionException ex) {
            // A checked exception from the privileged block counts as available, so the scan in
            // updateServerSslFile stops at this port.
            available = true;
        }

        return available.booleanValue();
    }

    /**
     * Tries to bind a server socket to the port and closes it right away. Success means the port
     * was free at that moment. An IOException, such as the port already being bound, means it was
     * not.
     */
    private boolean isPortAvailableHelper(int port) {
        ServerSocket socket = null;
        boolean available = false;

        try {
            socket = new ServerSocket(port);
            available = true;
        } catch (IOException e) {
            available = false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException iox) {
                    // ignored, the port check result is already known
                }
            }
        }

        return available;
    }

    /**
     * & is replaced first so that the entities made by the later replacements are not escaped
     * again. For example, a"b&c becomes a"b&amp;c and then a&quot;b&amp;c. Doing the quote first
     * would turn &quot; into &amp;quot;.
     */
    private static String escapeXmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Rewrites the server XML file line by line, commenting or uncommenting the HTTPS and HTTP
     * connectors and replacing the certificate element. The original file is kept as a numbered backup.
     */
    public void updateServerSslFile(String serverXmlPath, String certificatePath, String certificatePassword, String certificateAlgorithm,
            boolean enableHttps,boolean enableHttp) throws IOException {

        List<String> newLines = new ArrayList<>();
        // True from the HTTPS connector's opening line until its next </Connector> line, so only
        // that closing tag gets or loses the comment close marker.
        boolean inHttpsConnector = false;

        // Works on raw text lines, not the parsed tree, so each connector's opening tag,
        // certificate element and closing tag must each sit on a line of its own for the patterns
        // to match. A tag that a save wrapped onto a line per attribute is first joined back
        // onto one line.
        for (String line : Files.readString(Paths.get(serverXmlPath)).replaceAll("\\R\\s+(?=[\\w:.-]+=\")", " ").split("\\R")) {
            // The HTTPS test runs before the HTTP one, so a line matching both is treated only as
            // the HTTPS connector. Like getSSlConfig, it needs scheme="https", so a plain HTTP
            // connector with the NIO protocol class is not taken for it.
            if (HTTPS_PATTERN.matcher(line).find()) {
                inHttpsConnector = true;
                if (enableHttps) {
                    // Enabling removes only the opening marker from this line. The closing marker
                    // is removed when the connector's </Connector> line is reached.
                    if (line.contains(XML_COMMENT_OPEN)) {
                        line = line.replace(XML_COMMENT_OPEN,"");
                    }
                    // Scans upward from 8443 for the first port that can be bound. If 8443 is
                    // taken and 8444 is free, the line gets port="8444".
                    int httpsPort = 8443;
                    while (!isPortAvailable(httpsPort)) {
                        httpsPort++;
                    }
                    // The match is case-sensitive, so a redirectPort attribute on the same line
                    // (capital P) is not rewritten.
                    line = line.replaceAll("port=\"\\d+\"", "port=\"" + httpsPort + "\"");
                } else {
                    // Disabling prefixes the marker only once. The matching close marker is
                    // appended at the connector's </Connector> line.
                    if (!line.contains(XML_COMMENT_OPEN)) {
                        line = XML_COMMENT_OPEN + line;
                    }
                }
                newLines.add(line);
            } else if (CERTIFICATE_PATTERN.matcher(line).find() && !certificatePath.isEmpty()) {
                // The whole certificate line is replaced, so any other attributes on that element
                // are dropped. Values are escaped so that quotes or angle brackets in a path or
                // password cannot break the attribute syntax. An empty path (getSSlConfig's
                // default while the HTTPS connector is commented out) keeps the line as it is.
                String certificateString = "<" + "Certificate " + CERTIFICATE_LOCATION + "=" + "\"" + escapeXmlAttribute(certificatePath) + "\" " + CERTIFICATE_PASSWORD + "=" + "\""
                        + escapeXmlAttribute(certificatePassword) + "\" "+ALGORITHM+"=\""+escapeXmlAttribute(certificateAlgorithm) +"\" />";
                newLines.add(certificateString);
            } else  if (inHttpsConnector && line.contains("</Connector>")) {
                // Enabling strips the close marker from this line. Disabling appends it unless it
                // is already there, so repeated runs do not stack markers.
                inHttpsConnector = false;
                if (enableHttps) {
                    line = line.replace(XML_COMMENT_CLOSE,"");
                }
                else{
                    if (!line.contains(XML_COMMENT_CLOSE)) {
                        line = line + XML_COMMENT_CLOSE;
                    }
                }
                newLines.add(line);
            } else if(HTTP_PATTERN.matcher(line).find()){
                // The HTTP connector is handled as a single self-closing line. Enabling strips
                // both markers. Disabling wraps it, so a line with port="8500" and
                // protocol="HTTP/1.1" ending in "/>" becomes "<!--" + that line + "-->", with the
                // close marker put right after "/>".
                if(enableHttp){
                    line = line.replace(XML_COMMENT_OPEN,"");
                    line = line.replace(XML_COMMENT_CLOSE,"");
                }
                else{
                    if (!line.contains(XML_COMMENT_OPEN)) {
                        line = XML_COMMENT_OPEN + line;
                        line = line.replace("/>","/>"+XML_COMMENT_CLOSE);
                    }
                }
                newLines.add(line);
            }
            else {
                newLines.add(line);
            }
        }

        // The original text is copied to the first free numbered name before it is overwritten.
        // Files.copy refuses an existing target, and the index chosen above is one that does not
        // exist yet.
        int backupIndex = getBackupFileIndex(serverXmlPath);

        Files.copy(Paths.get(serverXmlPath), Paths.get(serverXmlPath + "." + backupIndex));
        // Files.write ends each line with the platform line separator, so the file's original line
        // endings are not kept.
        Files.write(Paths.get(serverXmlPath), newLines, StandardCharsets.UTF_8);
    }

}
