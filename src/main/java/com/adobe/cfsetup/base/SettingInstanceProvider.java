/*
 * Supplies GenericSetting objects for a category and a CF home path through one shared instance
 * created when the class loads. getCategoryInstance checks its inputs, passes the file's absolute
 * path to getSettingInstanceFromCFHome, and turns a null result into an error shown to the user
 * plus a CFSetupException.
 */
package com.adobe.cfsetup.base;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.adobe.cfsetup.external.SingleSettingFactory;

import java.io.File;
import java.util.Objects;

/**
 * SettingInstanceProvider singleton class.
 * <p>
 * Returns GenericSetting implementation based on input category.
 */

public class SettingInstanceProvider
{

    private SettingInstanceProvider (){
    }

    /**
     * Created during class initialization, so getInstance never returns null and needs no locking.
     */
    private static SettingInstanceProvider settingInstanceProvider = new SettingInstanceProvider();

    public static SettingInstanceProvider getInstance ()
    {
        return settingInstanceProvider;
    }

    /**
     * Returns null only when the location or category is null; with both present the call either
     * returns a setting or throws, so a null return always means missing input.
     */
    public GenericSetting getCategoryInstance (File executionLocation, Category category, boolean useCachedSetting)
    {
        if(Objects.nonNull(executionLocation) && Objects.nonNull(category)) {
            GenericSetting genericSetting = getSettingInstanceFromCFHome(executionLocation.getAbsolutePath(), category, useCachedSetting);
            if(Objects.isNull(genericSetting)){
                // The same invalidInstance message is shown to the user and then carried by the
                // exception.
                MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
                throw new CFSetupException(Messages.getString("invalidInstance"));
            }else{
                return genericSetting;
            }
        }
        return null;

    }

    public GenericSetting getSettingInstanceFromCFHome(String cfhome, Category category, boolean useCachedSetting)
    {
        GenericSetting genericSetting = null;
        useCachedSetting =false;
        if(useCachedSetting && cfhome.equalsIgnoreCase(RegisterInstanceImpl.getInstance().getSelectedInstPath())){
            genericSetting = SettingFactory.factories.get (cfhome).getSetting (category);
        }else{
            // The setting comes from SingleSettingFactory.initiateSettingClass for this category
            // and home path.
            genericSetting = SingleSettingFactory.initiateSettingClass(category, cfhome);
        }
        return genericSetting;
    }

}
