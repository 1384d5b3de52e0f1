/*
 * Handles "show", which either lists registered instance aliases, lists category names, shows
 * every supported category of an instance, or shows one category, optionally for a single service.
 * parseCommand reads the first argument and sets one of three flags for the listing modes or
 * builds the category, service and path. validateCommand then checks the execution path, and
 * runCommand chooses its action from the same flags. reset clears the flags so a later invocation
 * starts in the single-category mode.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.SettingInstanceProvider;
import com.adobe.cfsetup.base.SettingsDictionary;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "show", descriptionHeading = "%nDescription: ", synopsisHeading = "Usage Pattern:%n")
public class ShowCommand extends AbstractCommand {

    /**
     * picocli accepts between one and three arguments here.
     */
    @CommandLine.Parameters(paramLabel = "", arity = "1..3", hidden = true)
    public List<String> show;

    private boolean showAlias = false;
    private boolean showAllSettings = false;
    private boolean showCategory = false;

    private static final Logger logger = LoggerFactory.getLogger(ShowCommand.class);

    @Override
    public Integer call() {
        commandName = CommandName.SHOW;
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    @Override
    public CommandInfo parseCommand() {
        String executionPath = null;
        String firstArgument = show.get(0);
        if (firstArgument.equalsIgnoreCase("all")) {
            // For "all", a second argument is the path; otherwise getExecutionPathForLambda
            // supplies one, and any argument beyond the second is rejected.
            executionPath = show.size() == 2 ? show.get(1) : getExecutionPathForLambda(show);
            if (show.size() > 2) {
                MessageHandler.getInstance().showError(Messages.getString("incorrectCmdShowAll"));
                throw new CFSetupException(Messages.getString("incorrectCmdShowAll"));
            }
            showAllSettings = true;
            // The "*" service is passed to every category's show call in the all-settings mode.
            return CommandInfo.builder().executionPath(executionPath).service("*").build();
        } else if (firstArgument.equalsIgnoreCase("alias")) {
            // "alias" and "category" take no further arguments.
            if (show.size() > 1) {
                MessageHandler.getInstance().showError(Messages.getString("incorrectCmdAliasList"));
                throw new CFSetupException(Messages.getString("incorrectCmdAliasList"));
            }
            showAlias = true;
            return CommandInfo.builder().build();
        } else if (firstArgument.equalsIgnoreCase("category")) {
            if (show.size() > 1) {
                MessageHandler.getInstance().showError(Messages.getString("incorrectCmdCategoryList"));
                throw new CFSetupException(Messages.getString("incorrectCmdCategoryList"));
            }
            showCategory = true;
            return CommandInfo.builder().build();
        }


        // Any other first argument is treated as a category name.
        Category category = Category.of(firstArgument);
        String service = null;
        if (show.size() > 0) {
            executionPath = getExecutionPathForLambda(show);
        }
        // With two or more arguments the second is the service and the last is the path; with
        // exactly two they are the same string and must be told apart.
        if (show.size() > 1) {
            service = Util.trimQuotes(show.get(1));
            executionPath = show.get(show.size() - 1);

            if (executionPath.equals(service)) {
                // Example: for [cat, name], name is a path when it is a registered instance or a
                // valid CF home, and otherwise it is a service with no path.
                if (Util.isInstance(executionPath) || Util.validCFHome(new File(executionPath))) {
                    service = null;
                } else {
                    service = executionPath;
                    executionPath = null;
                }
            }
        }

        return CommandInfo.builder().executionPath(executionPath).category(category).service(service).build();
    }

    private boolean isValidFile(String executionPath) {
        // A name ending in ".json" is accepted without checking that it exists; any other path
        // must be an existing directory.
        if (executionPath.endsWith(".json")) {
            return true;
        }
        File file = new File(executionPath);
        return file.exists() && file.isDirectory();

    }

    @Override
    public boolean validateCommand() {

        // The alias and category listings do not touch an instance, so only the other modes need a
        // valid execution path.
        if (!showAlias && !showCategory && !Util.validateExecutionPath(getExecutionFile())) {
            MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
            return false;
        }

        return true;
    }

    @Override
    public ExitStatus runCommand() {
        commandName = CommandName.SHOW;
        if (showAlias) {
            return printRegisteredInstances(show) ? ExitStatus.SUCCESS : ExitStatus.FAIL;
        }

        if (showCategory) {
            printCategories();
            return ExitStatus.SUCCESS;
        }

        if (showAllSettings) {
            return showAllSettingFromInstance(getExecutionFile().getAbsolutePath()) ? ExitStatus.SUCCESS : ExitStatus.FAIL;
        }

        // Single-category mode needs a resolved setting instance.
        if (Objects.isNull(getGenericSetting())) {
            MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
            return ExitStatus.FAIL;
        }

        try {
            getGenericSetting().show(getCommandInfo().getService());
            return ExitStatus.SUCCESS;
        } catch (NotImplementedException e) {
            logger.error(e.getMessage(), e);
        } catch (CFSetupException e) {
            logger.error(e.getMessage(), e);
            MessageHandler.getInstance().showError(e.getLocalizedMessage());
        }
        return ExitStatus.FAIL;
    }

    private boolean printCategories() {
        Category[] categories = Category.getValues();
        // Categories are printed sorted by CategoryComparator, and this listing always reports
        // success.
        Arrays.sort(categories, new Category.CategoryComparator());

        for (Category category : categories) {
            MessageHandler.getInstance().showInfo(category.name());
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean printRegisteredInstances(List<String> show) {
        // The registry maps keys to CF home paths; printed aliases are each key with its last six
        // characters removed.
        Map regInstances = RegisterInstanceImpl.allInstancesCFHome;
        if (regInstances == null || regInstances.isEmpty()) {
            MessageHandler.getInstance().showError(Messages.getString("noInstanceRegistered"));
            return false;
        }
        // With a CF home argument, only the first key whose value equals it is printed.
        if (show.size() > 1) {
            String cfHome = show.get(1);
            if (!regInstances.containsValue(cfHome)) {
                MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
                return false;
            }
            for (Object key : regInstances.keySet()) {
                if (cfHome.equals((String) regInstances.get(key))) {
                    String alias = (key).toString();
                    alias = alias.substring(0, alias.length() - 6);
                    System.out.println(alias);
                    break;
                }
            }
            return true;
        }

        // Without an argument, every entry is printed as alias, a tab, then its CF home.
        Set allAliases = regInstances.keySet();
        for (Object key : allAliases) {
            String alias = (key).toString();
            alias = alias.substring(0, alias.length() - 6);
            String cfhome = (String) regInstances.get(key);
            System.out.println(alias + "\t" + cfhome);
        }
        return true;

    }

    /**
     * Displays the settings of every supported, enabled category except SECURITY
     */
    private boolean showAllSettingFromInstance(final String cfhome) {
        boolean success = true;
        // Categories disabled for the given CF home are skipped.
        for (Category category : SettingsDictionary.listSupportedCategories(getExecutionFile().getAbsolutePath())) {
            if (Util.isCategoryDisabled(cfhome, category.name())) {
                continue;
            }
            if (category != Category.SECURITY) {
                // Every category is shown even if an earlier one fails; any failure makes the
                // overall result fail.
                success = showSettingsFromInstance(category) && success;
            }
        }
        return success;
    }

    public boolean showSettingsFromInstance(final Category category) {

        boolean status = true;
        // Each category instance is fetched from the provider, honoring the cached-setting option,
        // and shown for the command's service.
        GenericSetting genericSetting = SettingInstanceProvider.getInstance().getCategoryInstance(getExecutionFile(), category, isUseCachedSetting());
        try {
            genericSetting.show(getCommandInfo().getService());
        } catch (NotImplementedException e) {
            status = false;
        } catch (CFSetupException e) {
            status = false;
            MessageHandler.getInstance().showError(e.getMessage());
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // The base fields are cleared first, then the mode flags.
        super.reset();
        showAlias = false;
        showAllSettings = false;
        showCategory = false;
    }
}
