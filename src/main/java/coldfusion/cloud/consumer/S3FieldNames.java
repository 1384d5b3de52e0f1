/*
 * Holds the string keys used for S3 request, response and client settings, as interface constants
 * that are implicitly public static final. Changing a value changes which key every piece of code
 * using that constant reads. In the consumers shown, the five client flags near the end key the
 * entries of S3ConfigurationConsumer, and S3_CONFIGURATION keys the nested map in
 * S3ServiceConfigConsumer.
 */
package coldfusion.cloud.consumer;

public interface S3FieldNames {
    /**
     * Keys for bucket, object and header settings; referring to the constant rather than the
     * literal means a renamed key changes everywhere at once.
     */
    String ACL = "acl";
    String PREFIX = "prefix";
    String BUCKET = "bucket";
    String CACHE_CONTROL = "cacheControl";
    String CONTENT_DECOMPOSITION = "contentDisposition";
    String CONTENT_ENCODING = "contentEncoding";
    String CONTENT_LANGUAGE = "contentLanguage";
    String CONTENT_LENGTH = "contentLength";
    String CONTENT_MD5 = "contentMD5";
    String VALIDATE_CONTENT_MD5 = "validateContentMD5";
    String CONTENT_TYPE = "contentType";
    String EXPIRES = "expires";
    String GRANT_FULL_CONTROL = "grantFullControl";
    String GRANT_READ = "grantRead";
    String GRANT_READ_ACP = "grantReadACP";
    String GRANT_WRITE = "grantWrite";
    String GRANT_WRITE_ACP = "grantWriteACP";
    String KEY = "key";
    String METADATA = "metadata";
    String SERVER_SIDE_ENCRYPTION = "serverSideEncryption";
    String STORAGE_CLASS = "storageClass";
    String WEBSITE_REDIRECT_LOCATION = "websiteRedirectLocation";
    /**
     * Keys for customer-supplied encryption on the object itself; the SOURCE_ and COPY_SOURCE_
     * groups further down carry the same algorithm, key and MD5 trio for a copy source.
     */
    String SSE_CUSTOMER_ALGO = "sseCustomerAlgorithm";
    String SSE_CUSTOMER_KEY = "sseCustomerKey";
    String SSE_CUSTOMER_KEY_MD5 = "sseCustomerKeyMD5";
    String SSE_KMS_KMS_ID = "ssekmsKeyId";
    String SSE_KMS_ENCRYPTION_CONTEXT = "ssekmsEncryptionContext";
    String SOURCE_SSE_CUSTOMER_KEY = "sourceSseCustomerKey";
    String SOURCE_SSE_CUSTOMER_ALGO = "sourceSseCustomerAlgo";
    String SOURCE_SEE_CUSTOMER_KEY_MD5 = "sourceSseCustomerKeyMD5";
    String REQUEST_PAYER = "requestPayer";
    String SOURCE_DIRECTORY = "sourceDirectory";
    String UPLOAD_NESTED_DIRECTORY = "uploadNestedDirectory";
    String TAGGING = "tagging";
    /**
     * Object lock settings for a single object; the bucket-level lock keys are
     * OBJECT_LOCK_ENABLED, OBJECT_LOCK_ENABLED_FOR_BUCKET and OBJECT_LOCK_CONFIGURATION.
     */
    String OBJECT_LOCK_MODE = "objectLockMode";
    String OBJECT_LOCK_RETAIN_UTIL_DATE = "objectLockRetainUntilDate";
    String OBJECT_LOCK_LEGAL_HOLD_STATUS = "objectLockLegalHoldStatus";
    String SRC_FILE = "srcFile";
    /**
     * DELIMITER, ENCODING_TYPE, MARKER and MAX_KEYS are bucket-listing parameters, and KEY_MARKER
     * below serves the same role for paged listings.
     */
    String DELIMITER = "delimiter";
    String ENCODING_TYPE = "encodingType";
    String MARKER = "marker";
    String MAX_KEYS = "maxKeys";
    String LOCATION_CONSTRAINT = "locationConstraint";
    String OBJECT_LOCK_ENABLED = "objectLockEnabled";
    String PART_SIZE = "partSize";
    /**
     * ID, FILTER and STATUS through RULES describe one lifecycle rule and the list that holds such
     * rules.
     */
    String ID = "id";
    String FILTER = "filter";
    String STATUS = "status";
    String EXPIRATION = "expiration";
    String NON_CURRENT_VERSION_EXPIRATION_DAYS = "noncurrentVersionExpirationDays";
    String TRANSITIONS = "transitions";
    String NON_CURRENT_VERSION_TRANSITIONS = "noncurrentVersionTransitions";
    String ABORT_INCOMPLETE_MULTIPART_UPLOAD_IN_DAYS = "abortIncompleteMultipartUploadInDays";
    String DATE = "date";
    String DAYS = "days";
    String EXPIRED_OBJECT_DELETE_MARKER = "expiredObjectDeleteMarker";
    String LIFECYCLE_RULE_AND_OPERATOR = "lifecycleRuleAndOperator";
    String LIFECYCLE_RULE_FILTER = "lifecycleRuleFilter";
    String RULES = "rules";
    String KEY_MARKER = "keyMarker";
    String DESTINATION_FILE = "destinationFile";
    /**
     * Conditional-request and range keys for reading an object; the COPY_SOURCE_ variants below
     * apply the same conditions to the source of a copy.
     */
    String IF_MATCH = "ifMatch";
    String IF_MODIFIED_SINCE = "ifModifiedSince";
    String IF_NONE_MATCH = "ifNoneMatch";
    String IF_UNMODIFIED_SINCE = "ifUnmodifiedSince";
    String RANGE = "range";
    String VERSION_ID = "versionId";
    String PART_NUMBER = "partNumber";
    String SOURCE_BUCKET = "sourceBucket";
    String SOURCE_KEY = "sourceKey";
    String FORCED_DELETE = "forcedDelete";
    String GRANTS = "grants";
    String OWNER = "owner";
    String COPY_SOURCE = "copySource";
    String COPY_SOURCE_ID_MATCH = "copySourceIfMatch";
    String COPY_SOURCE_IF_MODIFIED_SINCE = "copySourceIfModifiedSince";
    String COPY_SOURCE_IF_NONE_MATCH = "copySourceIfNoneMatch";
    String COPY_SOURCE_IF_UNMODIFIED_SINCE = "copySourceIfUnmodifiedSince";
    String METADATA_DIRECTIVE = "metadataDirective";
    String TAGGING_DIRECTIVE = "taggingDirective";
    String COPY_SOURCE_SSE_CUSTOMER_ALGORITHM = "copySourceSSECustomerAlgorithm";
    String COPY_SOURCE_SSE_CUSTOMER_KEY = "copySourceSSECustomerKey";
    String COPY_SOURCE_SEE_CUSTOMER_KEY_MD5 = "copySourceSSECustomerKeyMD5";
    String LOCATION = "location";
    String OBJECT_LOCK_ENABLED_FOR_BUCKET = "objectLockEnabledForBucket";
    String MODE = "mode";
    String YEARS = "years";
    String MFA = "mfa";
    String BYPASS_GOVERNANCE_RETENTION = "bypassGovernanceRetention";
    String TIMEOUT_IN_SECONDS = "timeOutInSeconds";
    /**
     * Holds the same value as REQUEST_PAYER, so both constants name one key and a map cannot carry
     * separate values for them.
     */
    String REQUESTER_PAY = "requestPayer";
    /**
     * Response-override keys, each formed from the matching header key with a response prefix.
     */
    String RESPONSE_CACHE_CONTROL = "responseCacheControl";
    String RESPONSE_CONTENT_DECOMPOSITION = "responseContentDisposition";
    String RESPONSE_CONTENT_ENCODING = "responseContentEncoding";
    String RESPONSE_CONTENT_LANGUAGE = "responseContentLanguage";
    String RESPONSE_CONTENT_TYPE = "responseContentType";
    String RESPONSE_EXPIRES = "responseExpires";
    /**
     * Grant and grantee keys used inside access control entries.
     */
    String GRANTEE = "grantee";
    String PERMISSION = "permission";
    String DISPLAY_NAME = "displayName";
    String EMAIL_ADDRESS = "emailAddress";
    String TYPE = "type";
    String URI = "uri";
    String DEFAULT_RETENTION = "defaultRetention";
    String RETAIN_UNTIL_DATE = "retainUntilDate";
    /**
     * The four public access block flags, grouped under the PUBLIC_ACCESS_BLOCK key.
     */
    String BLOCK_PUBLIC_ACLS = "blockPublicAcls";
    String IGNORE_PUBLIC_ACLS = "ignorePublicAcls";
    String BLOCK_PUBLIC_POLICY = "blockPublicPolicy";
    String RESTRICT_PUBLIC_BUCKETS = "restrictPublicBuckets";
    String ACCESS_CONTROL_POLICY = "accessControlPolicy";
    String CONFIRM_REMOVE_SELF_BUCKET_ACCESS = "confirmRemoveSelfBucketAccess";
    String POLICY = "policy";
    String LEGAL_HOLD = "legalHold";
    String OBJECT_LOCK_CONFIGURATION = "objectLockConfiguration";
    String TOKEN = "token";
    String RETENTION = "retention";
    String PUBLIC_ACCESS_BLOCK = "publicAccessBlockConfiguration";
    /**
     * Client flags read by S3ConfigurationConsumer, which converts each one to a boolean.
     */
    String PATH_STYLED_ACCESS_ENABLED = "pathStyleAccessEnabled";
    String ACCELERATED_MODE_ENABLED = "accelerateModeEnabled";
    String DUAL_STACK_ENABLED = "dualStackEnabled";
    String CHECKSUM_VALIDATION_ENABLED = "checksumValidationEnabled";
    String CHUNKED_ENCODING_ENABLED = "chunkedEncodingEnabled";
    /**
     * Key of the nested map that S3ServiceConfigConsumer passes to a new S3ConfigurationConsumer.
     */
    String S3_CONFIGURATION = "s3Configuration";
    /**
     * The keys from here to the end cover tags, object attributes, versioning states and
     * serializer choice.
     */
    String VALUE = "value";
    String TAGS = "tags";
    String REQUEST_CHARGED = "requestCharged";
    String ETAG = "eTag";
    String LAST_MODIFIED = "lastModified";
    String MFA_DELETE = "mfaDelete";
    String VERSION_STATUS = "versionStatus";
    String PAYER = "payer";
    String DELETE_MARKER = "deleteMarker";
    String MISSING_DATA = "missingData";
    String RESTORE = "restore";
    String CHUNKE_LENGTH_IN_BYTES = "chunkLengthInBytes";
    String DURATION = "duration";
    String OBJECT = "object";
    String LENGTH = "length";
    String USE_CUSTOM_SERIALIZER = "useCustomSerializer";
}
