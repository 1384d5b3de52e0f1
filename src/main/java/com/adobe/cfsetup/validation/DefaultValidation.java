/*
 * Fallback validator registered under the name NA: it casts the value according to the declared
 * type and then accepts it.
 */
package com.adobe.cfsetup.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("NA")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefaultValidation extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        Object v = value;
        // Switches on getType(), so "number" and "double" both take the double cast and unlisted
        // types are left uncast. The method returns true whenever the cast returns, and anything
        // the cast throws is not caught here.
        switch(getType()) {
            case "int":
                v = coldfusion.runtime.Cast._int(value);
                break;
            case "string":
                v = coldfusion.runtime.Cast._String(value);
                break;
            case "double":
            case "number":
                v = coldfusion.runtime.Cast._double(value);
                break;
            case "boolean":
                v = coldfusion.runtime.Cast._boolean(value);
                break;
            default :
                break;
        }
        return true;
    }

}
