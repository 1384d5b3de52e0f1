/*
 * Base for commands that are parsed, validated and run, holding per-command state: the parsed
 * CommandInfo, the resolved GenericSetting, the execution file and a cache flag. Lambda mode is
 * read once from a system property when the class loads. In that mode the execution path is
 * derived from the configHome property and only serverless-compatible categories are allowed.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Category;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class AbstractCommand implements Callable {
    private CommandInfo commandInfo;
    private GenericSetting genericSetting;
    private File executionFile;
    private boolean useCachedSetting =  false;
    /**
     * Static, so one command name is shared by every command object, and reset on any command
     * clears it for all of them.
     */
    public static CommandName commandName;

    /**
     * Boolean.getBoolean is true only when the LAMBDAMODE system property equals "true" ignoring
     * case. Because it is read at class load, later changes to the property are not seen.
     */
    public static boolean isLambda = Boolean.getBoolean("LAMBDAMODE");

    public abstract CommandInfo parseCommand();

    public abstract boolean validateCommand();

    public abstract ExitStatus runCommand();

    public GenericSetting getGenericSetting() {
        return genericSetting;
    }

    public void setGenericSetting(GenericSetting genericSetting) {
        this.genericSetting = genericSetting;
    }

    public CommandInfo getCommandInfo() {
        return commandInfo;
    }

    public void setCommandInfo(CommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }

    public File getExecutionFile() {
        return executionFile;
    }

    public void setExecutionFile(File executionFile) {
        this.executionFile = executionFile;
    }

    public boolean isUseCachedSetting() {
        return useCachedSetting;
    }

    public void setUseCachedSetting(boolean useCachedSetting) {
        this.useCachedSetting = useCachedSetting;
    }

    /**
     * Puts every field back to its starting value so the object can be reused, including the
     * shared static commandName.
     */
    public void reset(){
        this.commandInfo = null;
        this.genericSetting = null;
        this.executionFile = null;
        commandName = null;
        this.useCachedSetting =  false;
    }

    public String getExecutionPathForLambda(){
        if(isLambdaMode()){
            return getServerlessHome();
        }

        return null;
    }

    /**
     * In lambda mode, appends the computed path to the given argument list as a side effect and
     * returns it. Otherwise it leaves the list untouched and returns null.
     */
    protected String getExecutionPathForLambda(List<String> command){
        if(isLambdaMode()){
            String executionPath = getExecutionPathForLambda();
            command.add(executionPath);
            return executionPath;
        }

        return null;
    }

    /**
     * Outside lambda mode every category is allowed.
     */
    protected boolean isCategoryAllowed(final Category category) {
        if(isLambdaMode()) return category.isServerlessCompatible();
        return true;
    }

    public static boolean isLambdaMode(){
        return isLambda;
    }

    private static String getServerlessHome(){
        // Example: a configHome of /opt/x/bin gives /opt/x/bin/../../cfusion on Unix, i.e. cfusion
        // two levels above configHome. If configHome is unset, the path begins with the text null.
        return System.getProperty("configHome") + File.separator + ".." + File.separator + ".." + File.separator + "cfusion";
    }
}
