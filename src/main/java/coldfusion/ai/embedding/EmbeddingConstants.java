/*
 * Defines the camelCase keys read from an embedding model's configuration map. It also holds
 * default values for the Ollama base URL, the timeout and the retry count, plus the two URL scheme
 * names.
 */
package coldfusion.ai.embedding;

public class EmbeddingConstants {

    public static final String PROVIDER = "provider";

    public static final String MODEL_NAME = "modelName";

    public static final String DIMENSION = "dimension";

    public static final String BASE_URL = "baseUrl";

    public static final String API_KEY = "apiKey";

    /**
     * Default address of a local Ollama server. OllamaConsumer registers BASE_URL with no
     * validator and no default, so it does not fill this value in.
     */
    public static final String DEFAULT_OLLAMA_BASE_URL = "http://localhost:11434";

    public static final String MAX_RETRIES = "maxRetries";

    public static final String TIMEOUT = "timeout";

    /**
     * Kept as a long because EmbeddingModelConfigConsumer casts the TIMEOUT key with
     * getLongProperty.
     */
    public static final long DEFAULT_TIMEOUT = 60_000L;

    public static final String LOG_REQUESTS = "logRequests";

    public static final String LOG_RESPONSES = "logResponses";

    public static final String BATCH_SIZE = "batchSize";

    public static final String ORGANIZATION_ID = "organizationId";

    public static final String PROJECT_ID = "projectId";

    public static final String USER = "user";

    public static final String SERVICE_VERSION = "serviceVersion";

    public static final int DEFAULT_MAX_RETRIES = 3;

    public static final String HTTP = "http";

    public static final String HTTPS = "https";
}
