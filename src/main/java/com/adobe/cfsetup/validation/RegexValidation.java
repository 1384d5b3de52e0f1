/*
 * Accepts a value whose text fully matches the configured regular expression, or any value when no
 * expression is set.
 */
package com.adobe.cfsetup.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@JsonTypeName("REGEX")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegexValidation extends ValidationDetails {

    private String validationCriteria;

    public void setValidationCriteria(String validationCriteria) {
        this.validationCriteria = validationCriteria;
    }

    @Override
    public boolean validate(Object value) {
        // A null value becomes the text "null" before matching.
        String strValue = String.valueOf(value);
        if(StringUtils.isBlank(validationCriteria)){
            return true;
        }
        // Pattern.matches needs the whole string to match, so "[0-9]+" rejects "12a". A malformed
        // pattern throws PatternSyntaxException to the caller.
        if(Pattern.matches(validationCriteria, strValue)){
            return true;
        } else {
            return false;
        }
    }

}
