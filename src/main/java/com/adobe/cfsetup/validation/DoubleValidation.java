/*
 * Checks that a value converts to a double and, when a range criteria string is set, that the
 * value falls inside it. The range test is delegated to one RangeValidation instance held by each
 * validator.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.Util;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DoubleValidation extends ValidationDetails {

    private String validationCriteria;
    private RangeValidation rangeValidation = new RangeValidation();

    @Override
    public boolean validate(Object value) {
        try{
            // Null or empty input is accepted before any conversion or range check.
            if(Objects.nonNull(value) && StringUtils.isNotEmpty(String.valueOf(value))){
                Util.getValueByType("double", value);
            }else {
                return true;
            }
            // With one argument isNoneBlank behaves like isNotBlank, so a null or blank criteria
            // skips the range test.
            if(!StringUtils.isNoneBlank(validationCriteria)){
                return true;
            }
            // The criteria is copied into the range checker on every call, so a change made
            // through setValidationCriteria takes effect on the next call.
            rangeValidation.setValidationCriteria(validationCriteria);
            return rangeValidation.validate(value);
        }catch (Exception e){
            errorMessage = e.getMessage();
            return false;
        }
    }

    public String getValidationCriteria() {
        return validationCriteria;
    }

    public void setValidationCriteria(String validationCriteria) {
        this.validationCriteria = validationCriteria;
    }

}
