/*
 * Imports settings from a JSON file into an instance for a comma-separated list of categories, or
 * `all`, with optional `key=value` overrides and an optional instance path. The command is driven
 * by the pipeline in a fixed order: `call` sets the command name and submits it, then the pipeline
 * calls `parseCommand`, `validateCommand` and `runCommand`, and finally `reset`. The overrides are
 * parsed into an unmodifiable map that is also published through `Util`. For each category, the
 * current setting is backed up, entries from the JSON are applied through `ImportCommandService`,
 * and the backup is restored when any entry fails. Successes and failures are reported per
 * category.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.CommandHelpRenderer;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.SettingInstanceProvider;
import com.adobe.cfsetup.base.SettingsDictionary;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.commands.service.ImportCommandService;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.json.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "import", descriptionHeading = "%nDescription: ", synopsisHeading = "Usage Pattern:%n")
public class ImportCommand extends AbstractCommand {
    /**
     * Positional order: categories, JSON file, zero to two `key=value` overrides, then an optional
     * instance path.
     */
    @CommandLine.Parameters(paramLabel = "", arity = "2..5", hidden = true)
    private List<String> args;
    /**
     * Raw category names from the first argument. Only the first entry is checked for `all` when
     * running.
     */
    private List<String> categories;
    @CommandLine.Option(names = {"-p", "-P"}, description = "provides passphrase to encrypt sensitive information")
    String passphrase;
    private String jsonFilePath;

    private static final Logger logger = LoggerFactory.getLogger(ImportCommand.class);

    /**
     * Overrides from the command line. A later duplicate key replaces an earlier one.
     */
    private Map<String, Object> keyValueMap;

    /**
     * The only override keys accepted. On a JEE deployment, importing PROBE or `all` requires both
     * of them.
     */
    private List<String> allowedImportSettings = Arrays.asList("jee.port", "jee.contextroot");



    /**
     * Examples: `server s.json /opt/cf` targets `/opt/cf` with no overrides. `server s.json
     * jee.port=8080` ends in an override, so the path comes from `getExecutionPathForLambda`, and
     * the overrides are `args[2..2]`.
     */
    @Override
    public CommandInfo parseCommand() {
        keyValueMap = new HashMap<>();
        int startIndex = 2;
        int lastIndex = args.size() - 1;
        categories = Arrays.asList(args.get(0).split(","));
        jsonFilePath = args.get(1);
        String lastCliArg = args.get(lastIndex);

        // The path is taken from the serverless helper when the last argument is an override or
        // when only two arguments were given.
        String executionPath = (lastCliArg.contains("=") || jsonFilePath.equals(lastCliArg)) ? getExecutionPathForLambda(args) : lastCliArg;
        // The last argument is excluded from the overrides only when it is the instance path (a
        // third or later argument without '='). The count is taken before serverless mode appends
        // its home, so two arguments give an empty override list.
        lastIndex = lastIndex > 1 && !lastCliArg.contains("=") ? lastIndex : lastIndex + 1;
        List<String> importSettings = args.subList(startIndex, lastIndex);
        String settingKey,settingValue;
        for(String importSetting : importSettings){
            // `jee.port=` splits into a single element and is rejected. In `a=b=c`, only `b` is
            // kept as the value.
            String[] settingPair = importSetting.split("=");
            if(settingPair.length < 2){
                MessageHandler.getInstance().showError(Messages.getString("provideArguments"));
                MessageHandler.getInstance().showError(CommandHelpRenderer.getCommandHelpMessage("import"));
                throw new CFSetupException(Messages.getString("invalidSettingKeyPair"));
            }
            settingKey = settingPair[0];
            settingValue = Util.trimQuotes(settingPair[1]);
            keyValueMap.put(settingKey,settingValue);
        }
        // Made read-only before sharing, so later code can't change the overrides that were
        // validated.
        keyValueMap = Collections.unmodifiableMap(keyValueMap);
        Util.setImportSettingsMap(keyValueMap);

        return CommandInfo
                .builder()
                .executionPath(executionPath)
                .build();
    }

    /**
     * Runs after the pipeline has resolved the execution file, so a null file here means the
     * target is missing or not a valid CF home. Errors throw `CFSetupException`, which the
     * pipeline turns into FAIL. An invalid passphrase instead returns false, which skips
     * execution.
     */
    @Override
    public boolean validateCommand() {
        if (!Util.isValidCategoryOrAll(categories)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidSettingCategory"));
            throw new CFSetupException(Messages.getString("invalidSettingCategory"));
        }
        if (!JsonUtil.isValidJsonFile(jsonFilePath)) {
            MessageHandler.getInstance().showError(Messages.getString("invalidJson"));
            throw new CFSetupException(Messages.getString("invalidJson"));
        }
        if ( getExecutionFile() == null) {
            MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
            throw new CFSetupException(Messages.getString("invalidInstance"));
        }
        // On a non-JEE target any override is rejected. On JEE, overrides are checked only when
        // PROBE or `all` is among the categories; otherwise they pass unchecked.
        if (Util.isJEEDeployment(getExecutionFile().getAbsolutePath())) {
            if (categories.stream().anyMatch(category -> Category.PROBE.name().equalsIgnoreCase(category) || "all".equalsIgnoreCase(category))) {
                if (keyValueMap.isEmpty()) {
                    handleEmptyKeyValueMap();
                } else {
                    handleNonEmptyKeyValueMap();
                }
            }
        } else {
            handleUnsupportedImportSettings();
        }

        if (Objects.nonNull(passphrase)) {
            boolean isValid = Util.isValidPassprase(passphrase);
            if (!isValid) {
                MessageHandler.getInstance().showError(Messages.getString("invalidPassphrase"));
            }
            return isValid;
        }

        return true;
    }

    private void handleEmptyKeyValueMap() throws CFSetupException {
        String importSettingsListWithCommas = getImportSettingsListWithCommas();
        showErrorAndThrowException(Messages.getString("import.requiredImportSettings", importSettingsListWithCommas));
    }

    /**
     * Missing keys are reported before unknown ones. The unknown-key check compares the lowercased
     * key with the allowed list. The port is validated by `Util.isValidPort`, and a blank context
     * root is refused.
     */
    private void handleNonEmptyKeyValueMap() throws CFSetupException {
        // Check if keyValueMap contains all allowedImportSettings
        if (!keyValueMap.keySet().containsAll(allowedImportSettings)) {
            String importSettingsListWithCommas = getImportSettingsListWithCommas();
            showErrorAndThrowException(Messages.getString("import.requiredImportSettings", importSettingsListWithCommas));
        }

        // Validate that every key in keyValueMap is contained in allowedImportSettings
        keyValueMap.keySet().forEach(importSetting -> {
            if (!allowedImportSettings.contains(importSetting.toLowerCase())) {
                String importSettingsListWithCommas = getImportSettingsListWithCommas();
                showErrorAndThrowException(Messages.getString("import.invalidImportSettings", importSetting, importSettingsListWithCommas));
            }
        });

        if (keyValueMap.containsKey("jee.port")) {
            String port = (String) keyValueMap.get("jee.port");
            if (!Util.isValidPort(port)) {
                port = port.trim().length() == 0 ? "Empty string" : port; // readable label for a blank port
                showErrorAndThrowException(Messages.getString("import.invalidPort", port));
            }
        }
        if (keyValueMap.containsKey("jee.contextroot")) {
            String contextRoot = (String) keyValueMap.get("jee.contextroot");
            if (contextRoot != null && contextRoot.trim().length() == 0) {
                showErrorAndThrowException(Messages.getString("import.invalidContextRoot"));
            }
        }
    }

    private void handleUnsupportedImportSettings() throws CFSetupException {
        if (!keyValueMap.isEmpty()) {
            String unsupportedImportSettingsListWithCommas = keyValueMap.keySet().stream().collect(Collectors.joining(", "));
            showErrorAndThrowException(Messages.getString("import.unsupportedImportSettings", unsupportedImportSettingsListWithCommas));
        }
    }

    private String getImportSettingsListWithCommas() {
        return allowedImportSettings.stream()
                .collect(Collectors.joining(", "));
    }

    private void showErrorAndThrowException(String errorMessage) throws CFSetupException {
        MessageHandler.getInstance().showError(errorMessage);
        MessageHandler.getInstance().showError(CommandHelpRenderer.getCommandHelpMessage("import"));
        throw new CFSetupException(errorMessage);
    }


    /**
     * A named category on the export blacklist is reported and dropped. The later `removeAll` also
     * strips blacklisted categories from the `all` list, without any message. Sorting by enum name
     * makes the processing and reporting order alphabetical.
     */
    @Override
    public ExitStatus runCommand() {

        List<Category> categoriesEnum;

        try {
            if (categories.get(0).equalsIgnoreCase("all")) {
                categoriesEnum = new LinkedList<>(SettingsDictionary.listSupportedCategories(getExecutionFile().getAbsolutePath()));
            } else {
                categoriesEnum = categories.stream()
                        .filter(v -> {
                            if(ExportCommand.exportBlackList.contains(Category.of((v)))) {
                                MessageHandler.getInstance().showError(Messages.getString("exportAndImportNotAllowedFor",v));
                                return false;
                            }
                            else{
                                return true;
                            }
                        })
                        .map(Category::of)
                        .collect(Collectors.toList());
            }

            categoriesEnum = new LinkedList<>(categoriesEnum);
            // categories excluded from export are not imported either
            categoriesEnum.removeAll(ExportCommand.exportBlackList);
            Map jsonMap = JsonUtil.getJsonMapFromFile(jsonFilePath);
            // A JSON file that passed validation but yields no map ends the import with FAIL
            // before any category is touched.
            if (jsonMap == null)
                return ExitStatus.FAIL;
            categoriesEnum.sort(Comparator.comparing(Enum::name));
            ExitStatus exitStatus = importSettings(categoriesEnum, jsonMap) ? ExitStatus.SUCCESS : ExitStatus.FAIL;
            return exitStatus;
        } catch (Exception e) {
            logger.error("Import Failed", e);
            MessageHandler.getInstance().showError(
                    Messages.getString("errorImport", Optional.ofNullable(e
                            .getLocalizedMessage()).orElse("")));
            return ExitStatus.FAIL;
        }


    }

    /**
     * Returns true only when no processed category failed. Categories that are disabled, or that
     * have no data in the file, are left out of the status map, so they count as neither success
     * nor failure.
     */
    private boolean importSettings(List<Category> newCategories, Map jsonMap) throws IOException {
        Map<String, String> seedInfo = null;
        //process seedinfo
        if (jsonMap.containsKey("seedInfo")) {
            Object object = jsonMap.get("seedInfo");
            if (object instanceof Map) {
                seedInfo = (Map) object;
            } else {
                String passphrase = StringUtils.isEmpty(this.passphrase) ? Util.getPassphrase() : this.passphrase;
                String encryptedInfo = (String) object;
                seedInfo = Util.decryptMap(passphrase, encryptedInfo);
            }
            jsonMap.remove("seedInfo");
        }


        Map<Category, Boolean> categoryStatusMap = new HashMap<>();
        String service = "";

        File f = null;
        GenericSetting genericSetting = null;
        // One timestamp is shared by every category's backup and by the backup path shown at the
        // end.
        long timestamp = System.currentTimeMillis();

        for (Category category : newCategories) {
            try {
                genericSetting = null;
                if(Util.isCategoryDisabled(getExecutionFile().getAbsolutePath(),category.name())){
                    continue;
                }
                // Loaded fresh, bypassing the cache, and backed up before anything is written.
                genericSetting = SettingInstanceProvider.getInstance().getCategoryInstance(getExecutionFile(), category, false);
                f = JsonUtil.takeBackUp(genericSetting, timestamp);

                // A null setting is marked failed but processing still continues. If that category
                // has data, its entries decide the final status.
                if (Objects.isNull(genericSetting)) {
                    categoryStatusMap.put(category, false);
                }
                // Missing, non-map or empty category data produces only a warning, and no status
                // is recorded unless the setting was null.
                if (Objects.isNull(jsonMap.get(category.name())) || !(jsonMap.get(category.name()) instanceof Map) || MapUtils.isEmpty((Map) jsonMap.get(category.name()))) {
                    MessageHandler.getInstance().showWarning(Messages.getString("NoDataForCategory", category.name()));
                    continue;
                }
                Map<String, Object> inputMap = (Map<String, Object>) jsonMap.get(category.name());
                boolean status = false;
                try {
                    for (Map.Entry<String, Object> inputEntry : inputMap.entrySet()) {
                        service = inputEntry.getKey();
                        Object serviceValue = inputEntry.getValue();
                        if (serviceValue instanceof Map) {
                            // For a multilevel setting the whole service map is handed to
                            // `importService` at once. Otherwise each entry is imported on its
                            // own.
                            if (genericSetting instanceof MultilevelSetting) {
                                status = ImportCommandService.INSTANCE.importService(service, (Map<String, Object>) serviceValue,
                                        (MultilevelSetting) genericSetting, getExecutionFile(), seedInfo);
                            } else {
                                // An empty service map counts as success. Otherwise every entry
                                // must succeed for the service to count as successful.
                                status = true;
                                for (Map.Entry<String, Object> entry : ((Map<String, Object>) serviceValue).entrySet()) {
                                    // The import call comes before `&& status`, so every entry is
                                    // still attempted after an earlier one fails.
                                    status = ImportCommandService.INSTANCE.importSetting(service, entry.getKey(), entry.getValue(), genericSetting, getExecutionFile(), seedInfo) && status;
                                }
                            }
                        } else {
                            // A non-map value is a setting directly under the category, so it is
                            // imported with an empty service name.
                            status = ImportCommandService.INSTANCE.importSetting("", service, serviceValue, genericSetting, getExecutionFile(), seedInfo);
                        }

                        if (!status) {
                            MessageHandler.getInstance().showError(Messages.getString("importUnSuccessful2", service, category.name()));
                        }
                        // The first entry sets the category status, and later entries AND into it.
                        // For example, results true, false, true leave false.
                        categoryStatusMap.put(category, categoryStatusMap.get(category) == null ? status : categoryStatusMap.get(category) && status);
                    }
                    // Non-null here because `inputMap` is non-empty, so at least one entry
                    // recorded a status. A failed category is rolled back to its backup file.
                    if(!categoryStatusMap.get(category)){
                        //if setting importing has failed, restore the setting with old data
                        JsonUtil.replaceBackup(genericSetting,f);
                    }
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception e) {
                JsonUtil.replaceBackup(genericSetting,f);
                logger.error(e.getMessage(), e);
                if (StringUtils.isNotBlank(e.getLocalizedMessage()))
                    MessageHandler.getInstance().showError(e.getLocalizedMessage());
                if (StringUtils.isNotBlank(service)) {
                    MessageHandler.getInstance().showError(Messages.getString("importUnSuccessful2", service, category.name()));
                } else {
                    MessageHandler.getInstance().showError(Messages.getString("importUnSuccessful", category.name()));
                }
                categoryStatusMap.put(category, false);
            }
        }
        String unSuccessfulCategories = StringUtils.join(categoryStatusMap.entrySet().stream().filter(entry
                -> !entry.getValue()).map
                (entry -> entry.getKey().name()).collect(Collectors.toList()), ", ");

        String successfulCategories = StringUtils.join(categoryStatusMap.entrySet()
                .stream()
                .filter(entry -> entry.getValue()).map
                        (entry -> entry.getKey().name()).collect(Collectors.toList()), ", ");

        if (StringUtils.isNotBlank(successfulCategories))
            MessageHandler.getInstance().showGreenAndBold(Messages.getString("importSuccess", successfulCategories), true);
        if (StringUtils.isNotBlank(unSuccessfulCategories))
            MessageHandler.getInstance().showError(Messages.getString("importUnSuccessful", unSuccessfulCategories));
        MessageHandler.getInstance().showInfo(Messages.getString("backupTaken",
                getExecutionFile().getAbsolutePath() + File.separator + "lib" + File.separator + "cfsetup_backup" + File.separator + timestamp));

        return unSuccessfulCategories.isEmpty();
    }

    /**
     * Sets the static command name first, so the pipeline treats import as modifying settings.
     */
    @Override
    public Integer call() {
        commandName = CommandName.IMPORT;
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    @Override
    public void reset() {
        super.reset();
        this.passphrase = null;
        this.args = null;
        this.jsonFilePath = null;
        this.categories = null;
        this.keyValueMap = null;
    }

}
