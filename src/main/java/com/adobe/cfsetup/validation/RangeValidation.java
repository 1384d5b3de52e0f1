/*
 * Checks a numeric value against a range written like "[1-100]" or "(0-*)", where "*" leaves an
 * end open. validate parses the criteria on each call and stores the bounds and bracket flags, and
 * getErrorMessage turns these into text. Messages therefore describe the most recent validate
 * call.
 */
package com.adobe.cfsetup.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RangeValidation extends ValidationDetails {

    private static final Logger logger = LoggerFactory.getLogger(RangeValidation.class);

    private String validationCriteria;

    /**
     * Hold the last parsed bound text for messages; each is "NA" until validate parses a range.
     */
    private String from = "NA";
    private String to = "NA";
    /**
     * Set from the bracket shapes: a leading "(" clears fromInclusive and a trailing "]" sets
     * toInclusive. Each flag changes only when its bracket is seen.
     */
    private boolean fromInclusive = true;
    private boolean toInclusive = false;


    public String getValidationCriteria() {
        return validationCriteria;
    }

    public void setValidationCriteria(String validationCriteria) {
        this.validationCriteria = validationCriteria;
    }

    @Override
    public boolean validate(Object value) {
        try{
            // A value that is not numeric text throws here and is reported through the catch.
            Double dValue = Double.valueOf(String.valueOf(value));
            String rangeInput = String.valueOf(validationCriteria).trim();
            if(rangeInput.startsWith("(")){
                fromInclusive = false;
            }
            if(rangeInput.endsWith("]")){
                toInclusive = true;
            }
            rangeInput = rangeInput.replace("(","").replace(")", "").replace("[","").replace("]","");
            // Brackets are removed before splitting on "-", which must leave exactly two parts,
            // e.g. "[1-100]" gives "1" and "100".
            String[] arr = rangeInput.split("-");
            if(arr.length != 2){
                logger.error("incorrect range: {}", rangeInput);
                return false;
            }
            from = arr[0].trim();
            to = arr[1].trim();
            // "*" marks an open end of the range
            double fromD = arr[0].trim().equals("*") ?  -Double.MAX_VALUE : Double.valueOf(arr[0]);
            double toD = arr[1].trim().equals("*") ? Double.MAX_VALUE : Double.valueOf(arr[1]);
            // Trace: criteria "[1-100]" with value 50 gives 1 <= 50 <= 100, so true. "*-10" with
            // value 12 gives -MAX <= 12 but 10 < 12, so false.
            return (fromD <= dValue && toD >= dValue);
        }catch (Exception e){
            errorMessage = e.getMessage();
            return false;
        }
    }

    @Override
    public String getErrorMessage() {
        // Builds text only when no exception message is stored. E.g. from "*" and to "10" with
        // toInclusive false gives "value should be less than to 10."; with both ends "*" no branch
        // applies and the blank message is returned.
        if(StringUtils.isBlank(errorMessage)){
            if(from.equals("*") && !to.equals("*")){
                return (toInclusive) ? "value should be less than or equal to " + to + "." : "value should be less than to " + to + ".";
            }else if(!from.equals("*") && to.equals("*")){
                return (fromInclusive) ? "value should be greater than or equal to " + from + "." : "value should be greater than to " + from + ".";
            }else if(!from.equals("*")){
                String err = (fromInclusive) ? "value should be greater than or equal to " + from : "value should be greater than to " + from;
                err += " AND ";
                err += (toInclusive) ? "value should be less than or equal to " + to + "." : "value should be less than to " + to + ".";
                return err;
            }
        }
        return errorMessage;
    }
}
