package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

/**
 * Per-field consumer validators for the nested "proxy" block of an httpClient
 * config.
 *
 * Fields of Interest:
 * HOST: Hostname or IP address of the HTTP proxy.
 * PORT: Coerced to an integer; no further validation is applied.
 * USER: Optional username for proxy authentication.
 * PASS: Optional password for proxy authentication.
 */
public enum ProxyConfigConsumerValidator {
    /**
     * A single enum constant holds the one map used for every proxy block.
     */
    INSTANCE;

    private final ConsumerMap consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private ProxyConfigConsumerValidator() {
        consumerMap = new ConsumerMap();
        // A null validator list means HOST is only coerced to a String. It may be absent or empty.
        consumerMap.put("HOST",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        null));
        // Any value that coerces to an integer passes. The port range is not checked here.
        consumerMap.put("PORT",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getIntegerProperty(fieldValue),
                        Collections.emptyList()));
        // USER and PASS are coerced to String only, so either may be given without the other.
        consumerMap.put("USER",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        null));
        consumerMap.put("PASS",
                new ConsumerValidator<>((fieldName, fieldValue) -> typeCaster.getStringProperty(fieldValue),
                        null));
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }
}
