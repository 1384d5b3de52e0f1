/*
 * Lazily builds one shared validator map for Gemini embedding settings. The base class supplies
 * the common keys, and this class adds a required API_KEY, an optional BASE_URL and an optional
 * integer DIMENSION. getInstance uses double-checked locking over a volatile field.
 */
package coldfusion.ai.embedding.consumer;

import coldfusion.ai.embedding.EmbeddingConstants;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class GeminiConsumer extends EmbeddingModelConfigConsumer {

    private static volatile GeminiConsumer instance;

    /**
     * Hides the base class's protected typeCaster of the same name. The lambdas below capture this
     * copy, which holds the same FieldTypecastUtil.INSTANCE.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private GeminiConsumer() {
        // Runs after the base constructor has registered the universal keys, so a key put here
        // that matches one of them would replace it.
        initializeGeminiSpecificConsumers();
    }

    public static GeminiConsumer getInstance() {
        if (instance == null) {
            synchronized (GeminiConsumer.class) {
                if (instance == null) {
                    instance = new GeminiConsumer();
                }
            }
        }
        return instance;
    }

    private void initializeGeminiSpecificConsumers() {
        // NotNullValidator makes the API key mandatory for Gemini. BASE_URL and DIMENSION only go
        // through type casting.
        this.put(EmbeddingConstants.API_KEY,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value),
                        Collections.singletonList(NotNullValidator.INSTANCE)));

        this.put(EmbeddingConstants.BASE_URL,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.DIMENSION,
                new ConsumerValidator<>((config, value) -> typeCaster.getIntegerProperty(value), Collections.emptyList()));
    }
}
