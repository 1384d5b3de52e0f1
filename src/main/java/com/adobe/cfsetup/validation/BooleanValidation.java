/*
 * Checks that a setting value converts to a boolean through Util.getValueByType, and keeps the
 * conversion's exception message when it fails.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.Util;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BooleanValidation extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        try{
            // Null or empty text counts as valid. For other input only whether the conversion
            // throws matters, since its result is not kept.
            if(Objects.nonNull(value) && StringUtils.isNotEmpty(String.valueOf(value)))
                Util.getValueByType("boolean", value);
            return true;
        }catch (Exception e){
            errorMessage = e.getMessage();
            return false;
        }
    }

}
