/*
 * Lazily builds one shared validator map for Mistral embedding settings. It adds a required
 * API_KEY and an optional BASE_URL on top of the base class's universal keys. Unlike the Gemini
 * and OpenAI consumers, it registers no DIMENSION key.
 */
package coldfusion.ai.embedding.consumer;

import coldfusion.ai.embedding.EmbeddingConstants;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class MistralConsumer extends EmbeddingModelConfigConsumer {

    private static volatile MistralConsumer instance;
    /**
     * Hides the base class's typeCaster; both refer to FieldTypecastUtil.INSTANCE.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private MistralConsumer() {
        initializeMistralSpecificConsumers();
    }

    public static MistralConsumer getInstance() {
        if (instance == null) {
            synchronized (MistralConsumer.class) {
                if (instance == null) {
                    instance = new MistralConsumer();
                }
            }
        }
        return instance;
    }

    private void initializeMistralSpecificConsumers() {
        // Only this Mistral-specific key carries a validator; BASE_URL is only cast to a string.
        this.put(EmbeddingConstants.API_KEY,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value),
                        Collections.singletonList(NotNullValidator.INSTANCE)));

        this.put(EmbeddingConstants.BASE_URL,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));
    }
}
