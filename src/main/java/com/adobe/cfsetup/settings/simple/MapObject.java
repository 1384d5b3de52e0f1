package com.adobe.cfsetup.settings.simple;

/**
 * A setting's value together with the XML node path it was read from, so a change is written back
 * to the same node.
 */
public class MapObject {
    private String value;
    private String nodePath;

    /**
     * nodePath is fixed here and has no setter, so only the value can change, and a change is
     * written back to the node it came from.
     */
    public MapObject(String value, String nodePath) {
        this.value = value;
        this.nodePath = nodePath;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNodePath() {
        return nodePath;
    }
}
