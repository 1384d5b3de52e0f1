package coldfusion.ai.vectorstore;

/**
 * Enum representing different vector store providers.
 */
public enum VectorStoreProvider {
    /**
     * These names match the provider cases in VectorStoreConfigService, which compares the
     * upper-cased provider string.
     */
    MILVUS,
    PINECONE,
    QDRANT,
    CHROMA
}
