/*
 * Accepts a value only when it names an existing regular file, and skips the check entirely during
 * the IMPORT command.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Messages;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilePathValidation extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        boolean isValid = true;
        if(CommandName.IMPORT.equals(AbstractCommand.commandName))
            return isValid;
        try{
            // Whitespace-only text is treated like null, so "  " fails without touching the file
            // system.
            if(Objects.isNull(value) || String.valueOf(value).trim().length() == 0)
                isValid = false;
            else{
                File f = new File(String.valueOf(value));
                if(!(f.exists() && f.isFile()))
                    isValid = false;
            }
        }catch (Exception e){
            errorMessage = e.getMessage();
            return false;
        }
        // Any invalid result that did not come from an exception gets the expectedFile message.
        if(!isValid)
            errorMessage = Messages.getString("expectedFile");
        return isValid;
    }

}
