/*
 * String constants for AWS support: the vendor label, four service names, and the exact key names
 * for credentials, client-override timeouts and headers, retry policies with their conditions and
 * backoff strategies, HTTP client and proxy settings, and permission calls. Each value is a
 * case-sensitive literal, so a lookup or String.equals match must use the same spelling and case
 * as the value.
 */
package coldfusion.cloud.aws;

public class AWSConstants {

    public static final String AWS = "AWS";

    /**
     * Service names are upper-case codes, unlike the camelCase key names elsewhere in the class;
     * DYNAMODB is one word with no separator.
     */
    public static final String AWS_SERVICE_NAME_SQS = "SQS";
    public static final String AWS_SERVICE_NAME_SNS = "SNS";
    public static final String AWS_SERVICE_NAME_S3 = "S3";
    public static final String AWS_SERVICE_NAME_DYNAMODB = "DYNAMODB";

    /**
     * Matching uses the values, not the constant names: CONFIG_ALIAS, for example, matches the
     * text alias.
     */
    public static final String AWS_ACCESS_KEY_ID = "accessKeyId";
    public static final String SERVICE_NAME = "serviceName";
    public static final String CONFIG_ALIAS = "alias";
    public static final String AWS_SECRET_ACCESS_KEY = "secretAccessKey";

    public static final String API_CALL_TIMEOUT = "apiCallTimeout";
    public static final String API_CALL_ATTEMPT_TIMEOUT = "apiCallAttemptTimeout";
    public static final String HEADERS = "headers";
    public static final String RETRY_POLICY = "retryPolicy";
    public static final String NUM_RETRIES = "numRetries";
    public static final String RETRY_CONDITION = "retryCondition";
    public static final String TYPE = "type";
    public static final String CONDITIONS = "conditions";
    public static final String BACKOFF_STRATEGY = "backoffStrategy";

    /**
     * A key separate from backoffStrategy, so both can sit in one retry policy struct without
     * clashing.
     */
    public static final String THROTTLING_BACKOFF_STRATEGY = "throttlingBackoffStrategy";
    public static final String CONDITIONS_ON_STATUS_CODE = "onStatusCode";
    public static final String CONDITIONS_ON_EXCEPTION = "onException";
    public static final String CONDITIONS_ON_ERROR_CODE = "onErrorCode";
    public static final String CONDITIONS_MAX_NUMBER_OF_RETRIES = "maxNumberOfRetries";
    public static final String STATUS_CODES = "statusCodes";
    public static final String EXCEPTIONS = "exceptions";
    public static final String ERROR_CODES = "errorCodes";
    public static final String RETRY_COUNT = "retryCount";
    /**
     * The combiner values are the plain lower-case words and and or.
     */
    public static final String CONDITIONS_AND = "and";
    public static final String CONDITIONS_OR = "or";
    public static final String STRATEGY = "strategy";
    /**
     * equalJitter, fullJitter and fixedDelay name a strategy, while baseDelay and maxBackoffTime
     * name settings of one.
     */
    public static final String STRATEGY_EQUAL_JITTER = "equalJitter";
    public static final String STRATEGY_FULL_JITTER = "fullJitter";
    public static final String STRATEGY_FIXED_DELAY = "fixedDelay";
    public static final String STRATEGY_BASE_DELAY = "baseDelay";
    public static final String STRATEGY_MAX_BACKOFF_TIME = "maxBackoffTime";
    public static final String CLIENT_OVERRIDE_CONFIG = "clientOverrideConfig";
    public static final String HTTP_CLIENT_CONFIG = "httpClientConfig";
    /**
     * These HTTP client and proxy constants carry an API_ prefix in Java, but their values have
     * none, for example connectionTimeout.
     */
    public static final String API_CONNECTION_ACQUISITION_TIMEOUT = "connectionAcquisitionTimeout";
    public static final String API_CONNECTION_MAX_IDLE_TIME = "connectionMaxIdleTime";
    public static final String API_CONNECTION_TIMEOUT = "connectionTimeout";
    public static final String API_CONNECTION_TIME_TO_LIVE = "connectionTimeToLive";
    public static final String API_EXPECT_CONTINUE_ENABLED = "expectContinueEnabled";
    public static final String API_MAX_CONNECTIONS = "maxConnections";
    public static final String API_PROXY_CONFIGURATION = "proxyConfiguration";
    public static final String API_SOCKET_TIMEOUT = "socketTimeout";
    public static final String API_USE_IDLE_CONNECTION_REAPER = "useIdleConnectionReaper";
    public static final String API_LOCAL_ADDRESS = "localAddress";
    public static final String API_ENDPOINT = "endpoint";
    public static final String API_NON_PROXY_HOSTS = "nonProxyHosts";
    public static final String API_NTLM_DOMAIN = "ntlmDomain";
    public static final String API_NTLM_WORKSTATION = "ntlmWorkstation";
    public static final String API_PASSWORD = "password";
    /**
     * The value reads preemptiveBasicAuthenticationEnabled, so a match must use that text, not the
     * word Authorization from the constant's name.
     */
    public static final String API_PREEMPTIVE_BASIC_AUTHORIZATION_ENABLED = "preemptiveBasicAuthenticationEnabled";
    public static final String API_USERNAME = "username";
    public static final String API_USE_SYSTEM_PROPERTY_VALUES = "useSystemPropertyValues";

    /**
     * Unlike the camelCase keys above, these two values are all lower case, so a case-sensitive
     * comparison must be given addpermission or removepermission exactly.
     */
    public static final String API_ADD_PERMISSION = "addpermission";
    public static final String API_REMOVE_PERMISSION = "removepermission";
    public static final String ACTIONS = "actions";
    public static final String LABEL = "label";
    public static final String AWS_ACCOUNT_IDS = "awsAccountIds";
}
