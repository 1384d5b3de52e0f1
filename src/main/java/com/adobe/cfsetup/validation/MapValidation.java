/*
 * Restricts a value to the keys of a configured map, comparing strings case-insensitively.
 * setValidationCriteria keeps the map as given and also builds an uppercase-keyed copy that
 * validate looks values up in, while printError lists the original keys sorted. The setter must
 * have run before validate, since the copy starts out null.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.MapUtils;

@JsonTypeName("MAP")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MapValidation extends ValidationDetails {

    private Map<Object,Object> validationCriteria;
    /**
     * String keys are uppercased, so keys that differ only in case collapse into one entry.
     */
    private Map<Object,Object> caseInsensitiveValidationCriteria;

    @Override
    public boolean validate(Object value) {
        if(CommandName.IMPORT.equals(AbstractCommand.commandName))
            return true;
        // String input is uppercased to match the copy, so "true" matches a key "True"; a
        // non-string value must equal a key exactly.
        boolean valid = caseInsensitiveValidationCriteria.containsKey(value instanceof String ? ((String)value).toUpperCase():value);
        return valid;
    }

    public Map<Object, Object> getValidationCriteria() {
        return validationCriteria;
    }

    public Map<Object, Object> getCaseInsensitiveValidationCriteria() {
        return caseInsensitiveValidationCriteria;
    }

    public void setValidationCriteria(Map<Object, Object> validationCriteria) {
        // A null or empty map leaves an empty copy, so every value then fails validate outside
        // IMPORT.
        caseInsensitiveValidationCriteria = new HashMap<>();
        if(MapUtils.isNotEmpty(validationCriteria)){
            validationCriteria.forEach((k,v)->{
                if(k instanceof String){
                    caseInsensitiveValidationCriteria.put(((String)k).toUpperCase(),v);
                }else{
                    caseInsensitiveValidationCriteria.put(k,v);
                }
            });
        }
        this.validationCriteria = validationCriteria;
    }

    public void printError(String settingName){
        // TreeMap sorts the keys in natural order, so they must be non-null and mutually
        // comparable.
        Map map = new TreeMap<>(validationCriteria);
        Util.printAllowedValues(settingName, map.keySet());
    }
}
