/*
 * Lazily builds one shared validator map for OpenAI embedding settings. On top of the universal
 * keys it adds a required API_KEY and optional BASE_URL, DIMENSION, ORGANIZATION_ID, PROJECT_ID,
 * USER and BATCH_SIZE. Unlike the other subclasses, it uses the inherited typeCaster rather than
 * declaring its own. getInstance uses double-checked locking over a volatile field.
 */
package coldfusion.ai.embedding.consumer;

import coldfusion.ai.embedding.EmbeddingConstants;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class OpenAIConsumer extends EmbeddingModelConfigConsumer {

    private static volatile OpenAIConsumer instance;

    private OpenAIConsumer() {
        // Runs after the base constructor, so the protected typeCaster and the universal keys
        // already exist when these lambdas are created.
        initializeOpenAISpecificConsumers();
    }

    public static OpenAIConsumer getInstance() {
        if (instance == null) {
            synchronized (OpenAIConsumer.class) {
                if (instance == null) {
                    instance = new OpenAIConsumer();
                }
            }
        }
        return instance;
    }

    private void initializeOpenAISpecificConsumers() {

        // This is the only OpenAI-specific key with a validator; every other key added below has
        // an empty list and is only type cast.
        this.put(EmbeddingConstants.API_KEY,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value),
                        Collections.singletonList(NotNullValidator.INSTANCE)));

        this.put(EmbeddingConstants.BASE_URL,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));

        // DIMENSION and BATCH_SIZE are cast with getIntegerProperty; the strings are cast with
        // getStringProperty.
        this.put(EmbeddingConstants.DIMENSION,
                new ConsumerValidator<>((config, value) -> typeCaster.getIntegerProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.ORGANIZATION_ID,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.PROJECT_ID,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.USER,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.BATCH_SIZE,
                new ConsumerValidator<>((config, value) -> typeCaster.getIntegerProperty(value), Collections.emptyList()));

    }
}
