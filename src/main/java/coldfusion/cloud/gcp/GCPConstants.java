/*
 * Holds the string names of Google Cloud settings, grouped into Firestore client options, retry
 * and gRPC channel sub-options, and Pub/Sub publisher and subscriber options. Each constant's
 * value is a plain camelCase string, and nothing in this class reads or checks it. Every value in
 * the class is distinct, so no single string stands for two options.
 */
package coldfusion.cloud.gcp;

public class GCPConstants {

    /**
     * Unlike every other field here, this one is not final, so it holds whatever value was last
     * assigned to it.
     */
    public static String GCP = "GCP";

    //-----------------------//
    // Constants for Firestore
    //-----------------------//
    public static final String DATABASE_ID = "databaseId";
    /**
     * The Firestore connection names mostly repeat their constant names in camelCase, for example
     * QUOTA_PROJECT_ID holds "quotaProjectId".
     */
    public static final String HOST = "host";
    public static final String EMULATOR_HOST = "emulatorHost";
    public static final String QUOTA_PROJECT_ID = "quotaProjectId";
    public static final String TRANSPORT_OPTIONS = "transportOptions";
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String READ_TIMEOUT = "readTimeout";
    public static final String TYPE = "type";

    public static final String HEADER_PROVIDER = "headerProvider";
    public static final String RETRY_SETTINGS = "retrySettings";
    /**
     * The value is the shorter "channelProvider", not "transportChannelProvider", so any text
     * being matched must use this value rather than a spelling built from the constant name.
     */
    public static final String TRANSPORT_CHANNEL_PROVIDER = "channelProvider";
    public static final String CLOCK = "clock";


    // Constants to set values for retry settings
    public static final String TOTAL_TIMEOUT = "totalTimeout";
    /**
     * These names cover the delay between attempts and how it grows, an attempt cap and a jitter
     * flag; the RPC names below set a separate timeout for each call, with its own growth and cap.
     */
    public static final String INITIAL_RETRY_DELAY = "initialRetryDelay";
    public static final String RETRY_DELAY_MULTIPLIER = "retryDelayMultiplier";
    public static final String MAX_RETRY_DELAY = "maxRetryDelay";
    public static final String MAX_ATTEMPTS = "maxAttempts";
    public static final String JITTERED = "jittered";
    public static final String INITIAL_RPC_TIMEOUT = "initialRpcTimeout";
    public static final String RPC_TIMEOUT_MULTIPLIER = "rpcTimeoutMultiplier";
    public static final String MAX_RPC_TIMEOUT = "maxRpcTimeout";


    //-----------------------------//
    // Constants for ChannelProvider
    //-----------------------------//
    public static final String HEADERS = "headers";
    public static final String MAX_INBOUND_MESSAGE_SIZE = "maxInboundMessageSize";
    public static final String MAX_INBOUND_METADATA_SIZE = "maxInboundMetadataSize";
    public static final String KEEP_ALIVE_WITHOUT_CALLS = "keepAliveWithoutCalls";
    /**
     * The value "keepAliveTime" below is a prefix of this value, so these two names must always be
     * compared as whole strings.
     */
    public static final String KEEP_ALIVE_TIMEOUT = "keepAliveTimeout";
    public static final String KEEP_ALIVE_TIME = "keepAliveTime";


    //---------------------------------//
    // Constants for Cloud Pub/Sub
    //---------------------------------//

    public static final String PUBLISHER_SETTINGS = "publisherSettings";
    /**
     * The PUBLISHER_ and SUBSCRIBER_ prefixes in the constant names do not appear in the values,
     * for example PUBLISHER_ENABLE_MESSAGE_ORDERING holds just "enableMessageOrdering".
     */
    public static final String SUBSCRIBER_SETTINGS = "subscriberSettings";
    public static final String ENDPOINT = "endpoint";
    public static final String PUBLISHER_ENABLE_MESSAGE_ORDERING = "enableMessageOrdering";
    public static final String PUBLISHER_ENABLE_MESSAGE_COMPRESSION = "enableCompression";
    public static final String PUBLISHER_MESSAGE_COMPRESSION_BYTES_THRESHOLD = "compressionBytesThreshold";
    public static final String PUBLISHER_MESSAGE_TRANSFORMER = "messageTransformer";
    public static final String PUBLISHER_BATCHING_SETTINGS = "batchingSettings";
    public static final String PUBLISHER_BATCHING_SETTINGS_DELAY_THRESHOLD = "delayThreshold";
    public static final String PUBLISHER_BATCHING_SETTINGS_ELEMENT_COUNT_THRESHOLD = "elementCountThreshold";
    /**
     * This value is only "enable", so it differs from the compression flag's value
     * "enableCompression".
     */
    public static final String PUBLISHER_BATCHING_SETTINGS_IS_ENABLED = "enable";
    public static final String PUBLISHER_BATCHING_SETTINGS_REQUEST_BYTE_THRESHOLD = "requestByteThreshold";

    /**
     * Flow control names have no publisher or subscriber prefix in either the constant name or the
     * value.
     */
    public static final String FLOW_CONTROL_SETTINGS = "flowControlSettings";
    public static final String FLOW_CONTROL_SETTINGS_LIMIT_EXCEEDED_BEHAVIOR = "limitExceededBehavior";
    public static final String FLOW_CONTROL_SETTINGS_MAX_OUTSTANDING_ELEMENT_COUNT = "maxOutstandingElementCount";
    public static final String FLOW_CONTROL_SETTINGS_MAX_OUTSTANDING_REQUEST_BYTES = "maxOutstandingRequestBytes";

    public static final String EXECUTOR_PROVIDER = "executorProvider";
    public static final String EXECUTOR_PROVIDER_THREAD_COUNT = "threadCount";
    public static final String EXECUTOR_PROVIDER_THREAD_FACTORY_THREAD_NAME_PREFIX = "threadNamePrefix";
    public static final String SYSTEM_EXECUTOR_PROVIDER = "systemExecutorProvider";

    public static final String SUBSCRIBER_MAX_ACK_EXTENSION_PERIOD = "maxAckExtensionPeriod";
    public static final String SUBSCRIBER_MIN_DURATION_PER_ACK_EXTENSION_PERIOD = "minDurationPerAckExtensionPeriod";
    public static final String SUBSCRIBER_MAX_DURATION_PER_ACK_EXTENSION_PERIOD = "maxDurationPerAckExtensionPeriod";
    public static final String SUBSCRIBER_PARALLEL_PULL_COUNT = "parallelPullCount";

    public static final String SUBSCRIBER_USE_LEGACY_FLOW_CONTROL = "useLegacyFlowControl";


}
