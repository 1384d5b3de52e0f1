/*
 * Implements the get subcommand, which reads one or more setting values of a category from a
 * server instance and prints them. The three pipeline methods share state through fields.
 * parseCommand fills category, service, executionPath and userSettings. validateCommand resolves
 * each typed key into actualSettingToInputMap. runCommand reads only that map, so it depends on
 * the other two having run on the same object first. reset clears this state again.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.DeleteSupportedSettings;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.exception.ValidationException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.set.ListOrderedSet;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import picocli.CommandLine;

@CommandLine.Command(name = "get", descriptionHeading = "%nDescription: ", synopsisHeading = "Usage Pattern:%n")
public class GetCommand extends AbstractCommand {

    /**
     * Raw positional arguments. The category comes first, then an optional service, then setting
     * keys, and optionally an alias or instance home last. parseCommand may append an instance
     * home to this list.
     */
    @CommandLine.Parameters(paramLabel = "", arity = "2..*", hidden = true)
    public List<String> commandInputs;

    private Category category;
    private String service;
    private String alias;
    private File cfHome;

    /**
     * Setting keys as the user typed them, with repeats dropped and first-seen order kept. reset
     * sets this to null, so getUserSettings returns null until parseCommand runs again.
     */
    private List<String> userSettings = new ArrayList<>();
    /**
     * Maps the internal setting name to the key the user typed, keeping input order for printing.
     * Two typed keys that resolve to the same internal name keep only the later one.
     */
    private Map<String, String> actualSettingToInputMap = new LinkedHashMap<>();
    /**
     * Printed instead of a blank value so that an empty setting still shows a visible result.
     */
    private final String EMPTY = "<EMPTY>";
    /**
     * Alias or instance home taken from the final argument. It stays null when the final argument
     * is a setting key.
     */
    private String executionPath = null;

    @Override
    public Integer call() {
        // Records the command kind on this object before it is handed to the shared pipeline.
        commandName = CommandName.GET;
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    @Override
    public CommandInfo parseCommand() {
        // A ListOrderedSet drops repeated keys but keeps typing order. For example, keys a b a
        // give [a, b].
        Set<String> positionalSet = new ListOrderedSet<>();

        if(commandInputs.size() < 2){
            MessageHandler.getInstance().showError(Messages.getString("invalidCommand"));
            throw new CFSetupException(Messages.getString("invalidCommand"));
        }


        String lastArg  = commandInputs.get(commandInputs.size()-1);


        // When the final argument is neither a registered alias nor a valid instance home, the
        // path from getExecutionPathForLambda is appended if it is non-null. The trailing-argument
        // check below then sees that path as the last element.
        if(!RegisterInstanceImpl.getInstance().isAlias(lastArg)  && !Util.validCFHome(new File(lastArg))) {
            String instanceHome = getExecutionPathForLambda();
            if (instanceHome != null)
                commandInputs.add(instanceHome);
        }

        Iterator<String> inputIterator = commandInputs.iterator();

        category = Category.of(inputIterator.next());


        // The mapping category is rejected outright for get, with an error message and a
        // CFSetupException.
        if(category == Category.MAPPING ){
            MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
            throw new CFSetupException(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
        }

        // The second argument counts as the service name, with quotes trimmed, only when it is not
        // a known key of the category. Otherwise it becomes the first setting key. If timeout is a
        // known key, "get runtime timeout" has no service.
        String secondArgument = inputIterator.next();
        if(ProposedSetting.getInstance().getActualSetting(category, secondArgument) == null)
            service = Util.trimQuotes(secondArgument);
        else
            positionalSet.add(secondArgument);


        while (inputIterator.hasNext()){

            String nextArg = inputIterator.next();

            // Every argument except the last is taken as a key without checking; unknown ones are
            // reported later by validateCommand. The last argument must be a known key, a
            // registered alias or a valid instance home, or a ValidationException is thrown.
            if ( inputIterator.hasNext()) {
                positionalSet.add(nextArg);
                continue;
            }else{
                if(ProposedSetting.getInstance().getActualSetting(category, nextArg) != null){
                    positionalSet.add(nextArg);
                    continue;
                }else if(RegisterInstanceImpl.getInstance().isAlias(nextArg)  || Util.validCFHome(new File(nextArg)))
                    executionPath = nextArg;
                else{
                    MessageHandler.getInstance().showError(Messages.getString("GET.invalidInstanceOrSetting", nextArg));
                    throw new ValidationException(Messages.getString("GET.invalidInstanceOrSetting", nextArg));
                }
            }
        }

        List<String> positionalList = new LinkedList<>(positionalSet);
        // Empty here means only a category, service or instance was given, with no key to read.
        if (CollectionUtils.isEmpty(positionalList)) {
            MessageHandler.getInstance().showError(Messages.getString("GET.noValidSettingKeyProvided"));
            throw new ValidationException(Messages.getString("GET.noValidSettingKeyProvided"));
        }

        userSettings = positionalList;

        // The setting keys are not part of CommandInfo; they travel in userSettings.
        return CommandInfo.builder()
                .category(category)
                .service(service)
                .executionPath(executionPath)
                .build();
    }

    @Override
    public boolean validateCommand() {



       // Validation fails whenever the execution file is invalid. This method prints
       // invalidInstance only when no execution path was supplied.
       if(!Util.validateExecutionPath(getExecutionFile())){
            if (StringUtils.isEmpty(executionPath)) {
                MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
            }
            return false;
       }

        // A missing setting object for the category throws instead of returning false.
        if (Objects.isNull(getGenericSetting())) {

            MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));

            throw new CFSetupException(Messages.getString("invalidInstance"));
        }

        List<String> invalidSettings = new ArrayList<>();

        for (String userSetting : userSettings) {

            // Unknown keys go into invalidSettings and stay out of the map, so runCommand never
            // reads them.
            String actualSetting = ProposedSetting.getInstance().getActualSetting(category, userSetting);

            if (StringUtils.isEmpty(actualSetting)) {
                // server settings outside the "other" service accept the raw key
                if(category != Category.SERVER || "other".equalsIgnoreCase(service)) {
                    invalidSettings.add(userSetting);
                    continue;
                }
                else
                    actualSetting = userSetting;
            }
            actualSettingToInputMap.put(actualSetting, userSetting);
        }

        // The categories in this list skip the service check below.
        List<Category> categoryWithSpecialService = Arrays.asList(Category.SOLR, Category.JVM, Category.SCHEDULETASK,
                Category.SECURITY, Category.SAMLCONFIG, Category.LDAPCONFIG, Category.GRAPHQLCLIENTCONFIG, Category.GRAPHQLSERVICECONFIG);


        // This check applies to other categories whose setting is multilevel or delete-supported,
        // and only when at least one requested key depends on a service. A service name must then
        // be given and must exist in the setting's map. For sandbox, the service is looked up
        // through Util.getSandboxMap instead of a direct key check.
        if(!categoryWithSpecialService.contains(category) &&
                (getGenericSetting() instanceof MultilevelSetting || getGenericSetting() instanceof DeleteSupportedSettings) &&
                !SettingValidation.getInstance().getServicedependentKeys(category, actualSettingToInputMap.keySet()).isEmpty()) {

            if (StringUtils.isBlank(getCommandInfo().getService())) {
                MessageHandler.getInstance().showError(Messages.getString("GET.blankServiceName", category.name()));
                return false;
            } else {
                if (category == Category.SANDBOX) {
                    Map<String, Object> sandboxMap = (Map<String, Object>) getGenericSetting().getMap();
                    if (Util.getSandboxMap(sandboxMap, getCommandInfo().getService()) == null) {
                        MessageHandler.getInstance().showError(Messages.getString("SandboxDirectoryNotFound", getCommandInfo().getService(), category.name()));
                        return false;
                    }
                }else if (!getGenericSetting().getMap().containsKey(getCommandInfo().getService())) {
                    MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", getCommandInfo().getService(), category.name()));
                    return false;
                }
            }
        }

        // parseCommand throws when no key is found, so this list is non-empty whenever parsing
        // completed. Unknown keys are printed as errors but do not fail validation, so the valid
        // keys are still read.
        if (CollectionUtils.isEmpty(userSettings)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingKey"));
            return false;
        } else {
            invalidSettings.forEach(v ->
                    MessageHandler.getInstance().showError(
                            Messages.getString("invalidSettingKey1", v, category.name())));
        }
        return true;
    }

    @Override
    public ExitStatus runCommand() {
        // The category's own setting is kept so that each loop iteration can fall back to it after
        // an external redirection.
        GenericSetting currentGenericSetting = getGenericSetting();
        GenericSetting genericSetting = currentGenericSetting;
        if (Objects.isNull(genericSetting)) {
            return ExitStatus.FAIL;
        } else {
            int successCount = 0;
            // With a single key, only the bare value is printed, without the key label. A null
            // value returns FAIL without a message here.
            if(actualSettingToInputMap.size() == 1){
                String actualSetting = actualSettingToInputMap.keySet().iterator().next();

                // getExternalDependency may redirect the key to another setting object under a
                // different key name. A null pair means the value is read locally.
                Pair<GenericSetting, String> genericSettingKeyPair = Util.getExternalDependency(currentGenericSetting.getCategory(), actualSetting, getExecutionFile());

                if(genericSettingKeyPair != null){
                    genericSetting = genericSettingKeyPair.getLeft();
                    actualSetting = genericSettingKeyPair.getRight();
                }

                String val = genericSetting.getSetting(actualSetting, getCommandInfo().getService());

                if(val != null){

                    val = transform(category, actualSetting, val);
                    MessageHandler.getInstance().showInfo(StringUtils.isBlank(val)?EMPTY : val);
                    return ExitStatus.SUCCESS;
                }else
                    return ExitStatus.FAIL;
            }

            // With several keys, each value is printed as "key: value", using the user's spelling
            // of the key.
            for(String actualSetting : actualSettingToInputMap.keySet()){

                String key = actualSettingToInputMap.get(actualSetting);



                Pair<GenericSetting, String> genericSettingKeyPair = Util.getExternalDependency(currentGenericSetting.getCategory(), actualSetting, getExecutionFile());

                if(genericSettingKeyPair != null){
                    genericSetting = genericSettingKeyPair.getLeft();
                    actualSetting = genericSettingKeyPair.getRight();
                }else{
                    // This restores the category's setting, which an earlier iteration may have
                    // replaced with an external one.
                    genericSetting = currentGenericSetting;
                }


                String val = genericSetting.getSetting(actualSetting, getCommandInfo().getService());

                val = transform(category, actualSetting, val);

                if(val != null){
                    MessageHandler.getInstance().showGreen(key + ": ", false);
                    MessageHandler.getInstance().showInfo(StringUtils.isBlank(val)?EMPTY:val);
                    successCount++;
                }
            }

            // SUCCESS requires every mapped key to produce a value. For example, 3 keys with 2
            // values found returns FAIL even though two lines were printed.
            if(successCount ==0)
                return ExitStatus.FAIL;
            else if (successCount == actualSettingToInputMap.size())
                return ExitStatus.SUCCESS;
            else
                return ExitStatus.FAIL;

        }
    }

    /**
     * Converts the stored value into its user-facing form through SettingValidation.
     */
    private String transform(Category category, String actualSetting, String val) {
        return SettingValidation.getInstance().transformToUserValue(category, actualSetting, val);
    }


    @Override
    public void reset() {

        super.reset();
        category = null;
        service = null;
        alias = null;
        cfHome = null;
        userSettings = null;
        executionPath = null;
        // The map is replaced with a fresh instance rather than cleared.
        actualSettingToInputMap = new LinkedHashMap<>();
    }

    public List<String> getUserSettings() {
        return userSettings;
    }

}
