package coldfusion.tagext.language;

import coldfusion.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The registry store used where no native registry is available: keys (backslash-separated
 * paths such as HKEY_LOCAL_MACHINE\SOFTWARE\ODBC) holding named, typed values, kept in an XML
 * file:
 * <pre>
 * &lt;registry&gt;&lt;key name="HKEY_LOCAL_MACHINE"&gt;&lt;value name="X" type="STRING"&gt;text&lt;/value&gt;...
 * </pre>
 * Key and value names are matched ignoring case. After load, every change is written back to the
 * loaded file at once.
 */
public class RegMgr {
    private static final RegMgr instance = new RegMgr();

    private Document doc;
    private File file;

    public static RegMgr getInstance() {
        return instance;
    }

    /**
     * Reads the store from the file; a missing file gives an empty store.
     */
    public synchronized void load(File rfile) {
        file = rfile;
        try {
            if (rfile.exists()) {
                doc = XMLUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(rfile);
                stripWhitespace(doc.getDocumentElement());
            } else {
                doc = XMLUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
                doc.appendChild(doc.createElement("registry"));
            }
        } catch (Exception e) {
            throw new RegistryException(e);
        }
    }

    public synchronized void store(File rfile) {
        if (doc == null)
            return;
        rfile.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(rfile)) {
            new XMLSerializer(out, new OutputFormat("xml", "UTF-8", true)).serialize(doc);
        } catch (IOException e) {
            throw new RegistryException(e);
        }
    }

    /**
     * Type "KEY" creates the key branch\entry; any other type sets the value entry of the key
     * branch (value null is stored as ""). Missing keys on the way are created.
     */
    public synchronized void set(String branch, String entry, String value, String type) {
        Element key = findKey(branch, true);
        if ("KEY".equalsIgnoreCase(type)) {
            findChild(key, "key", entry, true);
        } else {
            Element val = findChild(key, "value", entry, true);
            val.setAttribute("type", type);
            val.setTextContent(value == null ? "" : value);
        }
        save();
    }

    /**
     * The text of the value entry of key branch, or null when either is missing.
     */
    public synchronized Object get(String branch, String entry, String type) {
        Element key = findKey(branch, false);
        Element val = key == null ? null : findChild(key, "value", entry, false);
        return val == null ? null : val.getTextContent();
    }

    /**
     * Removes the value entry of key branch, or else its subkey entry with all it holds.
     */
    public synchronized void delete(String branch, String entry) throws NodeNotFoundException {
        Element key = findKey(branch, false);
        Element target = key == null ? null : findChild(key, "value", entry, false);
        if (target == null && key != null)
            target = findChild(key, "key", entry, false);
        if (target == null)
            throw new NodeNotFoundException(branch + "\\" + entry);
        key.removeChild(target);
        save();
    }

    private void save() {
        if (file != null)
            store(file);
    }

    private Element findKey(String branch, boolean create) {
        if (doc == null)
            throw new RegistryException("The registry is not loaded.");
        Element key = doc.getDocumentElement();
        for (String name : branch.split("\\\\")) {
            if (name.isEmpty())
                continue;
            key = findChild(key, "key", name, create);
            if (key == null)
                return null;
        }
        return key;
    }

    private Element findChild(Element parent, String tag, String name, boolean create) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())
                    && name.equalsIgnoreCase(((Element) n).getAttribute("name")))
                return (Element) n;
        }
        if (!create)
            return null;
        Element child = doc.createElement(tag);
        child.setAttribute("name", name);
        parent.appendChild(child);
        return child;
    }

    /** Drops the indentation between keys, so the file is not indented twice when written. */
    private static void stripWhitespace(Element key) {
        Node n = key.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
                key.removeChild(n);
            else if (n instanceof Element && "key".equals(n.getNodeName()))
                stripWhitespace((Element) n);
            n = next;
        }
    }
}
