/*
 * Maps each retry-configuration key to a ConsumerValidator that converts the incoming value. The
 * policy type is upper-cased and parsed into one of three names, and four numeric settings go
 * through integer conversion. One shared instance is built lazily by getInstance, and the private
 * constructor fills its five entries once.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.Validator;

import java.util.Collections;
import java.util.Objects;

public class RetryConfigConsumer extends ConsumerMap {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private static RetryConfigConsumer instance;
    /**
     * Creates the instance only while the field is still null; after that the stored object is
     * returned unchanged.
     */
    public static RetryConfigConsumer getInstance() {
        if (instance == null) {
            synchronized (RetryConfigConsumer.class) {
                instance = new RetryConfigConsumer();
            }
        }
        return instance;
    }

    private RetryConfigConsumer() {
        // Upper-casing lets lower-case input such as "linear" match LINEAR, while any name outside
        // the three constants makes valueOf throw IllegalArgumentException; this is the only entry
        // with a non-null check.
        put("retryPolicyType", new ConsumerValidator<>((retryConfig, value) -> BlobRetryType
                .valueOf(cast.getStringProperty(value).toUpperCase()),
                Collections.singletonList((Validator<Object>) Objects::nonNull)));
        put("deltaBackoffIntervalInMs", new ConsumerValidator<>((retryConfig, value) -> cast.getIntegerProperty(value)
                , Collections.emptyList()));
        put("maximumAttempts", new ConsumerValidator<>((retryConfig, value) -> cast.getIntegerProperty(value)
                , Collections.emptyList()));
        put("resolvedMinBackoff", new ConsumerValidator<>((retryConfig, value) -> cast.getIntegerProperty(value)
                , Collections.emptyList()));
        put("resolvedMaxBackoff", new ConsumerValidator<>((retryConfig, value) -> cast.getIntegerProperty(value)
                , Collections.emptyList()));
    }

    private enum BlobRetryType {
        EXPONENTIAL, LINEAR,NONE
    }


}
