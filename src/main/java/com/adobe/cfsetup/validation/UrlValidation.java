/*
 * Accepts a value whose text java.net.URL can parse, such as one with a known protocol. A null
 * value fails, and the check is skipped during IMPORT.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.MalformedURLException;
import java.net.URL;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlValidation extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        if(CommandName.IMPORT.equals(AbstractCommand.commandName))
            return true;
        boolean isValid = true;
        try {
            if(value != null) {
                String urlString = String.valueOf(value);
                new URL(urlString);
            }else{
                isValid = false;
            }
        }catch (MalformedURLException e){
            isValid = false;
            errorMessage = e.getMessage();
        }
        return isValid;
    }

}
