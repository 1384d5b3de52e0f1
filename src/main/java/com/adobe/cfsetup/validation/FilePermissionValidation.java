/*
 * Validates a permission string: the text before the first colon may contain only the letters r,
 * w, x and d, in either case. The check is skipped during IMPORT, and a failure reports
 * filePermissionError unless an exception supplied its own message.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Messages;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilePermissionValidation extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        if(CommandName.IMPORT.equals(AbstractCommand.commandName))
            return true;
        boolean isValid = true;
        try{
            if(Objects.isNull(value) || StringUtils.isEmpty(String.valueOf(value)))
                isValid = false;
            String str = String.valueOf(value);
            // Only the first colon-separated part is checked, e.g. "RWx:extra" tests "RWx". Input
            // made only of colons splits into an empty array, so ar[0] throws and the catch
            // records that message.
            String[] ar = str.split(":");
            String permissions = ar[0];
            isValid = isValid && checkPermission(permissions);
        }catch (Exception e){
            errorMessage = e.getMessage();
            return false;
        }
        if(!isValid)
            errorMessage = Messages.getString("filePermissionError");
        return isValid;
    }

    /**
     * Lowers ASCII capitals and stops at the first character outside r, w, x and d. An empty
     * string has nothing to reject, so it passes.
     */
    private boolean checkPermission(String permissions) {
        boolean isValid = true;

        char[] charAr ={'r','w','x','d'};

        for(int i=0;i<permissions.length();i++){

            char ch = permissions.charAt(i);

            if('A' <= ch && ch <= 'Z')
                ch = (char) ( ch - 'A' + 'a');

            boolean found= false;
            for(int j =0;j< charAr.length;j++){
                if(ch == charAr[j])
                    found = true;
            }
            if(!found){
                isValid = false;
                break;
            }
        }
        return isValid;
    }

}
