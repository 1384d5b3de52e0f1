package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.embedding.consumer.AllMiniLMConsumer;
import coldfusion.ai.embedding.consumer.GeminiConsumer;
import coldfusion.ai.embedding.consumer.MistralConsumer;
import coldfusion.ai.embedding.consumer.OllamaConsumer;
import coldfusion.ai.embedding.consumer.OpenAIConsumer;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Map;

/**
 * Validator for embeddingModel configuration.
 * Supports both alias (string) and inline configuration (struct).
 */
public enum EmbeddingModelValidator {
    INSTANCE;

    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Validates the embeddingModel configuration.
     * Supports: null, empty string, valid alias format, or inline configuration map
     */
    public void validate(Object embeddingModelValue) {
        // Null or empty is allowed (no embedding model specified)
        if (embeddingModelValue == null) {
            return;
        }

        // Any value that is neither a String nor a Map, such as a number, is rejected below.
        if (embeddingModelValue instanceof String) {
            String alias = (String) embeddingModelValue;

            // Empty string is allowed
            if (alias.isBlank()) {
                // A blank string, including whitespace only, counts as no embedding model, the
                // same as null.
                return;
            }

            // Validate alias format: [a-zA-Z][a-zA-Z_0-9]*
            validateAliasFormat(alias);

        } else if (embeddingModelValue instanceof Map) {
            // Unchecked cast: keys are taken to be strings, and no check is made on the map's type
            // parameters.
            Map<String, Object> embeddingModelConfig = (Map<String, Object>) embeddingModelValue;
            validateInlineConfig(embeddingModelConfig);

        } else {
            throw new ValidationException( "embeddingModel must be either a string (alias) or a struct (inline configuration)");
        }
    }

    /**
     * Validates alias format: must start with letter, followed by alphanumeric or underscore
     */
    private void validateAliasFormat(String alias) {
        // The pattern is anchored, so "a_1" passes but "1a", "_a" and "my-model" fail.
        if (!alias.matches("^[a-zA-Z][a-zA-Z_0-9]*$")) {
            throw new ValidationException(
                    "embeddingModel alias '" + alias + "' has invalid format. " +
                            "Alias must start with a letter and contain only letters, numbers, and underscores.");
        }
    }

    /**
     * Validates inline embedding model configuration.
     * Provider field is mandatory and must be one of the allowed values.
     * Other fields are validated based on the provider.
     */
    public void validateInlineConfig(Map<String, Object> embeddingModelConfig) {
        // An empty map is accepted as no inline configuration, so provider is only required once
        // at least one key is present.
        if (embeddingModelConfig == null || embeddingModelConfig.isEmpty()) {
            return;
        }

        // Validate provider field
        String provider;
        try {
            provider = typeCaster.getStringProperty(embeddingModelConfig.get("provider"));
            if (provider == null || provider.isBlank()) {
                // This ValidationException is thrown inside the try but is not caught by the
                // IllegalArgumentException handler below, so its message reaches the caller
                // unchanged.
                throw new ValidationException("embeddingModel.provider is required when embeddingModel is specified");
            }
            // Upper-casing makes the provider match regardless of case, so "openai" and "OpenAI"
            // both select the OPENAI branch.
            provider = provider.toUpperCase();
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Invalid embeddingModel provider name");
        }

        // Validate provider value
        try {
            switch (provider) {
                case "OPENAI":
                // AZURE_OPENAI shares the OpenAI consumer, so both providers accept the same set
                // of keys.
                case "AZURE_OPENAI":
                    ValidatorFiller.INSTANCE.fillObject(null, embeddingModelConfig, OpenAIConsumer.getInstance());
                    break;
                case "OLLAMA":
                    ValidatorFiller.INSTANCE.fillObject(null, embeddingModelConfig, OllamaConsumer.getInstance());
                    break;
                case "MISTRAL":
                    ValidatorFiller.INSTANCE.fillObject(null, embeddingModelConfig, MistralConsumer.getInstance());
                    break;
                case "GEMINI":
                    ValidatorFiller.INSTANCE.fillObject(null, embeddingModelConfig, GeminiConsumer.getInstance());
                    break;
                case "ALL_MINILM":
                    ValidatorFiller.INSTANCE.fillObject(null, embeddingModelConfig, AllMiniLMConsumer.getInstance());
                    break;
                default:
                    throw new ValidationException("embeddingModel.provider '" + provider +
                            "' is not supported. Allowed values: OPENAI, AZURE_OPENAI, OLLAMA, MISTRAL, GEMINI, ALL_MINILM");
            }
        } catch (ValidationException ve) {
            // Rewraps the message with an embeddingModel prefix and keeps the cause, so the
            // reported error names the nested field.
            throw new ValidationException("embeddingModel validation failed: " + ve.getMessage(), ve);
        } catch (IllegalArgumentException e) {
            throw new ValidationException("Invalid embeddingModel provider. Allowed values: OPENAI, AZURE_OPENAI, OLLAMA, MISTRAL, GEMINI, ALL_MINILM", e);
        }
    }
}
