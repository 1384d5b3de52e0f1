package com.adobe.cfsetup.settings.simple.pojo;

/**
 * Name and value of a setting; subclasses render it as the XML of its value type.
 */
public class XMLNode {
    private String name;
    private String value;

    /**
     * Name and value are fixed here; the class has no setters.
     */
    public XMLNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
