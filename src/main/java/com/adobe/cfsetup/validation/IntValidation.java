/*
 * Checks that a value converts to an int and, when a range criteria is set, that the value lies in
 * that range. The error text is produced by the RangeValidation held by this validator.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.Util;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IntValidation extends ValidationDetails {

    private String validationCriteria;
    private RangeValidation rangeValidation = new RangeValidation();

    @Override
    public boolean validate(Object value) {
        try{
            if(Objects.nonNull(value) && StringUtils.isNotEmpty(String.valueOf(value))){
                Object obj = Util.getValueByType("int", value);
                // A null conversion result fails without setting a message.
                if(Objects.isNull(obj))
                    return false;
            }else {
                return true;
            }
            if(!StringUtils.isNoneBlank(validationCriteria))
                return true;
            rangeValidation.setValidationCriteria(validationCriteria);
            return rangeValidation.validate(value);
        }catch (Exception e){
            errorMessage = e.getMessage();
            // Mirrors the exception message into the range checker so that getErrorMessage returns
            // it.
            rangeValidation.setErrorMessage(errorMessage);
            return false;
        }
    }

    /**
     * Returns "" when no criteria is set. Otherwise, e.g. with criteria "[1-10]" and value 20,
     * range validate fails without a message, so the range checker builds "value should be greater
     * than or equal to 1 AND value should be less than or equal to 10."
     */
    @Override
    public String getErrorMessage() {
        rangeValidation.setErrorMessage(errorMessage);
        return StringUtils.isNotBlank(validationCriteria) ? rangeValidation.getErrorMessage() : "";
    }
}
