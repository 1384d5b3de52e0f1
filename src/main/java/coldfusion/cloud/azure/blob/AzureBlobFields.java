/*
 * String key names for Azure Blob operations: result fields, blob and container names, source and
 * destination paths, metadata, leases, snapshots, shared access policies, content headers, retry
 * and request options, and access conditions. As interface fields they are implicitly public
 * static final, so any class implementing the interface can use them unqualified. Lookups are
 * case-sensitive, so the mixed casing of the values matters.
 */
package coldfusion.cloud.azure.blob;

/**
 * Any class can read these constants by name, such as AzureBlobFields.KEY, without implementing
 * the interface.
 */
public interface AzureBlobFields {
    String STATUS = "status";
    String STATUS_CODE = "statusCode";
    String SUCCESS = "success";
    String KEY = "key";
    String SRC_FILE = "srcFile";
    String ACCESS_CONDITION = "accessCondition";
    String OPTIONS = "options";
    String CONTEXT = "context";
    String PREFIX = "prefix";
    String IS_FLAT_LIST = "isFlatListing";
    String LISTING_DETAILS = "listingDetails";
    String PUBLIC_ACCESS_TYPE = "publicAccessType";
    String SHARED_POLICIES = "sharedAccessPolicies";
    String BLOB_NAME = "blobName";
    String METADATA = "metadata";
    String LEASE_DURATION_IN_SECONDS = "leaseDurationInSeconds";
    String PROPOSED_LEASE_ID = "proposedLeaseId";
    String SOURCE = "source";
    String SOURCE_VERSION = "sourceVersion";
    String SOURCE_SNAPSHOT_ID = "sourceSnapshotID";
    String STORAGE_CLASS = "storageClass";
    String SOURCE_ACCESS_CONDITION = "sourceAccessCondition";
    /**
     * The value is just root, not a name built on "destination".
     */
    String DESTINATION_ROOT = "root";
    String DELETE_SNAPSHOTS_OPTION = "deleteSnapshotsOption";
    String DESTINATION_FILE = "destinationFile";
    /**
     * Shares the value leaseDurationInSeconds with LEASE_DURATION_IN_SECONDS, so both constants
     * read and write the same entry in a map.
     */
    String BREAK_PERIOD_IN_SECONDS= "leaseDurationInSeconds";
    String CONTAINER_NAME = "containerName";
    String SOURCE_DIRECTORY = "srcDirectory";
    String UPLOAD_NESTED_DIRECTORY = "uploadNestedDirectory";
    String PERMISSIONS = "permissions";
    /**
     * Both time keys carry a sharedAccess prefix in their values, unlike the constant names.
     */
    String EXPIRY_TIME = "sharedAccessExpiryTime";
    String START_TIME = "sharedAccessStartTime";
    String CACHE_CONTROL = "cacheControl";
    /**
     * The value is contentDisposition, which is the text a lookup matches.
     */
    String CONTENT_DECOMPOSITION = "contentDisposition";
    String CONTENT_ENCODING = "contentEncoding";
    String CONTENT_LANGUAGE = "contentLanguage";
    String CONTENT_TYPE = "contentType";
    String RETRY_POLICY_TYPE = "retryPolicyType";
    String DELTA_BACKOFF_IN_MS = "deltaBackoffIntervalInMs";
    String MAX_ATTEMPTS = "maximumAttempts";
    String RESOLVED_MAX_BACKOFF = "resolvedMaxBackoff";
    String RESOLVE_MIN_BACKOFF= "resolvedMinBackoff";
    String POLICY = "policy";
    String HEADERS = "headers";
    String GROUP_POLICY_IDENTIFIER = "groupPolicyIdentifier";
    String IP_RANGE = "ipRange";
    String PROTOCOLS = "protocols";
    String ABSORB_CONDITIONAL_ERRORS_ON_RETRY= "absorbConditionalErrorsOnRetry";
    String CONCURRENT_REQUEST_COUNT = "concurrentRequestCount";
    String USE_TRANSACTIONAL_CONTENT_MD5 = "useTransactionalContentMD5";
    String STORE_BLOB_CONTENT_MD5= "storeBlobContentMD5";
    String DISABLE_CONTENT_MD5_VALIDATION= "disableContentMD5Validation";
    String SINGLE_BLOB_PUT_THRESHOLD_IN_BYTES = "singleBlobPutThresholdInBytes";
    String ENCRYPTION_KEY = "encryptionKey";
    String SKIP_ETAG_LOCKING = "skipEtagLocking";
    String RETRY_POLICY_FACTORY = "retryPolicyFactory";
    String TIMEOUT_INTERVAL_IN_MS = "timeoutIntervalInMs";
    String LOCATION_MODE = "locationMode";
    String MAXIMUM_EXECUTION_TIME_IN_MS = "maximumExecutionTimeInMs";
    /**
     * The values use an upper-case ID, as in leaseID and snapshotID, so leaseId would not match.
     */
    String LEASE_ID = "leaseID";
    String IF_MATCH_ETAG = "ifMatchETag";
    String IF_NONE_MATCH_ETAG = "ifNoneMatchETag";
    String IF_MODIFIED_SINCE_DATE = "ifModifiedSinceDate";
    String IF_UNMODIFIED_SINCE= "ifUnmodifiedSinceDate";
    String SNAPSHOT_ID = "snapshotID";
    String CREDENTIAL = "credential";
    String BLOCK_IDS = "blockIds";
    /**
     * blockIds and blockId differ only by the trailing s, so a typo still yields a valid but
     * different key.
     */
    String BLOCK_ID = "blockId";
    String OBJECT = "object";
    String LENGTH = "length";
    String TYPE = "type";
    String USE_CUSTOM_SERIALIZER = "useCustomSerializer";
}
