package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Map;

/**
 * Per-field consumer validators for the "httpClient" sub-map of the chat
 * model config struct.
 *
 * The "proxy" nested block is validated via {@link ProxyConfigConsumerValidator}
 * while the "EXECUTORPOOL" block is validated recursively via
 * {@link ExecutorPoolConfigConsumerValidator}.
 *
 * Field of Interest:
 * PROXY: Recursively validated against ProxyConfigConsumerValidator.
 */
public enum HttpClientConfigConsumerValidator {
    /**
     * A single enum constant holds the one shared map used whenever HTTPCLIENT is validated.
     */
    INSTANCE;

    private final ConsumerMap consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private HttpClientConfigConsumerValidator() {
        consumerMap = new ConsumerMap();
        // The value must coerce to a String-keyed map. The nested keys are then checked against
        // the executor pool map, and no target object is filled.
        consumerMap.put("EXECUTORPOOL",
                new ConsumerValidator<>((fieldName, fieldValue) -> {
                    Map<String, Object> nestedMap = typeCaster.getStringObjectMapProperty(fieldValue);
                    ValidatorFiller.INSTANCE.fillObject(null, nestedMap,ExecutorPoolConfigConsumerValidator.INSTANCE.getConsumerMap());
                }, null));
        // This follows the same pattern as EXECUTORPOOL, but checks the keys against the proxy
        // validators.
        consumerMap.put("PROXY",
                new ConsumerValidator<>((fieldName, fieldValue) -> {
                    Map<String, Object> nestedMap = typeCaster.getStringObjectMapProperty(fieldValue);
                    ValidatorFiller.INSTANCE.fillObject(null, nestedMap, ProxyConfigConsumerValidator.INSTANCE.getConsumerMap());
                }, null));
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }
}
