/*
 * Describes the accepted keys of a Pub/Sub configuration as a tree of ConsumerMaps. The outer
 * consumer holds publisherSettings and subscriberSettings, and each of these hands its nested map
 * to ValidatorFiller.fillObject together with the map of a singleton enum. Those enums descend
 * further into batching, flow control, executor and retry enums, so one nested input map is walked
 * level by level. Every fillObject call passes a null target, which none of the nested lambdas
 * read. Most leaf lambdas only run a FieldTypecastUtil conversion and keep no result.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.consumer.AbstractCloudConfigConsumer;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFBooleanValidator;

import java.util.Collections;
import java.util.Map;

public class PubSubConfigConsumer extends AbstractCloudConfigConsumer {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private static PubSubConfigConsumer instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building their own consumer.
     */
    public static PubSubConfigConsumer getInstance() {
        if (instance == null) {
            synchronized (PubSubConfigConsumer.class) {
                if (instance == null) {
                    instance = new PubSubConfigConsumer();
                }
            }
        }

        return instance;
    }

    /**
     * Both entries first cast the value to a String-to-Object map and then match its keys against
     * the map of the corresponding settings enum. Neither entry lists validators of its own.
     */
    private PubSubConfigConsumer() {
        put("publisherSettings", new ConsumerValidator<>((config, val) -> {
            final Map<String, Object> map = cast.getStringObjectMapProperty(val);
            ValidatorFiller.INSTANCE.fillObject(null, map, PublisherSettingsConsumer.INSTANCE.getConsumerMap());
        }, Collections.emptyList()));

        put("subscriberSettings", new ConsumerValidator<>((config, val) -> {
            final Map<String, Object> map = cast.getStringObjectMapProperty(val);
            ValidatorFiller.INSTANCE.fillObject(null, map, SubscriberSettingsConsumer.INSTANCE.getConsumerMap());
        }, Collections.emptyList()));
    }

    /**
     * Keys accepted under subscriberSettings. The map is built once, when the enum constant is
     * first used, and is shared by every caller.
     */
    public enum SubscriberSettingsConsumer {
        INSTANCE;

        private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

        private ConsumerMap consumerMap = new ConsumerMap();

        SubscriberSettingsConsumer() {
            // The converted endpoint string is not kept; only the conversion call runs.
            consumerMap.put("endpoint", new ConsumerValidator<>((subscriberSettingsRequest, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            // executorProvider and systemExecutorProvider share ExecutorProviderConsumer, so a key
            // added there becomes accepted under both.
            consumerMap.put("executorProvider", new ConsumerValidator<>((subscriberSettingsRequest, val) -> ValidatorFiller.INSTANCE.fillObject(null, cast.getMapProperty(val),
                    ExecutorProviderConsumer.INSTANCE.getConsumerMap()),
                    Collections.emptyList()));
            consumerMap.put("systemExecutorProvider", new ConsumerValidator<>((subscriberSettingsRequest, val) -> ValidatorFiller.INSTANCE.fillObject(null, cast.getMapProperty(val),
                    ExecutorProviderConsumer.INSTANCE.getConsumerMap()),
                    Collections.emptyList()));
            // Uses the same FlowControlSettingsConsumer map as the publisher's batchingSettings.
            consumerMap.put("flowControlSettings", new ConsumerValidator<>((subscriberSettingsRequest, val) -> ValidatorFiller.INSTANCE.fillObject(null, cast.getMapProperty(val),
                    FlowControlSettingsConsumer.INSTANCE.getConsumerMap()),
                    Collections.emptyList()));
            // An empty or whitespace-only string skips duration parsing entirely. Any other text
            // goes to getDurationProperty; the same guard is repeated for the two
            // per-ack-extension keys below.
            consumerMap.put("maxAckExtensionPeriod", new ConsumerValidator<>((subscriberSettingsRequest, val) -> {
                if (cast.getStringProperty(val).trim().length() > 0) {
                    cast.getDurationProperty(val);
                }
            }, Collections.emptyList()));
            consumerMap.put("minDurationPerAckExtensionPeriod", new ConsumerValidator<>((subscriberSettingsRequest, val) -> {
                if (cast.getStringProperty(val).trim().length() > 0) {
                    cast.getDurationProperty(val);
                }
            }, Collections.emptyList()));
            consumerMap.put("maxDurationPerAckExtensionPeriod", new ConsumerValidator<>((subscriberSettingsRequest, val) -> {
                if (cast.getStringProperty(val).trim().length() > 0) {
                    cast.getDurationProperty(val);
                }
            }, Collections.emptyList()));
            // parallelPullCount is read only as a string, so no numeric conversion happens at this
            // level.
            consumerMap.put("parallelPullCount", new ConsumerValidator<>((subscriberSettingsRequest, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            // Along with the boolean cast, this key lists CFBooleanValidator as its validator.
            consumerMap.put("useLegacyFlowControl", new ConsumerValidator<>((subscriberSettingsRequest, val) -> cast.getBooleanProperty(val),
                    Collections.singletonList(CFBooleanValidator.INSTANCE)));
        }

        public ConsumerMap getConsumerMap() {
            return consumerMap;
        }
    }

    /**
     * Keys accepted under publisherSettings. Nested values for batching, retry and executor
     * settings are walked through their own enum maps.
     */
    public enum PublisherSettingsConsumer {
        INSTANCE;

        private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

        private ConsumerMap consumerMap = new ConsumerMap();

        PublisherSettingsConsumer() {
            consumerMap.put("endpoint", new ConsumerValidator<>((messageMetadataRequest, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            // Both compression and ordering flags are cast to boolean and paired with
            // CFBooleanValidator.
            consumerMap.put("enableMessageOrdering", new ConsumerValidator<>((messageMetadataRequest, val) -> cast.getBooleanProperty(val),
                    Collections.singletonList(CFBooleanValidator.INSTANCE)));
            consumerMap.put("enableCompression", new ConsumerValidator<>((messageMetadataRequest, val) -> cast.getBooleanProperty(val),
                    Collections.singletonList(CFBooleanValidator.INSTANCE)));
            // The byte threshold is read only as a string, with no numeric conversion here.
            consumerMap.put("compressionBytesThreshold", new ConsumerValidator<>((messageMetadataRequest, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            consumerMap.put("batchingSettings", new ConsumerValidator<>((messageMetadataRequest, val) -> ValidatorFiller.INSTANCE.fillObject(null, cast.getMapProperty(val),
                    PublisherBatchingSettingsConsumer.INSTANCE.getConsumerMap()),
                    Collections.emptyList()));
            // Retry settings are reached through getRetrySettingsMap, the one nested enum whose
            // accessor is not named getConsumerMap.
            consumerMap.put("retrySettings", new ConsumerValidator<>((messageMetadataRequest, val) -> ValidatorFiller.INSTANCE.fillObject(null, cast.getMapProperty(val),
                    RetrySettingsConfigConsumer.INSTANCE.getRetrySettingsMap()),
                    Collections.emptyList()));
            consumerMap.put("executorProvider", new ConsumerValidator<>((messageMetadataRequest, val) -> ValidatorFiller.INSTANCE.fillObject(null, cast.getMapProperty(val),
                    ExecutorProviderConsumer.INSTANCE.getConsumerMap()),
                    Collections.emptyList()));

            // The lambda here is empty, so a messageTransformer value of any kind goes through no
            // conversion.
            consumerMap.put("messageTransformer", new ConsumerValidator<>((messageMetadataRequest, val) -> {
            }, Collections.emptyList()));
        }

        public ConsumerMap getConsumerMap() {
            return consumerMap;
        }

    }

    /**
     * Keys accepted under publisherSettings.batchingSettings. Its flowControlSettings entry reuses
     * the flow control enum shared with the subscriber side.
     */
    public enum PublisherBatchingSettingsConsumer {
        INSTANCE;

        private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

        private ConsumerMap consumerMap = new ConsumerMap();

        PublisherBatchingSettingsConsumer() {
            // As with the subscriber durations, a blank delayThreshold is skipped instead of being
            // parsed as a duration.
            consumerMap.put("delayThreshold", new ConsumerValidator<>((batchingSettingsBuilder, val) -> {
                if (cast.getStringProperty(val).trim().length() > 0) {
                    cast.getDurationProperty(val);
                }
            }, Collections.emptyList()));
            consumerMap.put("elementCountThreshold", new ConsumerValidator<>((batchingSettingsBuilder, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            consumerMap.put("flowControlSettings", new ConsumerValidator<>((batchingSettingsBuilder, val) -> ValidatorFiller.INSTANCE.fillObject(null,
                    cast.getMapProperty(val), FlowControlSettingsConsumer.INSTANCE.getConsumerMap()),
                    Collections.emptyList()));
            // enable is cast to boolean but lists no CFBooleanValidator, unlike the publisher's
            // boolean flags.
            consumerMap.put("enable", new ConsumerValidator<>((batchingSettingsBuilder, val) -> cast.getBooleanProperty(val),
                    Collections.emptyList()));
            consumerMap.put("requestByteThreshold", new ConsumerValidator<>((batchingSettingsBuilder, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
        }

        public ConsumerMap getConsumerMap() {
            return consumerMap;
        }
    }

    public enum FlowControlSettingsConsumer {
        INSTANCE;

        private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap consumerMap = new ConsumerMap();

        FlowControlSettingsConsumer() {
            // All three flow control values, including the counts and the byte limit, are read
            // only as strings.
            consumerMap.put("limitExceededBehavior", new ConsumerValidator<>((flowControlSettingsBuilder, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            consumerMap.put("maxOutstandingElementCount", new ConsumerValidator<>((flowControlSettingsBuilder, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            consumerMap.put("maxOutstandingRequestBytes", new ConsumerValidator<>((flowControlSettingsBuilder, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
        }

        public ConsumerMap getConsumerMap() {
            return consumerMap;
        }
    }

    /**
     * Thread settings shared by the publisher executorProvider and by both subscriber executor
     * keys.
     */
    public enum ExecutorProviderConsumer {
        INSTANCE;

        private static final long serialVersionUID = 1L;

        private FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap consumerMap = new ConsumerMap();

        ExecutorProviderConsumer() {

            // threadCount is read as a string, not as an integer.
            consumerMap.put("threadCount", new ConsumerValidator<>((executorProvider, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
            consumerMap.put("threadNamePrefix", new ConsumerValidator<>((executorProvider, val) -> cast.getStringProperty(val),
                    Collections.emptyList()));
        }

        public ConsumerMap getConsumerMap() {
            return consumerMap;
        }
    }

    /**
     * Retry timing keys, reached only through publisherSettings.retrySettings.
     */
    public enum RetrySettingsConfigConsumer {
        INSTANCE;

        private final ConsumerMap retrySettingsMap;
        private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

        RetrySettingsConfigConsumer() {
            retrySettingsMap = new ConsumerMap();

            // Unlike the duration keys in the other enums, these have no blank-string guard, so
            // every value, including an empty one, reaches getDurationProperty.
            retrySettingsMap.put("totalTimeout", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDurationProperty(val), Collections.emptyList()));
            retrySettingsMap.put("initialRetryDelay", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDurationProperty(val), Collections.emptyList()));
            // The multipliers go through getDoubleProperty and maxAttempts goes through
            // getIntegerProperty; these are the only numeric casts in this file.
            retrySettingsMap.put("retryDelayMultiplier", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDoubleProperty(val), Collections.emptyList()));
            retrySettingsMap.put("maxRetryDelay", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDurationProperty(val), Collections.emptyList()));
            retrySettingsMap.put("maxAttempts", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getIntegerProperty(val), Collections.emptyList()));
            retrySettingsMap.put("initialRpcTimeout", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDurationProperty(val), Collections.emptyList()));
            retrySettingsMap.put("rpcTimeoutMultiplier", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDoubleProperty(val), Collections.emptyList()));
            retrySettingsMap.put("maxRpcTimeout", new ConsumerValidator<>((retrySettingsBuilder, val) -> cast.getDurationProperty(val), Collections.emptyList()));
        }

        public ConsumerMap getRetrySettingsMap() {
            return retrySettingsMap;
        }
    }
}
