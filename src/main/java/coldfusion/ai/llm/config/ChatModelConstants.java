/*
 * Holds the keys and numeric bounds for chat model settings. Most keys are uppercase with no
 * separators, unlike the camelCase embedding keys; NAME is the one lowercase key. The class is
 * final and its constructor is private, so it is only a holder of constants.
 */
package coldfusion.ai.llm.config;

public final class ChatModelConstants {
    /**
     * Lowercase, unlike every other key string in this class.
     */
    public static final String NAME = "name";

    public static final String PROVIDER = "PROVIDER";

    public static final String API_KEY = "APIKEY";

    public static final String MODEL_NAME = "MODELNAME";

    public static final String BASEURL = "BASEURL";

    public static final String TEMPERATURE = "TEMPERATURE";

    public static final String TOP_K = "TOPK";

    public static final String TOP_P = "TOPP";

    public static final String REPEAT_PENALTY = "REPEATPENALTY";

    public static final String RESPONSE_FORMAT = "RESPONSEFORMAT";

    public static final String SEED = "SEED";

    public static final String PRESENCE_PENALTY = "PRESENCEPENALTY";

    public static final String MAXTOKENS = "MAXTOKENS";

    public static final String MAXRETRIES = "MAXRETRIES";

    public static final String TIMEOUT = "TIMEOUT";

    public static final String LOGREQUESTS = "LOGREQUESTS";

    public static final String LOGRESPONSES = "LOGRESPONSES";

    public static final String STOP = "STOP";

    public static final String LOGIT_BIAS = "LOGITBIAS";

    public static final String META_DATA = "METADATA";

    public static final String SERVICE_VERSION = "SERVICEVERSION";

    public static final String USER = "USER";

    public static final String API_VERSION = "APIVERSION";

    public static final String ALLOW_CODE_EXECUTION = "ALLOWCODEEXECUTION";

    public static final String BETA = "BETA";

    /**
     * CACHESYSTEMMESSAGES and CACHESYSTEMPROMPT are separate keys with different strings.
     */
    public static final String CACHE_SYSTEM_MESSAGES = "CACHESYSTEMMESSAGES";

    public static final String CACHE_SYSTEM_PROMPT = "CACHESYSTEMPROMPT";

    public static final String CACHE_TOOLS = "CACHETOOLS";

    public static final String THINKING_TYPE = "THINKINGTYPE";

    /**
     * THINKINGBUDGETTOKENS and THINKINGBUDGET are two distinct keys; THINKING_BUDGET_TOKENS_MIN
     * below is named after the first.
     */
    public static final String THINKING_BUDGET_TOKENS = "THINKINGBUDGETTOKENS";

    public static final String THINKING_BUDGET = "THINKINGBUDGET";

    public static final String STOP_SEQUENCES = "STOPSEQUENCES";

    public static final String SAFE_PROMPT = "SAFEPROMPT";

    public static final String NUM_CTX = "NUMCTX";

    public static final String NUM_PREDICT = "NUMPREDICT";

    public static final String MIN_P = "MINP";

    public static final String REPEAT_LAST_N = "REPEATLASTN";

    public static final String ORGANIZATION_ID = "ORGANIZATIONID";

    public static final String PROJECT_ID = "PROJECTID";

    public static final String PARALLEL_TOOL_CALLS = "PARALLELTOOLCALLS";

    public static final String STRICT_TOOLS = "STRICTTOOLS";

    public static final String STRICT_JSON_SCHEMA = "STRICTJSONSCHEMA";

    public static final String HTTP_CLIENT = "HTTPCLIENT";

    /**
     * TOP_P_MIN and TOP_P_MAX give top-p the range 0.0 to 1.0.
     */
    public static final double TOP_P_MIN = 0.0;

    public static final double TOP_P_MAX = 1.0;

    /**
     * One pair of limits, -2.0 to 2.0, named for penalties in general rather than for a single
     * key.
     */
    public static final double PENALTY_MIN = -2.0;

    public static final double PENALTY_MAX = 2.0;

    /**
     * Smallest value, 1024, named for the THINKINGBUDGETTOKENS setting.
     */
    public static final int THINKING_BUDGET_TOKENS_MIN = 1024;

    /**
     * The minimums of -2 for NUMPREDICT and -1 for REPEATLASTN are below zero, so zero itself is
     * in range for both.
     */
    public static final int NUM_PREDICT_MIN = -2;

    public static final int REPEAT_LAST_N_MIN = -1;

    /**
     * EXECUTORPOOL and PROXY are group keys; the short names below are named as their members.
     */
    public static final String EXECUTOR_POOL = "EXECUTORPOOL";

    public static final String PROXY = "PROXY";

    /**
     * The executor pool size uses the plain key "SIZE".
     */
    public static final String EXECUTOR_POOL_SIZE = "SIZE";

    public static final String PROXY_HOST = "HOST";

    public static final String PROXY_PORT = "PORT";

    /**
     * Has the same string, "USER", as USER above, so the two resolve to one key within any single
     * map.
     */
    public static final String PROXY_USER = "USER";

    public static final String PROXY_PASS = "PASS";

    /**
     * Private so that no instance of this constants holder can be created.
     */
    private ChatModelConstants() {
    }
}
