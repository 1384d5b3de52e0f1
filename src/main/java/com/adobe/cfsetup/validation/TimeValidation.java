/*
 * Accepts a 12-hour clock time such as "9:05 PM" or "11:30:15 am", with the hour from 1 to 12 and
 * minutes and seconds from 0 to 59. Blank text passes, and any failure sets the timeFormatError
 * message.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.constants.Messages;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeValidation extends ValidationDetails {

    public boolean validate(Object value){
        String strValue = String.valueOf(value);
        if(StringUtils.isBlank(strValue)){
            return true;
        }
        String[] ar = strValue.split(" ");
        boolean isValid = true;
        // A space-separated AM or PM suffix, in any case, is required, so "12:30" fails here.
        if(ar.length < 2 ||(!"AM".equalsIgnoreCase(ar[1]) && !"PM".equalsIgnoreCase(ar[1]))){
            isValid = false;
        }
        ar = ar[0].split(":");

        if(isValid){
            if(ar.length < 2 || ar.length > 3)
                isValid = false;
        }

        int hr = 0 , min = 0, sec = 0;

        // Short-circuiting keeps ar[1] from being read when an earlier check already failed, as
        // with a time that has a single part.
        isValid = isValid && NumberUtils.isDigits(ar[0]) && NumberUtils.isDigits(ar[1]);
        if(isValid){
            hr = Integer.valueOf(ar[0]);
            min = Integer.valueOf(ar[1]);
        }
        // Hours 0 and 13 both fail, e.g. "0:15 AM".
        isValid &= (0 < hr && 12 >= hr) && (0 <= min && 60 > min);

        if(isValid && ar.length == 3){
            isValid &= NumberUtils.isDigits(ar[2]);
            if(isValid){
                sec = Integer.valueOf(ar[2]);
            }
            isValid &= (0 <= sec && 60 > sec);
        }
        if(!isValid)
           errorMessage = Messages.getString("timeFormatError");
        return isValid;
    }

}
