/*
 * Registers the Qdrant configuration keys on top of the shared provider keys, in a lazily created
 * singleton. url and dimension carry NotNullValidator, and metricType is limited to a
 * case-insensitive set of distance names. connectionSettings and retrySettings are sub-structs
 * whose handlers read them as maps and pass them to ValidatorFiller.fillObject with the table of
 * the nested enum of the same name. These enums are separate from Milvus's like-named ones: the
 * connection table has no deadline key and the retry table has no retryOnRateLimit key.
 */
package coldfusion.ai.vectorstore.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Consumer for Qdrant vector store configuration.
 * Handles validation and property extraction for Qdrant-specific settings.
 */
public class QdrantConsumer extends VectorStoreConfigConsumer {

    private static volatile QdrantConsumer instance;

    // Field type caster for type conversion
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * super() registers the shared keys first. typeCaster is assigned after it returns, so it is
     * set before the Qdrant keys are added.
     */
    private QdrantConsumer() {
        super();
        initializeQdrantSpecificConsumers();
    }

    /**
     * Returns the singleton instance of QdrantConsumer.
     * Thread-safe using double-checked locking.
     */
    public static QdrantConsumer getInstance() {
        // The first unlocked null test is the fast path once the instance exists. The second test
        // inside the lock stops a thread that waited on the lock from building a second instance.
        if (instance == null) {
            synchronized (QdrantConsumer.class) {
                if (instance == null) {
                    instance = new QdrantConsumer();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes Qdrant-specific configuration consumers.
     * Includes: collectionName, url, apiKey, dimension, metricType, connectionSettings, retrySettings
     */
    private void initializeQdrantSpecificConsumers() {
        // Valid metric types for Qdrant
        Set<String> metricTypeValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // CASE_INSENSITIVE_ORDER makes dot, Dot and DOT one element. This set differs from
        // Milvus's, which holds COSINE, L2 and IP.
        metricTypeValues.addAll(Set.of("COSINE", "EUCLIDEAN", "DOT", "MANHATTAN"));

        // Collection name
        put("collectionName", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        // Qdrant endpoint URL - MANDATORY
        put("url", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.singletonList(NotNullValidator.INSTANCE)));

        // API key for authentication (optional)
        put("apiKey", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        // Vector dimension - MANDATORY
        put("dimension", new ConsumerValidator<>(
                (config, value) -> typeCaster.getIntegerProperty(value),
                Collections.singletonList(NotNullValidator.INSTANCE)));

        // Distance metric type
        put("metricType", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.singletonList(new EnumValidator(metricTypeValues, "metricType"))));

        // Connection settings
        put("connectionSettings", new ConsumerValidator<>(
                (config, value) -> ValidatorFiller.INSTANCE.fillObject(
                        null,
                        typeCaster.getMapProperty(value),
                        ConnectionSettingsConsumer.INSTANCE.getConsumerMap()
                ),
                Collections.emptyList()));

        // Retry settings
        put("retrySettings", new ConsumerValidator<>(
                (config, value) -> ValidatorFiller.INSTANCE.fillObject(
                        null,
                        typeCaster.getMapProperty(value),
                        RetrySettingsConsumer.INSTANCE.getConsumerMap()
                ),
                Collections.emptyList()));
    }

    /**
     * Consumer for connection settings configuration.
     * Validates timeout, keep-alive, and idle timeout settings.
     */
    public enum ConnectionSettingsConsumer {
        /**
         * The single constant is constructed once, so the map below is filled exactly once and
         * shared by every Qdrant configuration.
         */
        INSTANCE;

        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        /**
         * A mutable ConsumerMap kept for the enum's lifetime. getConsumerMap hands out this same
         * object.
         */
        private final ConsumerMap map = new ConsumerMap();

        /**
         * Every key here is read as a long except keepAlive, which is read as a boolean and is the
         * only key checked by CFBooleanValidator.
         */
        ConnectionSettingsConsumer() {
            // Timeout for individual calls
            map.put("callTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));

            // Connection timeout
            map.put("connectionTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));

            // Keep-alive configuration
            map.put("keepAlive", new ConsumerValidator<>(
                    (connectionSettings, value) -> typeCaster.getBooleanProperty(value),
                    Collections.singletonList(CFBooleanValidator.INSTANCE)));

            map.put("keepAliveTime", new ConsumerValidator<>(
                    (connectionSettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));

            map.put("keepAliveTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));

            // Idle timeout configuration
            map.put("idleTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));
        }

        /**
         * Returns the shared map itself, so changes to it would affect all later validations.
         */
        public ConsumerMap getConsumerMap() {
            return this.map;
        }
    }

    /**
     * Consumer for retry settings configuration.
     * Validates retry attempts and backoff strategy.
     */
    public enum RetrySettingsConsumer {
        /**
         * Single constant, so the retry table is built once and reused.
         */
        INSTANCE;

        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap map = new ConsumerMap();

        /**
         * maxRetries and backOffMultiplier are typed as integers, not doubles, and initialBackoff
         * and maxBackoff as longs. None of the four keys has a validator.
         */
        RetrySettingsConsumer() {
            map.put("maxRetries", new ConsumerValidator<>(
                    (retrySettings, value) -> typeCaster.getIntegerProperty(value),
                    Collections.emptyList()));

            map.put("initialBackoff", new ConsumerValidator<>(
                    (retrySettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));

            map.put("maxBackoff", new ConsumerValidator<>(
                    (retrySettings, value) -> typeCaster.getLongProperty(value),
                    Collections.emptyList()));

            map.put("backOffMultiplier", new ConsumerValidator<>(
                    (retrySettings, value) -> typeCaster.getIntegerProperty(value),
                    Collections.emptyList()));
        }

        /**
         * Returns the enum's own map rather than a copy.
         */
        public ConsumerMap getConsumerMap() {
            return this.map;
        }
    }
}
