/*
 * Lists the embedding providers; EmbeddingModelConfigConsumer accepts each name, in any case, as a
 * PROVIDER value.
 */
package coldfusion.ai.embedding;

public enum EmbeddingModelProvider {
    ALL_MINILM,
    OPENAI,
    OLLAMA,
    MISTRAL,
    AZURE_OPENAI,
    GEMINI,
}
