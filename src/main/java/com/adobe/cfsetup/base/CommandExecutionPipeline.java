/*
 * Runs one CLI command through a fixed sequence: parse its arguments, check that its category is
 * allowed for the target instance, load that category's setting, let the command validate itself,
 * then execute it. Each step runs only if the earlier ones succeeded. Whatever happens, the
 * command is reset, the exit message is shown, and the exit status is returned as an integer. The
 * target is resolved from the execution path: a blank path uses the registered selected instance
 * with cached settings, a `.json` path is used as a file, and any other path is first tried as a
 * registered alias.
 */
package com.adobe.cfsetup.base;

import coldfusion.server.centralConfigServer.CentralConfigServerUtil;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared through the single `PIPELINE` instance, since the constructor is private; it holds no
 * per-command state.
 */
public class CommandExecutionPipeline {
    private static final Logger logger = LoggerFactory
            .getLogger(CommandExecutionPipeline.class);
    private final SettingInstanceProvider settingInstanceProvider = SettingInstanceProvider
            .getInstance();

    private CommandExecutionPipeline() {
    }


    public static final CommandExecutionPipeline PIPELINE = new CommandExecutionPipeline();

    /**
     * `populateCategorySetting` sits between the category check and `validateCommand`, so a
     * command's own validation already sees its execution file and loaded setting. Any exception
     * becomes FAIL, and the `finally` block returns the status after resetting the command.
     */
    public Integer submitToPipeline(AbstractCommand command) {
        ExitStatus exitStatus = ExitStatus.FAIL;
        try {
            boolean flag = parseCommand(command);
             flag = flag && validateCategory(command);
            if (flag)
                populateCategorySetting(command);
             flag = flag && validateCommand(command);
            if (flag){
                exitStatus = executeCommand(command);
            }
        } catch (Exception e) {
            logger.error("Exception occurred in pipeline", e);
            exitStatus = ExitStatus.FAIL;
        }finally {
            command.reset();
            Util.showExitMessage(exitStatus);
            return exitStatus.getVal();
        }
    }

    /**
     * A command with no category always passes. Otherwise JVM and SERVER are refused on a JEE
     * deployment, and any category listed as disabled for a valid CF home is refused.
     */
    private boolean validateCategory(AbstractCommand command){
        if(Objects.nonNull(command.getCommandInfo().getCategory())) {
            File executionFile = getExecutionFileObject(command);
            boolean isCfHome = Util.validCFHome(executionFile);
            boolean isEnterprise = isCfHome && Util.isJEEDeployment(executionFile.getAbsolutePath());
            if (isEnterprise) {
                if (Arrays.asList(Category.JVM, Category.SERVER).contains(command.getCommandInfo().getCategory())) {
                    MessageHandler.getInstance().showWarning("Category disabled in " + getRuntime() + " :" + command.getCommandInfo().getCategory().name());
                    return false;
                }
            }
            if(isCfHome && Util.isCategoryDisabled(executionFile.getAbsolutePath(), command.getCommandInfo().getCategory().name())){
                MessageHandler.getInstance().showWarning("Category disabled :" + command.getCommandInfo().getCategory().name());
                return false;
            }
        }
        return true;
    }

    /**
     * Label used only in the warning about categories disabled on a JEE deployment.
     */
    private String getRuntime(){
        return AbstractCommand.isLambdaMode() ? "Serverless" : "jee";
    }


    private ExitStatus executeCommand(AbstractCommand command) {
        return command.runCommand();
    }

    private boolean validateCommand(AbstractCommand command) {
        return command.validateCommand();
    }

    /**
     * `executionLocation` is null when the target file is missing or a non-JSON path is not a
     * valid CF home, and it is still passed on to the provider. For commands that modify settings,
     * only the side effects of the central config check matter; anything it throws is caught, so
     * the setting is still loaded afterwards.
     */
    private void populateCategorySetting(AbstractCommand command) {
        File executionLocation = getExecutionLocation(command);
        try{
            if(doesCommandModifySettings(command)) {
                CentralConfigServerUtil util = new CentralConfigServerUtil();
                util.isCCSEnabledButNotRunning(executionLocation);
            }
        }catch (Throwable e){

        }
        GenericSetting genericSetting = settingInstanceProvider
                .getCategoryInstance(executionLocation, command.getCommandInfo().getCategory(), command.isUseCachedSetting());
        command.setGenericSetting(genericSetting);
    }

    /**
     * Reads the static `commandName` that each command's `call` sets before submitting itself; the
     * argument is only null-checked. SET, DELETE, IMPORT and ADD count as modifying.
     */
    private boolean doesCommandModifySettings(AbstractCommand command){
       return  command != null && AbstractCommand.commandName != null
                && (AbstractCommand.commandName.equals(CommandName.SET)
                || AbstractCommand.commandName.equals(CommandName.DELETE)
                || AbstractCommand.commandName.equals(CommandName.IMPORT)
                || AbstractCommand.commandName.equals(CommandName.ADD));
    }

    /**
     * Returns null, without storing anything on the command, when the file does not exist or when
     * a non-JSON path is not a valid CF home. A null path from an unselected instance is stored as
     * null.
     */
    private File getExecutionLocation(AbstractCommand command) {
        File executionFile = getExecutionFileObject(command);

        if (Objects.nonNull(executionFile)) {
            if (!executionFile.exists()) {
                logger.error(String.format(
                        "File does not exist: %s",
                        executionFile.getAbsolutePath()));
                String messageId = "invalidInstance";
                if (executionFile.getAbsolutePath().contains(".json")) {
                    messageId = "fileNotFound";
                }
                return null;
            } else if (!executionFile.getAbsolutePath().contains(".json")) {
                if (!Util.validCFHome(executionFile))
                    return null;
            }

        }

        command.setExecutionFile(executionFile);
        return executionFile;
    }

    /**
     * A blank path with a selected instance, or an alias that resolves to the selected instance's
     * location, turns on cached settings as a side effect. Because `validateCategory` also calls
     * this, that flag is set before the setting is loaded.
     */
    private File getExecutionFileObject(AbstractCommand command) {

        String executionPath = command.getCommandInfo().getExecutionPath();
        if (StringUtils.isBlank(executionPath)) {
            if(StringUtils.isNotBlank(RegisterInstanceImpl.getInstance().getSelectedInstPath())) {
                command.setUseCachedSetting(true);
                return new File(RegisterInstanceImpl.getInstance().getSelectedInstPath());
            }
            else{
                return null;
            }

        } else {
            if (executionPath.endsWith(".json"))
                return new File(executionPath);
            String instancePath = RegisterInstanceImpl
                    .getInstanceLocationFromAlias(executionPath);
            if(!StringUtils.isBlank(instancePath)) {
                if (StringUtils.isNotBlank(RegisterInstanceImpl.getInstance().getSelectedInstPath())) {
                    if (instancePath.equals(RegisterInstanceImpl.getInstance().getSelectedInstPath())) {
                        command.setUseCachedSetting(true);
                    }
                }
                return new File(instancePath);
            }
            else{
                return new File(executionPath);
            }

        }
    }

    /**
     * The parsed info is stored even when it is null; only a non-null result lets the pipeline
     * continue.
     */
    private static boolean parseCommand(AbstractCommand command) {
        CommandInfo commandInfo = command.parseCommand();
        command.setCommandInfo(commandInfo);
        return Objects.nonNull(commandInfo);
    }

}
