/*
 * Base type for per-setting validators that Jackson reads from JSON. The validationType property
 * picks which subclass is created, and the remaining properties fill the shared metadata fields
 * below. Each subclass implements validate and may store text in errorMessage, which callers read
 * back through getErrorMessage after a failed check; some subclasses override that getter to build
 * the text. Alongside its rule, each instance carries setting metadata such as the type, the
 * default value, dependencies and several flags.
 */
package com.adobe.cfsetup.validation;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

/**
 * Type names are matched against the names registered below, so a JSON object with
 * "validationType": "RANGE" becomes a RangeValidation.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,property = "validationType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = DefaultValidation.class, name = "NA"),
        @JsonSubTypes.Type(value = RegexValidation.class, name = "REGEX"),
        @JsonSubTypes.Type(value = MapValidation.class, name = "MAP"),
        @JsonSubTypes.Type(value = IPValidation.class, name = "IP"),
        @JsonSubTypes.Type(value = IntValidation.class, name = "INT"),
        @JsonSubTypes.Type(value = DoubleValidation.class, name = "DOUBLE"),
        @JsonSubTypes.Type(value = BooleanValidation.class, name = "BOOLEAN"),
        @JsonSubTypes.Type(value = RangeValidation.class, name = "RANGE"),
        @JsonSubTypes.Type(value = DirectoryValidation.class, name = "DIRECTORY"),
        @JsonSubTypes.Type(value = FilePathValidation.class, name = "FILEPATH"),
        @JsonSubTypes.Type(value = FilePermissionValidation.class, name = "FILEPERMISSION"),
        @JsonSubTypes.Type(value = UrlValidation.class, name = "URL"),
        @JsonSubTypes.Type(value = TimeValidation.class, name = "TIME")
})
public abstract class ValidationDetails {
    // Declared value type; DefaultValidation switches on it using names such as "int", "string",
    // "double", "number" and "boolean".
    private String type;
    private String validationType;
    private String comment;
    // Protected so that subclasses can record a failure reason from validate. None of the
    // subclasses here clears it after a successful check, so text from an earlier call can remain.
    protected String errorMessage;
    private boolean required;
    private Object defaultValue;
    // Keyed by name, with each entry holding must, must_not and should lists of strings.
    private Map<String, DependencyInfo> dependency;
    private String displayType;
    private boolean restricted;
    private boolean servicekey;
    private String external;
    private boolean encrypted;
    private boolean serviceIndependent;
    private boolean list;

    public boolean isServiceIndependent() {
        return serviceIndependent;
    }

    public void setServiceIndependent(boolean serviceIndependent) {
        this.serviceIndependent = serviceIndependent;
    }

    public String getExternal() {
        return external;
    }

    public void setExternal(String external) {
        this.external = external;
    }

    public boolean isServicekey() {
        return servicekey;
    }

    public void setServicekey(boolean servicekey) {
        this.servicekey = servicekey;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    // Returns true when the value passes; a failing implementation may set errorMessage first, and
    // several implementations accept null or empty input outright.
    public abstract boolean validate(Object value);



    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValidationType() {
        return validationType;
    }

    public void setValidationType(String validationType) {
        this.validationType = validationType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Map<String, DependencyInfo> getDependency() {
        return dependency;
    }

    public void setDependency(Map<String, DependencyInfo> dependency) {
        this.dependency = dependency;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    // Returns whatever the last validate stored, possibly null; IntValidation and RangeValidation
    // override it.
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isList() {
        return list;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    // Plain bean holding three lists of strings, read and written through these accessors.
    static class DependencyInfo {
        private List<String> must;
        private List<String> must_not;
        private List<String> should;

        public List<String> getMust() {
            return must;
        }

        public void setMust(List<String> must) {
            this.must = must;
        }

        public List<String> getMust_not() {
            return must_not;
        }

        public void setMust_not(List<String> must_not) {
            this.must_not = must_not;
        }

        public List<String> getShould() {
            return should;
        }

        public void setShould(List<String> should) {
            this.should = should;
        }

    }
}
