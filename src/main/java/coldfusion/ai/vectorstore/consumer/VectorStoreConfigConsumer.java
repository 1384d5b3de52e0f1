/*
 * Abstract base table for every vector store consumer. Its constructor registers the keys common
 * to all providers, and each subclass constructor then adds its own keys to the same ConsumerMap.
 * provider is mandatory and must name a VectorStoreProvider constant, compared without regard to
 * case. topK, minScore and batchSize are numeric, and embeddingModel is delegated to
 * EmbeddingModelValidator, which accepts null, a blank or well-formed alias string, or an inline
 * map.
 */
package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public abstract class VectorStoreConfigConsumer extends ConsumerMap {
    private final Set<String> validProviders  = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    protected VectorStoreConfigConsumer() {
        // The set is filled before initializeUniversalConsumers runs, so the EnumValidator built
        // there gets a set that already holds every provider name. Lowercasing makes no difference
        // to matching because the set's comparator ignores case.
        for (VectorStoreProvider provider : VectorStoreProvider.values()) {
            validProviders.add(provider.name().toLowerCase());
        }
        initializeUniversalConsumers();
    }
    private void initializeUniversalConsumers() {
        // Mandatory: Provider
        put("provider", new ConsumerValidator<>((o, k) -> typeCaster.getStringProperty(k), Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, new EnumValidator(validProviders, "provider")})));

        // Optional: topK and minScore
        put("topK", new ConsumerValidator<>((o, k) -> typeCaster.getIntegerProperty(k), Collections.emptyList()));

        // minScore is read as a double, while topK and batchSize are integers. None of the three
        // has a validator.
        put("minScore", new ConsumerValidator<>((o, k) -> typeCaster.getDoubleProperty(k), Collections.emptyList()));

        // Optional: batchSize
        put("batchSize", new ConsumerValidator<>((o, k) -> typeCaster.getIntegerProperty(k), Collections.emptyList()));

        // embeddingModel - can be alias (string) or inline configuration (map)
        put("embeddingModel", new ConsumerValidator<>((o, k) -> EmbeddingModelValidator.INSTANCE.validate(k), Collections.emptyList()));
    }


}
