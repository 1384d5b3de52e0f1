/*
 * Turns a "set" argument list into a category, an optional service, an optional execution path and
 * a map of setting names to values, checks those values against the instance's current settings,
 * then writes them and reports the outcome for each key. The methods share state through fields:
 * parseCommand fills category, startIndex, endIndex and keyValueMap, validateCommand replaces
 * keyValueMap with the converted values, and runCommand hands that map to SetCommandService. So
 * parseCommand must run before validateCommand, and validateCommand before runCommand. reset
 * restores the fields to their initial values so the same object can handle another invocation.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.CommandLogger;
import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.DeleteSupportedSettings;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.commands.service.SetCommandService;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.json.JsonUtil;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

 /**
  * Handles setting up of different category and service settings for {@value com.adobe.cfsetup.commands.AbstractCommand.CommandName#SET} command type
  */
@CommandLine.Command(name = "set", descriptionHeading = "%nDescription: ", synopsisHeading = "Usage Pattern:%n")
public class SetCommand extends AbstractCommand {


    /**
     * User Passed arguments from command line is saved in it
     */
    @CommandLine.Parameters(paramLabel = "", arity = "2..*", hidden = true)
    private List<String> set = new ArrayList<>();
    /**
     * Setup category parse from set key value
     */
    private Category category;
    /**
     * Start value of set parameter
     */
    private int startIndex;
    /**
     * End value of set parameter
     */
    private int endIndex;
    /**
     * Key value map of setting and value
     */
    private Map<String, Object> keyValueMap = Collections.emptyMap();
    /**
     * User input map of setting and value
     */
    private Map<String, Object> userInputMap = new HashMap<>();

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(SetCommand.class);

