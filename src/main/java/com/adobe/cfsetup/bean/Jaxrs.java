package com.adobe.cfsetup.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One REST application as given to an add: its root path, mapping, host and whether it is the
 * default application for that host.
 */
public class Jaxrs {
    /**
     * Strings are null and isDefault false until set.
     */
    private String rootpath;
    private String mapping;
    private String host;
    /**
     * Binds the JSON key "isDefault"; from the accessors isDefault() and setDefault() alone
     * Jackson would derive the name "default".
     */
    @JsonProperty("isDefault")
    private boolean isDefault;

    public String getRootpath() {
        return rootpath;
    }

    public void setRootpath(String rootpath) {
        this.rootpath = rootpath;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
