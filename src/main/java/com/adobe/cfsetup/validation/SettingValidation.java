/*
 * Loads per-category validation rules once, when the singleton is created, from the
 * settingsValidation.json classpath resource into a read-only map, then uses them to check and
 * convert setting values supplied by commands. validateCommand is the main entry point: it adds
 * defaults, passes each value (or each element of a list value) through validateAndUpdateValue,
 * and returns the converted map, or empty after reporting failures. Other public methods check
 * required fields, dependencies between settings, duplicate or missing service names, and map
 * stored values back to their user-facing form. Problems are reported through MessageHandler, and
 * some checks also throw CFSetupException. Several checks behave differently when the static
 * AbstractCommand.commandName is IMPORT.
 */
package com.adobe.cfsetup.validation;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton whose lookups all read the rule map built in the constructor.
 */
public class SettingValidation {
    private static final Logger logger = LoggerFactory.getLogger(SettingValidation.class);

    /**
     * Keyed by category, then by the internal (actual) setting name produced by ProposedSetting;
     * the outer map is unmodifiable once construction finishes.
     */
    private final Map<Category, Map<String, ValidationDetails>> validationMap;
    /**
     * Created eagerly at class initialisation, so a failure to load the rules surfaces the first
     * time the class is used, as an ExceptionInInitializerError wrapping the CFSetupException.
     */
    private static SettingValidation instance = new SettingValidation();

    public static SettingValidation getInstance() {
        return instance;
    }

    private SettingValidation() {
        InputStream in = getClass().getClassLoader().getResourceAsStream("settingsValidation.json");

        try {
            Map<Category, Map<String, ValidationDetails>> validationMap = new HashMap<>();
            // The JSON top level is an object keyed by dotted setting path, whose first segment is
            // a category name; each value is a rule object.
            HashMap<String, Map<String, Object>> map = new ObjectMapper().readValue(in, HashMap.class);
            map.forEach((settingPath, validation) -> {
                String[] settingSplit = settingPath.split("\\.");
                // An unknown category is logged and skipped instead of failing the whole load.
                if(!Util.isSettingValid(settingSplit[0])){
                    logger.error(Messages.getString("invalidSettingCategory")+": "+ settingSplit[0]);
                    return;
                }
                Category category = Category.of(settingSplit[0]);
                // Turns the dotted path into the internal setting key that every other method here
                // uses for lookups.
                String actualSetting = ProposedSetting.getInstance().getActualSetting(settingSplit, category, settingPath);

                Map<String, ValidationDetails> categoryValidations = validationMap.get(category);
                if (Objects.isNull(categoryValidations)) {
                    categoryValidations = new HashMap<>();
                    validationMap.put(category, categoryValidations);
                }
                // Jackson decides the concrete ValidationDetails subtype, and later code branches
                // on it with instanceof; a later path that resolves to the same category and
                // setting replaces the earlier rule.
                ValidationDetails validationDetails = new ObjectMapper().convertValue(validation, ValidationDetails.class);
                categoryValidations.put(actualSetting, validationDetails);
            });

            this.validationMap = Collections.unmodifiableMap(validationMap);
        } catch (Exception e) {
            // Any parse or conversion failure aborts construction.
            throw new CFSetupException("unable to load setting validation", e);
        }
    }

    /**
     * Returns the value converted to its rule's type, or empty to signal failure, which
     * validateCommand records in its failed list. The checks run in order: required-but-blank,
     * restricted, per-setting special cases, rule validation, then conversion. The value must not
     * be null.
     */
    public Optional<Object> validateAndUpdateValue(Category category, String actualSetting, String value) {
        Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);
        Set<String> reqSet = getMandatorySettings(category);
        boolean isValid = true;
        // Trimming makes whitespace-only input count as blank for the required check.
        value = value.trim();
        if (reqSet.contains(actualSetting) && StringUtils.isBlank(value)) {
            // Only a blank USER password gets its own message here; other blank required settings
            // fail silently and show up in the caller's summary.
            if (category == Category.USER && "password".equalsIgnoreCase(actualSetting)) {
                    MessageHandler.getInstance().showError(Messages.getString("passwordRequired"));
            }
            return Optional.empty();
        }
        if (MapUtils.isNotEmpty(validationDetailsMap) && validationDetailsMap.containsKey(actualSetting)) {
            ValidationDetails validationDetails = validationDetailsMap.get(actualSetting);
            // Restricted settings can only be set by the IMPORT command; every other command is
            // refused.
            if(validationDetails.isRestricted() && ! CommandName.IMPORT.equals(AbstractCommand.commandName)){
                MessageHandler.getInstance().showError(Messages.getString("restrictedKey", ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting),category.name()));
                return Optional.empty();
            }

