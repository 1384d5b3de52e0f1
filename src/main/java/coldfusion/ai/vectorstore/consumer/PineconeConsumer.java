/*
 * Defines the Pinecone configuration keys layered over the shared provider keys, in a lazily
 * created singleton. apiKey and index carry NotNullValidator at the top level, and namespace is a
 * plain string. pod and serverless are sub-structs: their handlers read each one as a map and pass
 * it to ValidatorFiller.fillObject with the table held by PodConfigConsumer or
 * ServerlessConfigConsumer. Those tables are enum singletons whose maps are filled once in their
 * constructors and reused by every validation.
 */
package coldfusion.ai.vectorstore.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Consumer class for validating and processing Pinecone vector store configurations.
 * Extends the base VectorStoreConfigConsumer and adds Pinecone-specific configuration options.
 */
public class PineconeConsumer extends VectorStoreConfigConsumer {
    private static volatile PineconeConsumer instance;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * The base constructor registers the shared keys before this body runs. typeCaster is
     * initialised in between, so it is ready for initializePineconeSpecificConsumers.
     */
    private PineconeConsumer() {
        super();
        initializePineconeSpecificConsumers();
    }

    /**
     * Double-checked locking. The volatile read makes the fully constructed instance visible to
     * threads that never enter the synchronized block.
     */
    public static PineconeConsumer getInstance() {
        if (instance == null) {
            synchronized (PineconeConsumer.class) {
                if (instance == null) {
                    instance = new PineconeConsumer();
                }
            }
        }
        return instance;
    }

    private void initializePineconeSpecificConsumers() {
        // Pinecone marks apiKey as mandatory, unlike the Chroma, Milvus and Qdrant tables, where
        // it has no validator.
        put("apiKey", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("index", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("namespace", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        // Neither pod nor serverless has a validator at this level. The NotNullValidator checks
        // for their inner keys sit in the nested tables.
        put("pod", new ConsumerValidator<>(
                (config, value) -> ValidatorFiller.INSTANCE.fillObject(
                        null,
                        typeCaster.getMapProperty(value),
                        PodConfigConsumer.INSTANCE.getConsumerMap()
                ),
                Collections.emptyList()));

        put("serverless", new ConsumerValidator<>(
                (config, value) -> ValidatorFiller.INSTANCE.fillObject(
                        null,
                        typeCaster.getMapProperty(value),
                        ServerlessConfigConsumer.INSTANCE.getConsumerMap()
                ),
                Collections.emptyList()));
    }

    /**
     * Pod sub-struct table. dimension is read as an integer, environment and podType as strings,
     * and all three carry NotNullValidator.
     */
    public enum PodConfigConsumer {
        INSTANCE;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap map = new ConsumerMap();

        PodConfigConsumer() {
            map.put("dimension", new ConsumerValidator<>(
                    (podConfig, value) -> typeCaster.getIntegerProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

            map.put("environment", new ConsumerValidator<>(
                    (podConfig, value) -> typeCaster.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

            map.put("podType", new ConsumerValidator<>(
                    (podConfig, value) -> typeCaster.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));
        }

        public ConsumerMap getConsumerMap() {
            return this.map;
        }

    }

    public enum ServerlessConfigConsumer {
        INSTANCE;
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
        private final ConsumerMap map = new ConsumerMap();

        ServerlessConfigConsumer() {

            // The comparator ignores case, so disabled or Enabled match the two entries.
            Set<String> validDeletionProtectionValues = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            validDeletionProtectionValues.add("ENABLED");
            validDeletionProtectionValues.add("DISABLED");
            map.put("dimension", new ConsumerValidator<>(
                    (serverlessConfig, value) -> typeCaster.getIntegerProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

            map.put("cloud", new ConsumerValidator<>(
                    (serverlessConfig, value) -> typeCaster.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

            map.put("region", new ConsumerValidator<>(
                    (serverlessConfig, value) -> typeCaster.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

            // A null value is replaced by ENABLED before the string cast, so the handler works on
            // ENABLED when deletionProtection is null. Any other value must name one of the two
            // set entries, for example DISABLED or disabled.
            map.put("deletionProtection", new ConsumerValidator<>(
                    (serverlessConfig, value) -> typeCaster.getStringProperty(value != null ? value : "ENABLED"),
                    Collections.singletonList(new EnumValidator(validDeletionProtectionValues, "deletionProtection"))));
        }

        /**
         * Returns the enum's own map, shared across all serverless validations.
         */
        public ConsumerMap getConsumerMap() {
            return this.map;
        }

    }
}
