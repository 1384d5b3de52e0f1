package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

/**
 * Per-field consumer validators for the nested "executorPool" block of an
 * httpClient config.
 *
 * Field of Interest:
 * SIZE: Coerced to an integer; no further validation is applied.
 */
public enum ExecutorPoolConfigConsumerValidator {
    /**
     * A single enum constant holds the one map used for every executorPool block.
     */
    INSTANCE;

    private final ConsumerMap consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private ExecutorPoolConfigConsumerValidator() {
        consumerMap = new ConsumerMap();
        // The empty list lets any value that coerces to an integer pass. Zero and negative sizes
        // are not rejected here.
        consumerMap.put("SIZE",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Collections.emptyList()));
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }
}
