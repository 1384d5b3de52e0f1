/*
 * Lazily builds one shared validator map for Ollama embedding settings. Only an optional BASE_URL
 * is added to the base class's universal keys, and no API key is registered.
 */
package coldfusion.ai.embedding.consumer;

import coldfusion.ai.embedding.EmbeddingConstants;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public class OllamaConsumer extends EmbeddingModelConfigConsumer {

    private static volatile OllamaConsumer instance;
    /**
     * Hides the base class's typeCaster with a field holding the same instance.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private OllamaConsumer() {
        initializeOllamaSpecificConsumers();
    }

    public static OllamaConsumer getInstance() {
        if (instance == null) {
            synchronized (OllamaConsumer.class) {
                if (instance == null) {
                    instance = new OllamaConsumer();
                }
            }
        }
        return instance;
    }

    private void initializeOllamaSpecificConsumers() {

        // An empty validator list means a missing base URL passes validation here.
        this.put(EmbeddingConstants.BASE_URL,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));
    }
}
