/*
 * Holds one lazily created map from configuration key to a cast-and-validate pair for the
 * ALL_MINILM provider. It extends ConsumerMap directly rather than EmbeddingModelConfigConsumer,
 * so PROVIDER is the only key it registers. getInstance uses double-checked locking on the
 * volatile field, so concurrent first calls build a single instance.
 */
package coldfusion.ai.embedding.consumer;

import coldfusion.ai.embedding.EmbeddingConstants;
import coldfusion.ai.embedding.EmbeddingModelProvider;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class AllMiniLMConsumer extends ConsumerMap {

    private static volatile AllMiniLMConsumer instance;

    /**
     * The case-insensitive comparator lets "all_minilm" and "ALL_MINILM" both match the one
     * accepted name.
     */
    private final Set<String> validProviders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    protected final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private AllMiniLMConsumer() {
        // Must run before init, because the EnumValidator built there checks against this set.
        this.validProviders.add(EmbeddingModelProvider.ALL_MINILM.name());
        init();

    }

    private void init() {
        // The value is cast to a string and must then be non-null and equal, ignoring case, to
        // ALL_MINILM.
        this.put(EmbeddingConstants.PROVIDER,
                new ConsumerValidator<>((config, value) -> typeCaster.getStringProperty(value),
                        Arrays.asList(NotNullValidator.INSTANCE,
                                new EnumValidator(this.validProviders, EmbeddingConstants.PROVIDER))));

    }

    public static AllMiniLMConsumer getInstance() {
        if (instance == null) {
            synchronized (AllMiniLMConsumer.class) {
                if (instance == null) {
                    instance = new AllMiniLMConsumer();
                }
            }
        }
        return instance;
    }

}
