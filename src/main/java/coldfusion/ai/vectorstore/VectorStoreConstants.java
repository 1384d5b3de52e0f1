/*
 * Shared string keys for vector store records, search options and provider configuration, with
 * default values for the connection and retry settings. Each DEFAULT_ constant sits right after
 * the key it belongs to, and the class holds only constants.
 */
package coldfusion.ai.vectorstore;

public class VectorStoreConstants {
    public static final String ID_KEY = "id";
    public static final String EMBEDDING_KEY = "embedding";
    public static final String TEXT_KEY = "text";
    public static final String METADATA_KEY = "metadata";
    /**
     * The same text as the provider key that VectorStoreConfigService reads when choosing a
     * consumer.
     */
    public static final String PROVIDER_KEY = "provider";
    public static final String TOP_K_KEY = "topK";
    public static final String MIN_SCORE_KEY = "minScore";
    public static final String BATCH_SIZE_KEY = "batchSize";
    public static final String EMBEDDING_MODEL_KEY = "embeddingModel";

    // Common configuration keys
    public static final String COLLECTION_NAME = "collectionName";
    /**
     * Unlike the lines around it, this is a value, the collection name default, not a key.
     */
    public static final String DEFAULT_COLLECTION_NAME = "default";
    public static final String DATABASE_NAME = "databaseName";
    public static final String DIMENSION = "dimension";
    public static final String METRIC_TYPE = "metricType";
    public static final String INDEX_TYPE = "indexType";
    public static final String URL = "url";
    /**
     * API_KEY and PASSWORD carry the same texts as the two entries that VectorStoreConfigService
     * encrypts before storing.
     */
    public static final String API_KEY = "apiKey";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    // Connection settings
    public static final String CONNECTION_SETTINGS = "connectionSettings";
    public static final String RETRY_SETTINGS = "retrySettings";

    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USE_TLS = "useTLS";

    // Timeout settings
    public static final String TIMEOUT = "timeout";
    /**
     * The timing defaults are plain numbers with no unit stated here, so code that reads them must
     * apply its own.
     */
    public static final long DEFAULT_TIMEOUT = 10000;

    public static final String CALL_TIMEOUT = "callTimeout";
    public static final long DEFAULT_CALL_TIMEOUT = 60000;

    public static final String CONNECTION_TIMEOUT = "connectionTimeout";
    public static final long DEFAULT_CONNECTION_TIMEOUT = 20000;

    public static final String KEEP_ALIVE = "keepAlive";
    /**
     * keepAlive and retryOnRateLimit are the only settings here with boolean defaults, and both
     * are true.
     */
    public static final boolean DEFAULT_KEEP_ALIVE = true;

    public static final String KEEP_ALIVE_TIME = "keepAliveTime";
    public static final long DEFAULT_KEEP_ALIVE_TIME = 30000;

    public static final String KEEP_ALIVE_TIMEOUT = "keepAliveTimeout";
    public static final long DEFAULT_KEEP_ALIVE_TIMEOUT = 5000;

    public static final String IDLE_TIMEOUT = "idleTimeout";
    public static final long DEFAULT_IDLE_TIMEOUT = 600000;

    public static final String DEADLINE = "deadline";
    public static final long DEFAULT_DEADLINE_TIME = 0;

    public static final String MAX_RETRIES = "maxRetries";
    public static final int DEFAULT_MAX_RETRIES = 3;

    public static final String RETRY_ON_RATE_LIMIT = "retryOnRateLimit";
    public static final boolean DEFAULT_RETRY_ON_RATE_LIMIT = true;

    public static final String INITIAL_BACKOFF = "initialBackoff";
    public static final long DEFAULT_INITIAL_BACKOFF = 200;

    public static final String MAX_BACKOFF = "maxBackoff";
    /**
     * Repeatedly multiplying the default initial backoff by the default multiplier gives 200, 400,
     * 800 and then 1600, which passes the default maximum of 1000.
     */
    public static final long DEFAULT_MAX_BACKOFF = 1000;

    /**
     * The key text is spelled backOffMultiplier with a capital O, unlike the constant's name.
     */
    public static final String BACKOFF_MULTIPLIER = "backOffMultiplier";
    public static final int DEFAULT_BACKOFF_MULTIPLIER = 2;

    // Common metric types
    public static final String COSINE = "COSINE";

    // Common index types
    public static final String HNSW = "HNSW";

    // Common protocols
    public static final String HTTP = "http";
    /**
     * The protocol names are lower case, while the metric and index type values above are upper
     * case.
     */
    public static final String HTTPS = "https";

    /**
     * The key text for INDEX_NAME is index, not indexName, so the constant's name and its string
     * differ.
     */
    public static final String INDEX_NAME = "index";
    public static final String NAMESPACE = "namespace";
    public static final String ENVIRONMENT = "environment";
    public static final String POD_CONFIG = "pod";
    public static final String SERVERLESS_CONFIG = "serverless";
    public static final String POD_TYPE = "podType";
    public static final String CLOUD = "cloud";
    public static final String REGION = "region";
    public static final String DELETION_PROTECTION = "deletionProtection";

    public static final String TENANT_NAME = "tenantName";
}
