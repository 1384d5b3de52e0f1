/*
 * Declares the Milvus configuration keys on top of the shared provider keys, held in a lazily
 * created singleton. Flat keys are read as strings, integers or longs, and dimension is the one
 * top-level key here that carries NotNullValidator. indexType and metricType must fall in fixed
 * case-insensitive sets. Two nested enums hold the key tables for the connectionSettings and
 * retrySettings sub-structs. The top-level handlers read each sub-struct as a map and pass it to
 * ValidatorFiller.fillObject with the matching table, so the nested keys go through the same
 * machinery one level down.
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

public class MilvusConsumer extends VectorStoreConfigConsumer {
    private static volatile MilvusConsumer instance;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * super() runs the base constructor, which registers provider, topK, minScore, batchSize and
     * embeddingModel. typeCaster is initialised after super() returns and before
     * initializeMilvusSpecificConsumers is called.
     */
    private MilvusConsumer() {
        super();
        initializeMilvusSpecificConsumers();
    }

    /**
     * Double-checked locking on the class object. Without volatile, a thread skipping the lock
     * could see a reference to a partly built instance.
     */
    public static MilvusConsumer getInstance() {
        if (instance == null) {
            synchronized (MilvusConsumer.class) {
                if (instance == null) {
                    instance = new MilvusConsumer();
                }
            }
        }
        return instance;
    }

    private void initializeMilvusSpecificConsumers() {
        // Valid index types and metric types
        Set<String> indexTypeValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> metricTypeValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Both sets use String.CASE_INSENSITIVE_ORDER, so hnsw and HNSW, or cosine and COSINE,
        // count as the same element.
        indexTypeValues.addAll(Set.of("FLAT", "IVF_FLAT", "IVF_SQ8", "HNSW", "AUTO_INDEX"));
        metricTypeValues.addAll(Set.of("COSINE", "L2", "IP"));

        // Each of these is built once and registered below. It reads the value as a string and
        // attaches an EnumValidator over its set, labelled indexType or metricType.
        ConsumerValidator<Object, Object> IndexTypeValidator = new ConsumerValidator<>((o, k) -> typeCaster.getStringProperty(k), Collections.singletonList(new EnumValidator(indexTypeValues, "indexType")));
        ConsumerValidator<Object, Object> MetricTypeValidator = new ConsumerValidator<>((o, k) -> typeCaster.getStringProperty(k), Collections.singletonList(new EnumValidator(metricTypeValues, "metricType")));

        put("collectionName", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("databaseName", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        // dimension is read as an integer and carries NotNullValidator. Unlike the Chroma and
        // Qdrant tables, url here has an empty validator list.
        put("dimension", new ConsumerValidator<>(
                (config, value) -> typeCaster.getIntegerProperty(value),
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("metricType", MetricTypeValidator);
        put("indexType", IndexTypeValidator);

        put("url", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("apiKey", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("username", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("password", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        // The sub-struct is read with getMapProperty and handed to ValidatorFiller.fillObject
        // against ConnectionSettingsConsumer's table, the same way EmbeddingModelValidator hands
        // inline maps to an embedding consumer. This entry has no validator of its own.
        put("connectionSettings", new ConsumerValidator<>(
                (config, value) -> ValidatorFiller.INSTANCE.fillObject(
                        null,
                        typeCaster.getMapProperty(value),
                        ConnectionSettingsConsumer.INSTANCE.getConsumerMap()
                ),
                Collections.emptyList()));

        // Same pattern as connectionSettings, using the retry table defined below in this class.
        put("retrySettings", new ConsumerValidator<>(
                (config, value) -> ValidatorFiller.INSTANCE.fillObject(
                        null,
                        typeCaster.getMapProperty(value),
                        RetrySettingsConsumer.INSTANCE.getConsumerMap()
                ),
                Collections.emptyList()));
    }

    /**
     * Key table for the retrySettings sub-struct, filled once in the enum constructor. maxRetries
     * and backOffMultiplier are read as integers and the backoff durations as longs.
     * retryOnRateLimit is read as a boolean with no CFBooleanValidator attached.
     */
    public enum RetrySettingsConsumer {
        INSTANCE;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap map = new ConsumerMap();

        RetrySettingsConsumer() {
            map.put("maxRetries", new ConsumerValidator<>(
                    (retrySettings, value) ->  typeCaster.getIntegerProperty(value), Collections.emptyList()));

            map.put("retryOnRateLimit", new ConsumerValidator<>(
                    (retrySettings, value) ->  typeCaster.getBooleanProperty(value), Collections.emptyList()));

            map.put("initialBackoff", new ConsumerValidator<>(
                    (retrySettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("maxBackoff", new ConsumerValidator<>(
                    (retrySettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("backOffMultiplier", new ConsumerValidator<>(
                    (retrySettings, value) ->  typeCaster.getIntegerProperty(value), Collections.emptyList()));
        }

        /**
         * Returns the map held by the enum, so every fillObject call on retrySettings uses this
         * one instance.
         */
        public ConsumerMap getConsumerMap() {
            return this.map;
        }

    }

    /**
     * Key table for the connectionSettings sub-struct. Every timing key is read as a long, and
     * keepAlive is the only key with a validator, CFBooleanValidator. Unlike Qdrant's table of the
     * same name, this one also holds deadline.
     */
    public enum ConnectionSettingsConsumer {
        INSTANCE;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap map = new ConsumerMap();

        ConnectionSettingsConsumer() {
            map.put("callTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("connectionTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("keepAlive", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getBooleanProperty(value), Collections.singletonList(CFBooleanValidator.INSTANCE)));

            map.put("keepAliveTime", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("keepAliveTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("idleTimeout", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));

            map.put("deadline", new ConsumerValidator<>(
                    (connectionSettings, value) ->  typeCaster.getLongProperty(value), Collections.emptyList()));
        }

        /**
         * Returns the map held by the enum rather than a new one, so all Milvus configurations
         * share it.
         */
        public ConsumerMap getConsumerMap() {
            return this.map;
        }

    }
}
