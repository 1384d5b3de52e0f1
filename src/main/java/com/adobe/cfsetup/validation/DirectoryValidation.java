/*
 * Accepts a value only when it names an existing directory, and reports the expectedDirectory
 * message otherwise.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Messages;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryValidation extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        // While the shared command name is IMPORT the check is skipped and no message is set.
        if(CommandName.IMPORT.equals(AbstractCommand.commandName))
            return true;
        boolean isValid = true;
        try{
            // Null or empty input marks the result invalid; the File test below still runs but can
            // only leave it false.
            if(Objects.isNull(value) || StringUtils.isEmpty(String.valueOf(value)))
                isValid = false;
            File f = new File(String.valueOf(value));
            if(!(f.exists() && f.isDirectory()))
                isValid = false;
        }catch (Exception e){
            // An exception's own message is kept, and the expectedDirectory text is not applied on
            // this path.
            errorMessage = e.getMessage();
            return false;
        }
        if(!isValid)
            errorMessage = Messages.getString("expectedDirectory");
        return isValid;
    }

}