    /**
     * Submits the command to provider
     * @return {@link Integer} will return pipeline result
     */
    @Override
    public Integer call() {
        // The command name is recorded before the object is handed to the shared pipeline.
        commandName = CommandName.SET;
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandInfo parseCommand() {
        // Fetch the category
        String cat;
        // List.contains matches whole elements, so this only rejects an argument that is exactly
        // "=", as produced by typing "key = value" with spaces around the sign.
        if (set.contains("=")) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingKeyPair"));
            throw new CFSetupException(Messages.getString("invalidSettingKeyPair"));
        }
        // The first argument is always read as the category; only later arguments can be a
        // service, pairs or a path.
        cat = set.get(0);
        category = Category.of(cat);

        CommandInfo commandInfo = new CommandInfo();
        String lastCliArg = set.get(set.size() - 1);
        // A last argument containing "=" is a key-value pair, so no path was typed and
        // getExecutionPathForLambda supplies one, which may be null (see endIndex below);
        // otherwise the last argument is taken as the path.
        String executionPath = lastCliArg.contains("=") ? getExecutionPathForLambda(set) : lastCliArg;

        // Set service if provided by the user
        String service = set.get(1).contains("=") ? null : Util.trimQuotes(set.get(1));
        // Worked example: [cat, svc, a=1, b=2, /path] gives service svc, startIndex 2, endIndex 4,
        // so only a=1 and b=2 are parsed; with a null path endIndex is the list size and the last
        // argument is parsed as a pair.
        startIndex = service == null ? 1 : 2;
        endIndex = executionPath == null ? set.size() : set.size() - 1;

        // If no key-value pairs remain between start and end index, report an error
        if (startIndex >= endIndex) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingKeyPair"));
            throw new CFSetupException(Messages.getString("invalidSettingKeyPair"));
        }
        // This local map shadows the field and is copied into it only after every pair parsed
        // without error.
        Map<String, String> keyValueMap = new HashMap<>();
        boolean error = false;
        Set<String> toBeEncryptedFields = SettingValidation.getInstance().getEncryptedFields(category);
        for (String s : set.subList(startIndex, endIndex)) {
            // split drops trailing empty parts, so "a=" yields one element and is rejected;
            // "a=b=c" passes, and the value is taken from the text after the first "=", giving
            // "b=c" rather than "b".
            String[] settingPair = s.split("=");
            if (settingPair.length < 2) {
                MessageHandler.getInstance().showError(Messages.getString("invalidSettingKeyPair"));
                throw new CFSetupException(Messages.getString("invalidSettingKeyPair"));
            }
            String settingKey = settingPair[0];
            String settingValue = Util.trimQuotes(s.substring(settingKey.length() + 1));
            // The user-typed key is mapped to the stored setting name; an unknown key is accepted
            // as-is only for SERVER when the service is not "other".
            String actualSetting = ProposedSetting.getInstance().getActualSetting(category, settingKey);
            if (actualSetting == null) {
                if (category == Category.SERVER && !"other".equalsIgnoreCase(service)) {
                    actualSetting = settingKey;
                } else {
                    MessageHandler.getInstance().showError(Messages.getString("invalidSettingKey1", settingKey, category.name()));
                    error = true;
                    // The error is recorded and the loop continues, so every bad key is reported
                    // before the single exception at the end.
                    continue;
                }
            }
            // Values of fields listed for encryption, and every SECURITY value, are passed to
            // CommandLogger.encrypt.
            if (toBeEncryptedFields.contains(actualSetting) || category == Category.SECURITY){
                CommandLogger.encrypt(settingKey, settingValue);
            }
            // Repeating a non-list setting is a duplicate error, while list settings may repeat
            // and accumulate through Util.parseUserList.
            if (keyValueMap.get(actualSetting) != null && !SettingValidation.getInstance().getValidationDetail(category, actualSetting).isList()){
                MessageHandler.getInstance().showError(Messages.getString("duplicateSettingkey", settingKey));
                error = true;
            }
            // Once any error is seen no further values are stored, but later pairs are still
            // checked so their messages appear.
            if (!error) {
                if (SettingValidation.getInstance().getValidationDetail(category, actualSetting).isList()) {
                    Util.parseUserList(keyValueMap, actualSetting, settingValue);
                } else {
                    keyValueMap.put(actualSetting, settingValue);
                }

            }
        }
        if (error) {
            throw new CFSetupException("Error while parsing");
        }
        // The field receives a read-only view, so later steps replace it rather than modify it.
        this.keyValueMap = Collections.unmodifiableMap(keyValueMap);
        commandInfo = CommandInfo.builder().category(category).executionPath(executionPath).service(service).build();
        return commandInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validateCommand() {
        // check if category is allowed on current CF SERVER
        if (!super.isCategoryAllowed(category)) {
            // Categories not allowed on the current server stop validation before the instance is
            // checked.
            MessageHandler.getInstance().showError(Messages.getString("disabledForServerless"));
            return false;
        }

        if (!Util.validateExecutionPath(getExecutionFile())) {
            MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
            return false;
        }

        // A missing setting instance throws instead of returning false, unlike the other checks in
        // this method.
        if (Objects.isNull(getGenericSetting())) {
            MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
            throw new CFSetupException(Messages.getString("invalidInstance"));
        }

        // These categories are excluded from the service existence check below.
        List<Category> categoryWithSpecialService = Arrays.asList(Category.SOLR, Category.JVM, Category.SCHEDULETASK,
                Category.SECURITY, Category.LDAPCONFIG, Category.SAMLCONFIG);

        // For other multilevel or delete-supporting settings, when any given key depends on a
        // service, a non-blank service is required and it must already exist.
        if (!categoryWithSpecialService.contains(category) && (getGenericSetting() instanceof MultilevelSetting || getGenericSetting() instanceof DeleteSupportedSettings) &&
                !SettingValidation.getInstance().getServicedependentKeys(category, keyValueMap.keySet()).isEmpty()) {
            if (StringUtils.isBlank(getCommandInfo().getService())) {
                MessageHandler.getInstance().showError(Messages.getString("SET.blankServiceName", category.name()));
                return false;
            }

            // SANDBOX services are looked up with Util.getSandboxMap; every other category
            // requires the service to be a top-level key of the setting map.
            if (category == Category.SANDBOX) {
                Map<String, Object> sandboxMap = (Map<String, Object>) getGenericSetting().getMap();
                if (Util.getSandboxMap(sandboxMap, getCommandInfo().getService()) == null) {
                    MessageHandler.getInstance().showError(Messages.getString("SandboxDirectoryNotFound", getCommandInfo().getService(), category.name()));
                    return false;
                }
            } else if (!getGenericSetting().getMap().containsKey(getCommandInfo().getService())) {
                MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", getCommandInfo().getService(), category.name()));
                return false;
            }
        }

        // Converted values are gathered here and replace the parsed strings only if every setting
        // passes.
        Map<String, Object> updatedKeyValueMap = new HashMap<>();
        String service = getCommandInfo().getService();
        //Validate the service name for multiservice based category
        if(!SettingValidation.getInstance().validateServiceName(getGenericSetting(), service, keyValueMap.keySet())) {
            return false;
        }

        // The dependency check compares the new keys against the service's own sub-map when a
        // service is given, otherwise against the whole setting map.
        Map<String, Object> currentMap;
        if (service != null) {
            currentMap = (Map<String, Object>) getGenericSetting().getMap().get(service);
        } else {
            currentMap = (Map<String, Object>) getGenericSetting().getMap();
        }
        SettingValidation.getInstance().dependencyValidation(category, keyValueMap, currentMap);

        Set<String> failedSettings = new HashSet<>();
        for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
            String actualSetting = entry.getKey();
            Object value = entry.getValue();
            // Each element of a list setting is validated on its own; accepted elements are
            // appended to the list, and any rejected element marks the whole setting as failed.
            if (SettingValidation.getInstance().getValidationDetail(category, actualSetting).isList()) {
                List list = (List) value;
                for (Object v : list) {
                    String val = (String) v;
                    Optional<Object> updatedValue = SettingValidation.getInstance().validateAndUpdateValue(category, actualSetting, String.valueOf(val));
                    if (!updatedValue.isPresent()) {
                        failedSettings.add(ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting));
                    } else {
                        Util.addListToMap(updatedKeyValueMap, actualSetting, updatedValue.get());
                    }
                }
            } else {
                // An empty Optional means the value was rejected; the failure is recorded under
                // the user-facing setting name.
                Optional<Object> updatedValue = SettingValidation.getInstance().validateAndUpdateValue(category, actualSetting, String.valueOf(value));
                if (!updatedValue.isPresent()) {
                    failedSettings.add(ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting));
                } else {
                    updatedKeyValueMap.put(actualSetting, updatedValue.get());
                }
            }
            // The duplicate service name check receives the raw value as text, so for a list
            // setting it is given the list's string form.
            if (!SettingValidation.getInstance().validateDuplicateServiceName(getGenericSetting(), actualSetting, String.valueOf(value) , service)) {
                failedSettings.add(ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting));
            }
        }
        // All failures are reported together; the on-screen message joins names with new lines,
        // while the log joins them with no separator.
        if (!failedSettings.isEmpty()) {
            MessageHandler.getInstance().showError(Messages.getString("validationFailed", category.name(), StringUtils.join(failedSettings, "\n")));
            logger.error(Messages.getString("validationFailed", category.name(), StringUtils.join(failedSettings, "")));
            return false;
        }
        // The converted map becomes the state runCommand writes, and the setting's own validate
        // makes the final decision.
        keyValueMap = Collections.unmodifiableMap(updatedKeyValueMap);
        return getGenericSetting().validate(updatedKeyValueMap, getCommandInfo().getService());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExitStatus runCommand() {
        CommandInfo commandInfo = getCommandInfo();
        // The service returns one success flag per setting key.
        Map<String, Boolean> statuses = SetCommandService.INSTANCE.updateSettings(commandInfo.getService(), keyValueMap,getGenericSetting(), getExecutionFile());
        printStatusMessage(statuses);
        // The command fails only when no key succeeded: with {a=true, b=false} the result is
        // SUCCESS, and an empty status map gives FAIL.
        boolean isFail = statuses.values().stream().noneMatch(Boolean::booleanValue);
        return isFail ? ExitStatus.FAIL : ExitStatus.SUCCESS;
    }

    /**
     * Prints the status message based on {@code Map<String, Boolean>} passed as parameter.
     *
     * @param statuses It contains the status of the passed setting keys based on which the status messages will be printed.
     */
    private static void printStatusMessage(final Map<String, Boolean> statuses) {
        // Successful and failed keys are joined with ", " into two lists, and each message is
        // printed only when its list is not empty.
        String successKeys = statuses.entrySet()
                .stream()
                .filter(Map.Entry::getValue)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));


        String failedKeys = statuses.entrySet()
                .stream()
                .filter(map -> !map.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));


        if (!StringUtils.isEmpty(successKeys)) {
            MessageHandler.getInstance()
                    .showGreenAndBold("Settings [" + successKeys + "] set successfully", true);
        }
        if (!StringUtils.isEmpty(failedKeys)) {
            MessageHandler.getInstance()
                    .showError("Failed to set the setting [" + failedKeys + "]");
        }
    }

    /**
     * Returns a map marking every setting as failed when the JSON file is not a regular file;
     * otherwise user-typed names are mapped to stored names and JsonUtil.setAttributes produces
     * the per-setting statuses.
     */
    private static Map<String, Boolean> setInJson(String settingClass, List<String> settings, String jsonFile){

        if(!new File(jsonFile).isFile()){
            MessageHandler.getInstance().showError("Json file does not exists");
            return getAllFailedMap(settings);
        }

        if(settings == null){
            return getAllFailedMap(settings);
        }


        settings = settings.stream().
                map(setting -> ProposedSetting.getInstance().getActualSetting(Category.of(settingClass), setting)).
                collect(Collectors.toList());

        return JsonUtil.setAttributes(settingClass, jsonFile, settings);
    }

    private static Map<String, Boolean> getAllFailedMap(List<String> settings){
        Map<String,Boolean> statuses = new HashMap<>();
        // Each entry is keyed by the text before its first "=", so "a=1" becomes a -> false.
        settings.stream().forEach(s -> statuses.put(s.split("=")[0],false));
        return statuses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Each field is returned to its declared starting value.
        userInputMap = new HashMap<>();
        keyValueMap = Collections.emptyMap();
        set = new ArrayList<>();
        category = null;
        startIndex = 0;
        endIndex = 0;
    }

    /**
     * Replaces the argument list that parseCommand reads.
     */
    public void setSetArgs(List<String> set) {
        this.set = set;
    }
}
