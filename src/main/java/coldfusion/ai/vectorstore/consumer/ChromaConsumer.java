/*
 * Builds the key table for a Chroma vector store configuration in a lazily created singleton. The
 * base constructor registers the keys every provider shares, and the Chroma keys are added after
 * it. Each key maps to a ConsumerValidator that pairs a FieldTypecastUtil handler with a list of
 * validators. url is the only Chroma key with NotNullValidator, and callTimeout is read as a long.
 */
package coldfusion.ai.vectorstore.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

/**
 * Consumer class for validating and processing Chroma vector store configurations.
 * Extends the base VectorStoreConfigConsumer and adds Chroma-specific configuration options.
 */
public class ChromaConsumer extends VectorStoreConfigConsumer {

    private static volatile ChromaConsumer instance;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * super() registers the shared keys first. Field initializers such as typeCaster run after it
     * returns and before this body, so typeCaster is set when the Chroma keys are added.
     */
    private ChromaConsumer() {
        super();
        initializeChromaSpecificConsumers();
    }

    /**
     * Double-checked locking. The volatile field lets callers skip the lock once the instance is
     * published, and the second null test inside the lock stops two racing threads from each
     * building one.
     */
    public static ChromaConsumer getInstance() {
        if (instance == null) {
            synchronized (ChromaConsumer.class) {
                if (instance == null) {
                    instance = new ChromaConsumer();
                }
            }
        }
        return instance;
    }

    private void initializeChromaSpecificConsumers() {
        put("collectionName", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("databaseName", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("tenantName", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));

        put("url", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.singletonList(NotNullValidator.INSTANCE)));

        put("callTimeout", new ConsumerValidator<>(
                (config, value) -> typeCaster.getLongProperty(value),
                Collections.emptyList()));

        put("apiKey", new ConsumerValidator<>(
                (config, value) -> typeCaster.getStringProperty(value),
                Collections.emptyList()));
    }
}
