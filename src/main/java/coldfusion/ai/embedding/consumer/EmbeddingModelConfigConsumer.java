/*
 * Base map from configuration key to a cast-and-validate pair, shared by the provider-specific
 * embedding consumers. Its constructor registers six keys common to every provider before any
 * subclass constructor body runs. A subclass's put calls therefore add keys to this map, or
 * replace a base entry under the same key.
 */
package coldfusion.ai.embedding.consumer;

import coldfusion.ai.embedding.EmbeddingConstants;
import coldfusion.ai.embedding.EmbeddingModelProvider;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public abstract class EmbeddingModelConfigConsumer extends ConsumerMap {

    /**
     * Filled with lowercased names. The case-insensitive comparator still lets "OpenAI" or
     * "OPENAI" match "openai".
     */
    private final Set<String> validProviders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    protected final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    protected EmbeddingModelConfigConsumer() {
        // Every EmbeddingModelProvider constant is accepted here, including ALL_MINILM, which also
        // has its own consumer.
        for (EmbeddingModelProvider provider : EmbeddingModelProvider.values()) {
            validProviders.add(provider.name().toLowerCase());
        }
        initializeUniversalConsumers();
    }

    private void initializeUniversalConsumers() {
        // PROVIDER is the only universal key that is required. MODEL_NAME, MAX_RETRIES and TIMEOUT
        // have empty validator lists and are only type cast.
        this.put(EmbeddingConstants.PROVIDER,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value),
                        Arrays.asList(NotNullValidator.INSTANCE,
                                new EnumValidator(this.validProviders, EmbeddingConstants.PROVIDER))));

        this.put(EmbeddingConstants.MODEL_NAME,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.MAX_RETRIES,
                new ConsumerValidator<>((config, value) -> typeCaster.getIntegerProperty(value), Collections.emptyList()));

        this.put(EmbeddingConstants.TIMEOUT,
                new ConsumerValidator<>((config, value) -> typeCaster.getLongProperty(value), Collections.emptyList()));

        // Both logging flags are checked by CFBooleanValidator in addition to being cast to a
        // boolean.
        this.put(EmbeddingConstants.LOG_REQUESTS,
                new ConsumerValidator<>((config, value) -> typeCaster.getBooleanProperty(value),
                        Collections.singletonList(CFBooleanValidator.INSTANCE)));

        this.put(EmbeddingConstants.LOG_RESPONSES,
                new ConsumerValidator<>((config, value) -> typeCaster.getBooleanProperty(value),
                        Collections.singletonList(CFBooleanValidator.INSTANCE)));

    }
}
