/*
 * Builds, once, a table that maps each chat-model config field name to a ConsumerValidator: a
 * lambda that coerces the raw value to the field's expected type, plus an optional list of
 * validators run on it. Single values are checked with the shared range, enum, boolean and
 * non-empty validators from the cloud validator package. STOP and STOPSEQUENCES accept either a
 * string or a list. HTTPCLIENT is a nested map, which is checked by handing it to ValidatorFiller
 * with the consumer map of HttpClientConfigConsumerValidator. That map in turn descends into its
 * own EXECUTORPOOL and PROXY sub-maps. Callers reach the table only through getConsumerMap on the
 * single enum constant.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFNonNegativeDoubleValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFStrictPositiveIntegerValidator;
import coldfusion.cloud.validator.DoubleRangeValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Per-field consumer validators for the chat model config struct. Each entry
 * coerces the raw user value and runs range / enum / non-blank checks on it.
 *
 * STOPSEQUENCES and STOP accept either a String or a List here.
 */
public enum ChatModelConfigConsumerValidator {
    /**
     * The only constant, so the private constructor runs once and every caller shares one consumer
     * map.
     */
    INSTANCE;

    /**
     * Filled only in the constructor; getConsumerMap hands out this same instance.
     */
    private final ConsumerMap consumerMap;
    /**
     * Instance field initializers run before the constructor body, so typeCaster is already set
     * when the lambdas below are created. The lambdas read it through this each time they run.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Returns a new TreeSet ordered by CASE_INSENSITIVE_ORDER, so lookups ignore case:
     * contains("OpenAI") and contains("OPENAI") are both true because they compare equal to
     * "openai".
     */
    private static Set<String> validProviderSet() {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(
                "openai",
                "anthropic",
                "gemini",
                "ollama",
                "mistral",
                "azureopenai"
        ));
        return set;
    }

    /**
     * Same case-insensitive construction as validProviderSet; only "enabled" and "adaptive" are
     * members, so "Adaptive" is found and "disabled" is not.
     */
    private static Set<String> thinkingTypeAllowedValues() {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(
                "enabled",
                "adaptive"
        ));
        return set;
    }

    /**
     * Each put pairs a field name with a coercion lambda and a validator list. The coerced result
     * is discarded by the lambda, so a coercion call matters only for what it does with a value it
     * cannot convert.
     */
    private ChatModelConfigConsumerValidator() {
        consumerMap = new ConsumerMap();
        consumerMap.put("name",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NotNullValidator.INSTANCE)));
        // NotNullValidator is listed before the EnumValidator, so a provider must be present and
        // must also be one of the six names in validProviderSet.
        consumerMap.put("PROVIDER",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NotNullValidator.INSTANCE, new EnumValidator(validProviderSet(),
                                "PROVIDER"))));
        // Passes null instead of a validator list, so APIKEY gets string coercion and no further
        // checks.
        consumerMap.put("APIKEY",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue), null));
        // MODELNAME lists both NotNullValidator and NonEmptyStringValidator, while BASEURL below
        // lists only the non-empty check.
        consumerMap.put("MODELNAME",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("BASEURL",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        // TOPK, SEED, MAXRETRIES and TIMEOUT use CFPositiveIntegerValidator, whereas MAXTOKENS and
        // NUMCTX use CFStrictPositiveIntegerValidator.
        consumerMap.put("TOPK",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new CFPositiveIntegerValidator("TOPK"))));
        // Bounds are 0.0 and 1.0; MINP uses the same pair further down.
        consumerMap.put("TOPP",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getDoubleProperty(fieldValue),
                        Arrays.<Validator>asList(new DoubleRangeValidator("TOPP", 0.0D, 1.0D))));
        consumerMap.put("TEMPERATURE",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getDoubleProperty(fieldValue),
                        Arrays.<Validator>asList(new CFNonNegativeDoubleValidator("TEMPERATURE"))));
        // REPEATPENALTY and PRESENCEPENALTY share the bounds -2.0 and 2.0, while TEMPERATURE only
        // has to be non-negative.
        consumerMap.put("REPEATPENALTY",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getDoubleProperty(fieldValue),
                        Arrays.<Validator>asList(new DoubleRangeValidator("REPEATPENALTY", -2.0D, 2.0D))));
        consumerMap.put("RESPONSEFORMAT",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("SEED",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new CFPositiveIntegerValidator("SEED"))));
        consumerMap.put("PRESENCEPENALTY",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getDoubleProperty(fieldValue),
                        Arrays.<Validator>asList(new DoubleRangeValidator("PRESENCEPENALTY", -2.0D, 2.0D))));
        consumerMap.put("MAXTOKENS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new CFStrictPositiveIntegerValidator("MAXTOKENS"))));
        consumerMap.put("MAXRETRIES",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new CFPositiveIntegerValidator("MAXRETRIES"))));
        consumerMap.put("TIMEOUT",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new CFPositiveIntegerValidator("TIMEOUT"))));
        consumerMap.put("LOGREQUESTS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("LOGRESPONSES",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        // Picks the coercion by runtime type. A String goes through string coercion, and anything
        // else, including null (null instanceof String is false), goes through list coercion.
        // There is no validator list.
        consumerMap.put("STOP",
                new ConsumerValidator<>((fieldName, fieldValue) -> {
                    if (fieldValue instanceof String) {
                        typeCaster.getStringProperty(fieldValue);
                    } else {
                        typeCaster.getListProperty(fieldValue);
                    }
                }, null));
        // LOGITBIAS and METADATA are only coerced to maps; their entries are not inspected here.
        consumerMap.put("LOGITBIAS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getMapProperty(fieldValue), null));
        consumerMap.put("METADATA",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getMapProperty(fieldValue), null));
        consumerMap.put("SERVICEVERSION",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("USER",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("APIVERSION",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("ALLOWCODEEXECUTION",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("BETA",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("CACHESYSTEMMESSAGES",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("CACHETOOLS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        // No NotNullValidator is listed, so only the EnumValidator over thinkingTypeAllowedValues
        // applies.
        consumerMap.put("THINKINGTYPE",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(new EnumValidator(thinkingTypeAllowedValues(), "THINKINGTYPE"))));
        // Lower bound 1024 with null for the upper argument; THINKINGBUDGET below is built the
        // same way.
        consumerMap.put("THINKINGBUDGETTOKENS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new IntegerRangeValidator("THINKINGBUDGETTOKENS", 1024, null))));
        consumerMap.put("CACHESYSTEMPROMPT",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("THINKINGBUDGET",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new IntegerRangeValidator("THINKINGBUDGET", 1024, null))));
        // Same String-or-list branching as STOP; a non-String value, null included, takes the list
        // path.
        consumerMap.put("STOPSEQUENCES",
                new ConsumerValidator<>((fieldName, fieldValue) -> {
                    if (fieldValue instanceof String) {
                        typeCaster.getStringProperty(fieldValue);
                    } else {
                        typeCaster.getListProperty(fieldValue);
                    }
                }, null));
        consumerMap.put("SAFEPROMPT",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        // -1 and -2 are special values; 0 is rejected separately
        consumerMap.put("NUMPREDICT",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new IntegerRangeValidator("NUMPREDICT", -2, null),
                                fieldValue -> {
                                    // IntegerRangeValidator with lower bound -2 lets 0 through, so
                                    // this second validator rejects 0 on its own. For example, -1
                                    // and 5 pass both checks, 0 passes the range check but throws
                                    // here, and -3 is caught by the range check. A null value
                                    // skips the Cast._int conversion.
                                    if (fieldValue != null && Cast._int(fieldValue) == 0) {
                                        throw new FieldValidationFailedException(
                                                "NUMPREDICT cannot be 0. Use -1 for unlimited, -2 for fill context, or a positive integer.");
                                    }
                                    // Returning true reports that the value passed this check;
                                    // rejection is signalled only by the exception above.
                                    return true;
                                })));
        // NUMCTX uses the strict validator; NUMPREDICT above allows the negative values -1 and -2.
        consumerMap.put("NUMCTX",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new CFStrictPositiveIntegerValidator("NUMCTX"))));
        consumerMap.put("MINP",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getDoubleProperty(fieldValue),
                        Arrays.<Validator>asList(new DoubleRangeValidator("MINP", 0.0D, 1.0D))));
        // Lower bound -1 with no upper argument, so -1 passes and -2 is out of range.
        consumerMap.put("REPEATLASTN",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Arrays.<Validator>asList(new IntegerRangeValidator("REPEATLASTN", -1, null))));
        consumerMap.put("ORGANIZATIONID",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("PROJECTID",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));
        consumerMap.put("PARALLELTOOLCALLS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("STRICTTOOLS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("STRICTJSONSCHEMA",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getBooleanProperty(fieldValue),
                        Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));
        consumerMap.put("HTTPCLIENT",
                new ConsumerValidator<>((fieldName, fieldValue) -> {
                    // Coerces the value to a String-keyed map and then validates it against the
                    // httpClient consumer map.
                    Map<String, Object> nestedMap = typeCaster.getStringObjectMapProperty(fieldValue);
                    // The nested map is checked with HttpClientConfigConsumerValidator's entries,
                    // passing null as the first argument. That map recurses again for EXECUTORPOOL
                    // and PROXY, so a bad proxy PORT is reached through HTTPCLIENT, then PROXY,
                    // then PORT.
                    ValidatorFiller.INSTANCE.fillObject(null, nestedMap,
                            HttpClientConfigConsumerValidator.INSTANCE.getConsumerMap());
                }, null));
    }

    /**
     * Returns the shared instance rather than a copy, so anything a caller puts into it is seen by
     * every other caller.
     */
    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }
}
