/*
 * Implements the select subcommand, which makes a registered alias the current instance.
 * runCommand looks up the alias's instance home and builds a SettingFactory for it. It then
 * registers that factory in the shared SettingFactory.factories map and records the selection.
 * parseCommand and validateCommand do no work. SelectAliasList exposes the registered alias names
 * with their version suffix removed, for listing valid choices.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.SettingFactory;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.CFVersions;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.external.RegisterInstance;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "select", descriptionHeading = "%nDescription: ",
        customSynopsis = "select <aliasname>",
        synopsisHeading = "Usage Pattern:%n")
public class SelectCommand extends AbstractCommand {


    private static final Logger logger = LoggerFactory.getLogger(SelectCommand.class);


    public static final String SELECT_COMMAND = "select";


    /**
     * Exactly one argument, the alias to select.
     */
    @CommandLine.Parameters(paramLabel = "", arity = "1", hidden = true)
    public String select;




    @Override
    public Integer call() {
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }



    /**
     * Returns false without a message when the alias has no registered instance path. Any
     * exception during factory creation or selection prints an error and the valid aliases, logs
     * the cause, and clears the current selection through deselectInstance.
     */
    private boolean selectInstance(String alias) {
        RegisterInstance regImpl = RegisterInstanceImpl.getInstance();

        String instanceHome = regImpl.getInstancePath(alias);

        if (instanceHome != null) {

            // The same factory is stored under two keys, so lookups by the normalized alias key or
            // by the home path both find it.
            String factoryKey = RegisterInstanceImpl.getAliasFromMap(alias);
            String homeKey = instanceHome;
            try {
                SettingFactory settingFactory = new SettingFactory(instanceHome);
                SettingFactory.factories.put(factoryKey,  settingFactory);
                SettingFactory.factories.put(homeKey,  settingFactory);
                regImpl.selectInstance(alias, instanceHome);
                return true;
            } catch (Exception e) {
                MessageHandler.getInstance().showError(Messages.getString("errorInitInstance"));
                MessageHandler.getInstance().showInfo(Messages.getString("validAliases", SelectAliasList.getCommaSeparatedAliases()));
                logger.error(Messages.getString("errorInitInstance"), e);
                ((RegisterInstanceImpl) regImpl).deselectInstance();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public CommandInfo parseCommand() {
        return CommandInfo.builder().build();
    }

    @Override
    public boolean validateCommand() {
        return true;
    }

    @Override
    public ExitStatus runCommand() {
        return selectInstance(select) ? ExitStatus.SUCCESS : ExitStatus.FAIL;
    }

    /**
     * The static list is built once when the class loads, from the keys of allInstancesCFHome, so
     * aliases registered afterwards do not appear. A key ending with one of the listed CFVersions
     * names has that suffix stripped; for example, devCF2023 yields dev. Keys without such a
     * suffix are left out.
     */
    public static class SelectAliasList extends ArrayList<String> {
        private static List<String> aliasList = new LinkedList<>();

        static{
            RegisterInstanceImpl.allInstancesCFHome.keySet().forEach(aliasName -> {
                if(aliasName.endsWith(CFVersions.CF2025.name())){
                    String vName = CFVersions.CF2025.name();
                    String alias = aliasName.substring(0, aliasName.length() - vName.length());
                    aliasList.add(alias);
                }else if(aliasName.endsWith(CFVersions.CF2023.name())){
                    String vName = CFVersions.CF2023.name();
                    String alias = aliasName.substring(0, aliasName.length() - vName.length());
                    aliasList.add(alias);
                }else if(aliasName.endsWith(CFVersions.CF2021.name())){
                    String vName = CFVersions.CF2021.name();
                    String alias = aliasName.substring(0, aliasName.length() - vName.length());
                    aliasList.add(alias);
                }else if(aliasName.endsWith(CFVersions.CF2018.name())){
                    String vName = CFVersions.CF2018.name();
                    String alias = aliasName.substring(0, aliasName.length() - vName.length());
                    aliasList.add(alias);
                }else if(aliasName.endsWith(CFVersions.CF2016.name())){
                    String vName = CFVersions.CF2016.name();
                    String alias = aliasName.substring(0, aliasName.length() - vName.length());
                    aliasList.add(alias);
                }
            });
        }

        public static String getCommaSeparatedAliases() {
            return StringUtils.join(aliasList, ",");
        }

        /**
         * Each instance starts as a copy of the stripped alias names, so it can serve as a list of
         * choices.
         */
        public SelectAliasList() {
            addAll(aliasList);
        }
    }


}