            // The datasource port may be empty or numeric, so "8080" or "" pass and "abc" fails;
            // it is returned as the string, skipping the type conversion at the end.
            if (category == Category.DATASOURCE && "urlmap/port".equalsIgnoreCase(actualSetting)) {
                isValid = StringUtils.isEmpty(value) || NumberUtils.isNumber(value);
                return isValid ? Optional.of(value) : Optional.empty();
            }
            // Any non-blank client variable name is accepted without running its rule.
            if (category == Category.CLIENTVARIABLE && "name".equalsIgnoreCase(actualSetting)) {
                return StringUtils.isNotBlank(value) ? Optional.of(value) : Optional.empty();
            }

            // Exceptions thrown by the rule are logged and count as invalid.
            isValid = validate(value, validationDetailsMap.get(actualSetting));

            // For map rules the user value is a key, looked up case-insensitively, and the mapped
            // value is converted to the rule's type. For example, criteria {"YES": "true"} turn
            // input "yes" into "true" before conversion. Under IMPORT, getValueFromMap instead
            // accepts a value that matches a stored mapped value.
            if (isValid && validationDetails instanceof MapValidation) {
                Map<Object, Object> validationCriteria = ((MapValidation) validationDetails).getCaseInsensitiveValidationCriteria();
                Object valueObj = getValueFromMap(validationCriteria, value);
                return Optional.ofNullable(Util.getValueByType(validationDetails.getType(), valueObj));
            }
            else if (isValid && validationDetails instanceof FilePermissionValidation) {
                // For non-USER categories, the part before the first colon is converted with
                // getFilePermissionsValue and the part from the colon onward is kept, while USER
                // values are returned unchanged. The value must contain a colon here, otherwise
                // substring(0, -1) throws.
                return Optional.of(category==Category.USER?value:Util.getFilePermissionsValue(value.substring(0,value.indexOf(":")))+value.substring(value.indexOf(":")));
            }
            String userDefinedKey = ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting);
            if (!isValid) {
                if (validationDetails instanceof MapValidation) {
                    // An invalid datasource driver prints the allowed keys instead of the rule's
                    // own error.
                    if (category == Category.DATASOURCE && "DRIVER".equalsIgnoreCase(actualSetting)) {
                        Map validationCriteria = ((MapValidation) validationDetails).getValidationCriteria();
                        Util.printAllowedValues(ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting), validationCriteria.keySet());
                    } else {
                        // A client variable default accepts any non-empty value even when it is
                        // not a map key, and returns it as the raw string.
                        if (category == Category.CLIENTVARIABLE
                            && "default".equalsIgnoreCase(actualSetting) && StringUtils.isNotEmpty(value)){
                              return Optional.of(value);
                        }
                        ((MapValidation) validationDetails).printError(ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting));
                    }
                } else if (validationDetails instanceof RegexValidation
                    || StringUtils.isNotBlank(validationDetails.getErrorMessage())) {
                    // Error text is shown for every category, except that a USER password's error
                    // is suppressed.
                    if ((category == Category.USER && (category == Category.USER && !"password".equalsIgnoreCase(actualSetting)))
                        || category != Category.USER) {
                        MessageHandler.getInstance().showError(userDefinedKey + ": " + validationDetails.getErrorMessage());
                    }
                }
            }

            // Valid values from the remaining rule types are converted to the rule's type; a
            // conversion failure yields empty.
            return isValid ? getValueByType(validationDetails.getType(), value) : Optional.empty();
        }
        // The required set is built from the rules, so a setting without a rule is never in it,
        // and this returns the trimmed value as is.
        return reqSet.contains(actualSetting) && StringUtils.isBlank(value) ? Optional.empty() : Optional.of(value);
    }

    /**
     * Under IMPORT the file holds stored values, so the input is returned unchanged if it equals
     * any mapped value (ignoring case for strings and list elements), and null otherwise. Other
     * commands look the input up as an upper-cased key, and a list value yields its first element,
     * so criteria {"A": ["x","y"]} turn input "a" into "x".
     */
    private Object getValueFromMap(Map<Object, Object> validationCriteria, String value) {
        Object valueObj = null;
        if (CommandName.IMPORT.equals(AbstractCommand.commandName)) {
            boolean isPresent = false;
            for (Map.Entry entry : validationCriteria.entrySet()) {
                Object v = entry.getValue();
                if (v instanceof List) {
                    isPresent |= ((ArrayList) v).stream().anyMatch(x -> ((String) x).equalsIgnoreCase(value));
                } else if (v instanceof String) {
                    isPresent |= ((String) v).equalsIgnoreCase(value);
                } else {
                    isPresent |= v.equals(value);
                }
            }
            if (isPresent) {
                valueObj = value;
            }
        } else {
            valueObj = validationCriteria.get(value.toUpperCase());
            if (valueObj instanceof List) {
                valueObj = ((ArrayList) valueObj).get(0);
            }
        }
        return valueObj;
    }

    /**
     * A null result makes Optional.of throw NullPointerException, which is caught here too, so a
     * null conversion also returns empty and is logged.
     */
    private Optional<Object> getValueByType(String type, String value) {
        try {
            return Optional.of(Util.getValueByType(type, value));
        } catch (Exception e) {
            logger.error(Messages.getString("invalidValueOfType", type) + " : " + value, e);
            return Optional.empty();
        }
    }

    /**
     * Returns the user-facing names of required settings that are absent or blank in the map; an
     * empty set means all are provided.
     */
    private Set<String> checkMandatoryFields(Category category, Map<String, Object> keyValueMap) {
        Set<String> reqSet = getMandatorySettings(category);
        return reqSet.stream()
            .filter(v -> isFieldPresentFilter(keyValueMap, v))
            .map(v -> ProposedSetting.getInstance().getUserDefinedValue(category, v))
            .collect(Collectors.toSet());
    }

    /**
     * True when the setting is missing: the key is absent, maps to null, or its string form is
     * blank.
     */
    private boolean isFieldPresentFilter(Map<String, Object> keyValueMap, String v) {
        Object object = keyValueMap.get(v);
        return Objects.isNull(object) || StringUtils.isBlank(String.valueOf(object));
    }

    /**
     * Returns a copy of the map with rule defaults added for absent settings; the input map is not
     * changed. Defaults are withheld for settings that a present setting's dependency forbids. For
     * example, if A's dependency for "X" lists B as must_not and the input has A="x", B gets no
     * default.
     */
    private Map<String, Object> applyDefault(Category category, Map<String, Object> keyValueMap) {

        Map<String, Object> newKeyValueMap = new HashMap<>(keyValueMap);
        Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);
        Set<String> mustNotSettings = new HashSet<>();
        if(validationDetailsMap!=null){
            validationDetailsMap.forEach((settingKey,validationDetail)->{
                if(keyValueMap.containsKey(settingKey) && MapUtils.isNotEmpty(validationDetail.getDependency()) ) {

                    // The value is upper-cased before matching, so a dependency key written in
                    // lower case in the JSON never matches here.
                    String value = String.valueOf(keyValueMap.get(settingKey)).toUpperCase();

                    if(validationDetail.getDependency().containsKey(value)) {
                        ValidationDetails.DependencyInfo dependencyInfo = validationDetail.getDependency().get(value);
                        mustNotSettings.addAll(getMustNot(dependencyInfo, category));

                    }
                }
            });
            validationDetailsMap.entrySet().stream()
                    .filter(entry -> Objects.nonNull(entry.getValue().getDefaultValue()))
                    .forEach(entry -> {
                        // Settings already in the map, even with blank values, keep the caller's
                        // value.
                        if (!newKeyValueMap.containsKey(entry.getKey()) && !(mustNotSettings.contains(entry.getKey()))) {
                            newKeyValueMap.put(entry.getKey(), entry.getValue().getDefaultValue());
                        }
                    });
        }
        return newKeyValueMap;
    }

    /**
     * Rebuilt on each call; a category with no rules gives an empty set.
     */
    private Set<String> getMandatorySettings(Category category) {
        Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);
        Set<String> reqSet = new HashSet<>();
        if(validationDetailsMap!=null){
            reqSet= validationDetailsMap.entrySet().stream()
                    .filter(entry -> entry.getValue().isRequired())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        }
        return reqSet;
    }

    /**
     * Turns any exception from a rule into false so a single bad value cannot abort the whole
     * command.
     */
    private boolean validate(String value, ValidationDetails validationDetails) {
        try {
            return validationDetails.validate(value);
        } catch (Exception e) {
            logger.error("validation error", e);
            return false;
        }
    }

    /**
     * Reverse of validateAndUpdateValue: turns a stored value into the form a user typed. For map
     * rules it returns the key of the first criteria entry whose value matches, case-insensitively
     * for scalars and by exact membership for lists, or the trimmed value if none match. Otherwise
     * it converts to the display type when one is set. A setting with no rule keeps its untrimmed
     * input.
     */
    public String transformToUserValue(Category category, String actualSetting, String value) {
        Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);
        String res = value;
        value = value.trim();
        final String trimmedValue = value;
        if (MapUtils.isNotEmpty(validationDetailsMap) && validationDetailsMap.containsKey(actualSetting)) {
            ValidationDetails validationDetails = validationDetailsMap.get(actualSetting);

            if (validationDetails instanceof MapValidation) {
                res = ((Map<?, ?>) Optional.ofNullable(((MapValidation) validationDetails).getValidationCriteria()).orElse(new HashMap<>())).entrySet().stream()
                    .filter(entry -> {
                        if (entry.getValue() instanceof List) {
                            return ((List) entry.getValue()).contains(trimmedValue);
                        }
                        return trimmedValue.equalsIgnoreCase(String.valueOf(entry.getValue()));
                    })
                    .map(entry -> String.valueOf(entry.getKey()))
                    .findFirst()
                    .orElse(value);
            } else if (StringUtils.isNotBlank(validationDetails.getDisplayType())) {
                res = String.valueOf(Util.getValueByType(validationDetails.getDisplayType(), value));
            }
        }
        return Util.removeTrailingZeroesAfterDecimal(res);
    }

    /**
     * For each rule that has a dependency, and each trigger value in it, takes the setting's
     * effective value from the new input. If the input lacks it, the value comes from currentMap,
     * or from the rule default when currentMap is null. When that value equals the trigger
     * (ignoring case), every must setting has to be non-blank, no must_not setting may appear in
     * the new input, and at least one should setting has to appear. The first violation shows
     * errors and throws, so later dependencies are not checked.
     */
    public void dependencyValidation(Category category, Map<String, Object> keyValueMap, Map<String, Object> currentMap) {

        Map<String, ValidationDetails> categoryValidationMap = validationMap.get(category);

        if (MapUtils.isEmpty(categoryValidationMap)) {
            return;
        }

        Map<String, ValidationDetails> dependencyValidationMap = categoryValidationMap.entrySet().stream()
                .filter(entry -> entry.getValue().getDependency() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        for (Map.Entry<String, ValidationDetails> mapEntry : dependencyValidationMap.entrySet()) {
            String actualSetting = mapEntry.getKey();
            ValidationDetails validationDetails = mapEntry.getValue();

            for (Map.Entry<String, ValidationDetails.DependencyInfo> entry : validationDetails.getDependency().entrySet()) {
                String val = entry.getKey();
                // When nothing is found, String.valueOf yields the text "null", which matches only
                // a trigger spelled that way.
                String value = String.valueOf(Optional.ofNullable(keyValueMap.get(actualSetting))
                        .orElseGet(() -> currentMap != null ? currentMap.get(actualSetting) : validationDetails.getDefaultValue()));
                ValidationDetails.DependencyInfo dependencyInfo = entry.getValue();
                List<String> must = ListUtils.emptyIfNull(dependencyInfo.getMust());
                Set<String> mustNot = getMustNot(dependencyInfo, category);
                Set<String> should = getShould(dependencyInfo, category);

                // Must entries that contain brackets are treated as regular expressions and
                // matched against the values of the category's proposed-setting map; the matches
                // are added to the must list.
                Iterator<String> iterator = must.iterator();
                Set<String> expandedMust = new HashSet<>();
                while (iterator.hasNext()) {
                    String setting = iterator.next();
                    if (setting.contains("[") && setting.contains("]")) {
                        Collection<String> settings = ProposedSetting.getInstance().getCategoryProposedSettingMap(category).values();
                        expandedMust = settings.stream()
                                           .filter(s -> Pattern.matches(setting, s))
                                           .collect(Collectors.toSet());
                    }
                }
                must.addAll(expandedMust);
            
                if (val.equalsIgnoreCase(value)) {

                    // A must setting is looked up in the new input first and otherwise in the
                    // current stored map, so an earlier stored value satisfies it.
                    List<String> mustExp = must.stream()
                            .filter(v -> keyValueMap.containsKey(v) ? Util.isEmptyValInMap(keyValueMap, v) : Util.isEmptyValInMap(currentMap, v))
                            .map(v -> ProposedSetting.getInstance().getUserDefinedValue(category, v)).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                    // Must_not is checked only against the new input, so a forbidden setting that
                    // is already stored does not fail here.
                    List<String> mustNotExp = mustNot.stream()
                            .filter(keyValueMap::containsKey)
                            .map(v -> ProposedSetting.getInstance().getUserDefinedValue(category, v)).filter(StringUtils::isNotBlank).collect(Collectors.toList());

                    List<String> shouldExp = should.stream()
                            .filter(keyValueMap::containsKey)
                            .map(v -> ProposedSetting.getInstance().getUserDefinedValue(category, v))
                            .filter(StringUtils::isNotBlank).collect(Collectors.toList());

                    String userDefSetting = ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting);
                    // Should is satisfied when it is empty or when at least one of its settings is
                    // present; for example, should [B, C] passes when the input has only C.
                    if (CollectionUtils.isEmpty(mustExp) && CollectionUtils.isEmpty(mustNotExp) && (CollectionUtils.isEmpty(should) || !CollectionUtils.isEmpty(shouldExp))) {
                        continue;
                    }
                    if (!mustExp.isEmpty()) {
                        List<String> userDefinedMust = must.stream().map(m -> ProposedSetting.getInstance().getUserDefinedValue(category, m)).collect(Collectors.toList());
                        MessageHandler.getInstance().showError(Messages.getString("mustPresent", StringUtils.join(mustExp, ", "), StringUtils.join(userDefinedMust, ", ")
                            , userDefSetting, value));
                    }
                    if (!mustNotExp.isEmpty()) {
                        List<String> userDefinedMustNot = mustNot.stream().map(m -> ProposedSetting.getInstance().getUserDefinedValue(category, m)).collect(Collectors.toList());
                        MessageHandler.getInstance().showError(Messages.getString("mustNotPresent", StringUtils.join(mustNotExp, ", "), StringUtils.join(userDefinedMustNot, ", "),
                            userDefSetting, value));
                    }
                    if (!CollectionUtils.isEmpty(should) && CollectionUtils.isEmpty(shouldExp)) {
                        List<String> userDefinedShould = should.stream().map(m -> ProposedSetting.getInstance().getUserDefinedValue(category, m)).collect(Collectors.toList());
                        MessageHandler.getInstance().showError(Messages.getString("shouldPresent", StringUtils.join(userDefinedShould, ", "),
                                userDefSetting, value));
                    }
                    // The exception message joins all three rule messages, whichever of them
                    // actually failed.
                    throw new CFSetupException(
                            Messages.getString("mustPresent", StringUtils.join(mustExp, ", "), StringUtils.join(must, ", ")
                            , userDefSetting, value).concat("\n")
                                    .concat(Messages.getString("mustNotPresent", StringUtils.join(mustNotExp, ", "), StringUtils.join(mustNot, ", "),
                                            userDefSetting, value).concat(Messages.getString("shouldPresent", StringUtils.join(should, ", "),
                                            userDefSetting, value))));
                }

            }

        }
    }

    /**
     * Reports every missing required setting in one message instead of failing on the first.
     */
    public boolean validateRequiredFields(Category category, Map<String, Object> keyValueMap) {
        Set<String> unprovidedReqFields = checkMandatoryFields(category, keyValueMap);
        if (!unprovidedReqFields.isEmpty()) {
            String fields = StringUtils.join(unprovidedReqFields, ", ");
            MessageHandler.getInstance().showError(Messages.getString("provideVal", fields));
            return false;
        }
        return true;
    }

 /**
  * Defaults are applied first, so they are validated and converted like user input. Every entry is
  * checked even after a failure, so all failures are reported together. The returned map holds
  * only the converted values and replaces the caller's map.
  */
 public Optional<Map<String, Object>> validateCommand(Category category, Map<String, Object> keyValueMap) {
        Map<String, Object> updatedKeyValueMap = new HashMap<>();
        Map<String, Object> newKeyValueMap = applyDefault(category, keyValueMap);
        keyValueMap = Collections.unmodifiableMap(newKeyValueMap);
        List<String> failedList = new LinkedList<>();
     for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
         String actualSetting = entry.getKey();
         Object value = entry.getValue();
         // getValidationDetail never returns null, so isList is safe for settings without a rule;
         // when it is true the value must be a List of Strings.
         if (getValidationDetail((category), actualSetting).isList()) {
             List list = (List) value;
             // A failing element records the setting once per failure, while the elements that
             // pass are still added to the result.
             for (Object v : list) {
                 String val = (String) v;
                 Optional<Object> updatedValue = validateAndUpdateValue(category, actualSetting, String.valueOf(val));
                 if (!updatedValue.isPresent()) {
                     failedList.add(actualSetting);
                     continue;
                 }
                 Util.addListToMap(updatedKeyValueMap, actualSetting, updatedValue.get());
             }
         } else {
             Optional<Object> updatedValue = validateAndUpdateValue(category, actualSetting, String.valueOf(value));
             if (!updatedValue.isPresent()) {
                 failedList.add(actualSetting);
                 continue;
             }
             updatedKeyValueMap.put(actualSetting, updatedValue.get());
         }
     }
        if (CollectionUtils.isNotEmpty(failedList)) {
            List<String> userDefinedListFailed = failedList.stream().map(setting -> ProposedSetting.getInstance().getUserDefinedValue(category, setting)).collect(Collectors.toList());
            MessageHandler.getInstance().showError(Messages.getString("validationFailed", category.name(), StringUtils.join(userDefinedListFailed, "\n")));
            return Optional.empty();
        }

        keyValueMap = Collections.unmodifiableMap(updatedKeyValueMap);
        return Optional.ofNullable(keyValueMap);
    }

    /**
     * Rejects renaming a service to a name that already exists in the category, compared without
     * case, unless it is the service's own current name. For example, with existing keys {"dsA"},
     * renaming "dsB" to "DSA" fails, while renaming "dsA" to "dsa" passes. JVM and SECURITY are
     * not checked.
     */
    public boolean validateDuplicateServiceName(GenericSetting genericSetting, String actualSetting, String value, String service) {
        if (!Category.JVM.equals(genericSetting.getCategory()) && Category.SECURITY != genericSetting.getCategory()) {
            Category category = genericSetting.getCategory();
            Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);
            if (MapUtils.isNotEmpty(validationDetailsMap)) {
                ValidationDetails validationDetails = validationDetailsMap.get(actualSetting);
                Map map = genericSetting.getMap();
                // Copying into a case-insensitive TreeMap needs String keys in the category map.
                TreeMap<String, Object> caseInsensitiveMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                caseInsensitiveMap.putAll(map);
                if (validationDetails != null && validationDetails.isServicekey() && caseInsensitiveMap.containsKey(value) && !value.equalsIgnoreCase(service)) {
                    MessageHandler.getInstance().showError(Messages.getString("duplicateServiceKey", category.name(), ProposedSetting.getInstance().getUserDefinedValue(category, actualSetting), value));
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Returns true unless a duplicate is found, and in that case it shows an error and throws
     * instead of returning false. The system property AddCommandAsUpdate=true skips the check.
     * Otherwise an existing entry is a duplicate when its key equals the new service name, when
     * its nested map holds the same service-key value (except for SCHEDULETASK), or, for
     * CUSTOMTAG, when its value equals the new one.
     */
    public boolean validateAddDuplicateServiceName(GenericSetting genericSetting,
        Map<String, ?> keyValueMap) {
        if(Boolean.valueOf(System.getProperty("AddCommandAsUpdate"))){
            return true;
        }
        Category category = genericSetting.getCategory();
        Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(genericSetting.getMap());
        Optional<String> servicekey = Optional.ofNullable(validationDetailsMap).orElse(new HashMap<>()).entrySet().stream()
                .filter(e -> e.getValue().isServicekey())
                .map(Map.Entry::getKey)
                .findFirst();
        servicekey.ifPresent(s -> map.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(Util.getServiceName(s, keyValueMap, category)) ||
                        (category != Category.SCHEDULETASK && e.getValue() instanceof Map
                                && ((Map) e.getValue()).containsKey(s)
                                && String.valueOf(((Map) e.getValue()).get(s)).equalsIgnoreCase((String) keyValueMap.get(s)))
                        || (genericSetting.getCategory()==Category.CUSTOMTAG && ((String) keyValueMap.get(s)).equalsIgnoreCase((String) e.getValue())))
                .map(e -> Category.CUSTOMTAG!=genericSetting.getCategory()?getExistingValue(s, e.getKey(), e.getValue()):(String)keyValueMap.get(s))
                .findFirst()
                .ifPresent(existingValue -> {
                    MessageHandler.getInstance().showError(Messages.getString("duplicateServiceKey", category.name(), ProposedSetting.getInstance().getUserDefinedValue(category, s), existingValue));
                    throw new CFSetupException(Messages.getString("duplicateServiceKey", category.name(), ProposedSetting.getInstance().getUserDefinedValue(category, s), existingValue));
                }));
        return true;
    }

    /**
     * Reports the nested service-key value when the entry holds one, and otherwise the entry's own
     * key.
     */
    private String getExistingValue(String settingKey, String mapKey, Object object) {
        if (object instanceof Map && ((Map<?, ?>) object).containsKey(settingKey)) {
            return String.valueOf(((Map<?, ?>) object).get(settingKey));
        }
        return mapKey;
    }

    /**
     * A blank service name fails only when the category has a service key and some of the given
     * keys depend on a service. For SERVER the named service must already exist, and that lookup
     * is case-sensitive.
     */
    public boolean validateServiceName(GenericSetting genericSetting, String service, Set<String> keys) {
        Category category = genericSetting.getCategory();
        Map<String, ValidationDetails> validationDetailsMap = validationMap.get(category);

        if (MapUtils.isNotEmpty(validationDetailsMap)) {
            Optional<String> serviceKey = validationDetailsMap.entrySet().stream()
                    .filter(entry -> entry.getValue().isServicekey())
                    .map(Map.Entry::getKey).findFirst();

            Set<String> dependentSettings = getServicedependentKeys(category, keys);
            if (serviceKey.isPresent() && StringUtils.isBlank(service) && !dependentSettings.isEmpty()) {
                MessageHandler.getInstance().showError(Messages.getString("blankServiceName", genericSetting.getCategory().name()));
                return false;
            }
            if (category == Category.SERVER && !genericSetting.getMap().containsKey(service)) {
                MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, genericSetting.getCategory().name()));
                return false;
            }
        }
        return true;
    }

    /**
     * Works on a copy so the caller's set is not changed, and removes the settings whose rules are
     * marked service-independent.
     */
    public Set<String> getServicedependentKeys(Category category, Set<String> keys) {
        keys = new HashSet<>(keys);
        Map<String, ValidationDetails> validationDetailsMap = getcategoryValidationMap(category);
        Set<String> independentSettings = validationDetailsMap.entrySet().stream()
                .filter(entry -> entry.getValue().isServiceIndependent())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        keys.removeAll(independentSettings);
        return keys;
    }

    /**
     * Returns a fresh empty map for a category without rules, so callers can stream over it
     * without a null check.
     */
    public Map<String, ValidationDetails> getcategoryValidationMap(Category category) {
        return validationMap.getOrDefault(category, new HashMap<>());
    }

    /**
     * Returns "" when the category has no service-key setting.
     */
    public String getServiceKey(Category category) {
        return getcategoryValidationMap(category).entrySet().stream()
                .filter(entry -> entry.getValue().isServicekey())
                .map(Map.Entry::getKey).findFirst().orElse("");
    }

    /**
     * Never returns null: a missing category or setting yields an EmptyValidationDetail.
     */
    public ValidationDetails getValidationDetail(Category category, String setting) {
        return validationMap.get(category) != null ?
                validationMap.get(category).get(setting) != null ?  validationMap.get(category).get(setting)
                        :new EmptyValidationDetail() :new EmptyValidationDetail();
    }

    public Set<String> getEncryptedFields(Category category) {
        return SettingValidation.getInstance().getcategoryValidationMap(category).entrySet().stream()
            .filter((e) -> e.getValue().isEncrypted()).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * Adds to the literal must_not entries every key of the category's proposed-setting map that
     * an entry fully matches as a regular expression; for example, "ssl.*" adds every key starting
     * with "ssl".
     */
    private Set<String> getMustNot(ValidationDetails.DependencyInfo dependencyInfo, Category category) {
        Set<String> mustNot=new HashSet<>();
        if(CollectionUtils.isEmpty(dependencyInfo.getMust_not())){
            return mustNot;
        }
                mustNot = new HashSet<>(ListUtils.emptyIfNull(dependencyInfo.getMust_not()));
                Iterator<String> iterator = mustNot.iterator();
                Set<String> expandedMustNot = new HashSet<>();
                while (iterator.hasNext()) {
                    String setting = iterator.next();
                    Collection<String> settings = ProposedSetting.getInstance().getCategoryProposedSettingMap(category).keySet();
                    expandedMustNot.addAll(settings.stream()
                            .filter(s -> Pattern.matches(setting, s))
                            .collect(Collectors.toSet()));
                }
                mustNot.addAll(expandedMustNot);
        return mustNot;
    }
    /**
     * Expands should entries the same way getMustNot expands must_not entries: each entry is a
     * full-match regular expression over the proposed-setting keys.
     */
    private Set<String> getShould(ValidationDetails.DependencyInfo dependencyInfo, Category category) {
        Set<String> should=new HashSet<>();
        if(CollectionUtils.isEmpty(dependencyInfo.getShould())){
            return should;
        }
                 should = new HashSet<>(ListUtils.emptyIfNull(dependencyInfo.getShould()));
                Iterator<String> iterator = should.iterator();
                Set<String> expandedShould = new HashSet<>();
                while (iterator.hasNext()) {
                    String setting = iterator.next();
                    Collection<String> settings = ProposedSetting.getInstance().getCategoryProposedSettingMap(category).keySet();
                    expandedShould.addAll(settings.stream()
                            .filter(s -> Pattern.matches(setting, s))
                            .collect(Collectors.toSet()));
                }
                should.addAll(expandedShould);
        return should;
    }
    /**
     * Recomputed on each call: the categories with at least one rule marked encrypted.
     */
    public Set<Category> getCategoriesWithEncryptedFields() {
        return Arrays.stream(Category.values())
                .filter(category -> getcategoryValidationMap(category).entrySet().stream()
                        .filter(entry -> entry.getValue().isEncrypted())
                        .findFirst()
                        .isPresent())
                .collect(Collectors.toSet());
    }
}
