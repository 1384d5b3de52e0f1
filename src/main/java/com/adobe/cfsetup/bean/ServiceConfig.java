/*
 * A plain holder of six values, each read and written through its getter and setter with no
 * checks, so any field stays null until it is set and every setter accepts null.
 */
package com.adobe.cfsetup.bean;

import java.util.List;
import java.util.Map;

/**
 * A GraphQL service entry as filled from user input before it is written to the service
 * configuration file.
 */
public class ServiceConfig {
    private String serviceName;
    private String rootPackageName;
    private String serviceUrl;
    private String schemaPath;
    /**
     * The setter stores the caller's map itself, not a copy, so later changes to that map show
     * through getHeaders.
     */
    private Map<String, String> headers;
    /**
     * The same holds for this list: setCustomTypes keeps the given reference and getCustomTypes
     * returns it as it is.
     */
    private List<String> customTypes;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRootPackageName() {
        return rootPackageName;
    }

    public void setRootPackageName(String rootPackageName) {
        this.rootPackageName = rootPackageName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getSchemaPath() {
        return schemaPath;
    }

    public void setSchemaPath(String schemaPath) {
        this.schemaPath = schemaPath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<String> getCustomTypes() {
        return customTypes;
    }

    public void setCustomTypes(List<String> customTypes) {
        this.customTypes = customTypes;
    }
}
