/*
 * Consumer map for blob request options with twelve keys, each converted by type. Flags become
 * booleans; counts, sizes and millisecond timeouts become integers; encryptionKey and locationMode
 * stay strings; retryPolicyFactory is a nested map. Every key has an empty validator list.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

public class BlobRequestOptionsConsumer extends ConsumerMap {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private static BlobRequestOptionsConsumer instance;

    /**
     * Creates the shared instance lazily on the first call. BlobCloudConfigConsumer does not use
     * this method and builds its own instance instead.
     */
    public static BlobRequestOptionsConsumer getInstance() {
        if (instance == null) {
            synchronized (BlobRequestOptionsConsumer.class) {
                instance = new BlobRequestOptionsConsumer();
            }
        }
        return instance;
    }

    public BlobRequestOptionsConsumer() {
        this.put("absorbConditionalErrorsOnRetry", new ConsumerValidator<>((requestOptions, value) -> cast.getBooleanProperty(value),
                Collections.emptyList()));

        // concurrentRequestCount, singleBlobPutThresholdInBytes and the two InMs timeouts all use
        // the integer conversion.
        this.put("concurrentRequestCount", new ConsumerValidator<>((requestOptions, value) -> cast.getIntegerProperty(value),
                Collections.emptyList()));

        this.put("useTransactionalContentMD5", new ConsumerValidator<>((requestOptions, value) -> cast.getBooleanProperty(value),
                Collections.emptyList()));

        this.put("storeBlobContentMD5", new ConsumerValidator<>((requestOptions, value) -> cast.getBooleanProperty(value),
                Collections.emptyList()));

        this.put("disableContentMD5Validation", new ConsumerValidator<>((requestOptions, value) -> cast.getBooleanProperty(value),
                Collections.emptyList()));

        this.put("singleBlobPutThresholdInBytes", new ConsumerValidator<>((requestOptions, value) -> cast.getIntegerProperty(value),
                Collections.emptyList()));

        // encryptionKey and locationMode are taken as plain strings, and locationMode is not
        // checked against any set of names here.
        this.put("encryptionKey", new ConsumerValidator<>((requestOptions, value) -> cast.getStringProperty(value),
                Collections.emptyList()));

        this.put("skipEtagLocking", new ConsumerValidator<>((requestOptions, value) -> cast.getBooleanProperty(value),
                Collections.emptyList()));

        // retryPolicyFactory is the only nested key. Its value is read as a map and checked
        // against the shared RetryConfigConsumer instance, with null passed as the filler's first
        // argument.
        this.put("retryPolicyFactory", new ConsumerValidator<>((requestOptions, value) -> {
                    Map<String, Object> map = cast.getMapProperty(value);
                    ValidatorFiller.INSTANCE.fillObject(null, map, RetryConfigConsumer.getInstance());
                },
                Collections.emptyList()));

        this.put("locationMode", new ConsumerValidator<>((requestOptions, value) -> cast.getStringProperty(value),
                Collections.emptyList()));

        this.put("maximumExecutionTimeInMs", new ConsumerValidator<>((requestOptions, value) -> cast.getIntegerProperty(value),
                Collections.emptyList()));

        this.put("timeoutIntervalInMs", new ConsumerValidator<>((requestOptions, value) -> cast.getIntegerProperty(value),
                Collections.emptyList()));

    }
}
