/*
 * Builds a map from NoSQL data source setting keys to per-key checks on their values. The
 * constructor registers, under each key, a ConsumerValidator that pairs a consumer with an
 * optional list of validators. The host gets a not-null validator. Read concern and read
 * preference get enum validators over fixed allowed sets. Numeric settings get a consumer that
 * attempts an integer conversion and turns a conversion failure into a ServiceRuntimeException.
 * The allowed sets are instance fields, so they are filled before the constructor body runs and
 * can be handed to the enum validators.
 */
package coldfusion.nosql;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;
import coldfusion.server.ServiceRuntimeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NoSQLDataSourceConsumer extends ConsumerMap {
    /**
     * Shared converter that every numeric consumer below uses to attempt the integer conversion.
     */
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private final ValidatorFiller filler = ValidatorFiller.INSTANCE;
    /**
     * The map is keyed by each constant's string value. The groups LOCAL to AVAILABLE and PRIMARY
     * to NEAREST are allowed values, not keys.
     */
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String REPLICA_SET = "replicaSet";
    public static final String ENABLE_SSL = "ssl";
    public static final String READ_CONCERN = "readConcern";
    public static final String LOCAL = "local";
    public static final String MAJORITY = "majority";
    public static final String LINEARIZABLE = "linearizable";
    public static final String SNAPSHOT = "snapshot";
    public static final String AVAILABLE = "available";
    public static final String READ_PREFERENCE = "readPreference";
    public static final String READ_PREFERENCE_TAGS = "readPreferenceTags";
    public static final String PRIMARY = "primary";
    public static final String SECONDARY = "secondary";
    public static final String PRIMARY_PREFERRED = "primaryPreferred";
    public static final String SECONDARY_PREFERRED = "secondaryPreferred";
    public static final String NEAREST = "nearest";
    public static final String WRITE_CONCERN = "writeConcern";
    public static final String J = "j";
    public static final String WTIMEOUT = "wtimeout";
    public static final String WTIMEOUT_MS = "wtimeoutMS";
    public static final String W = "w";
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String MAX_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
    public static final String MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
    /**
     * Here, as with ENABLE_SSL ("ssl") and the pool-size keys, the constant name differs from its
     * string, and lookups use the string.
     */
    public static final String MAX_WAIT_TIME = "waitQueueTimeout";
    public static final String MAX_WAIT_QUEUE_SIZE = "maxWaitQueueSize";
    public static final String MIN_SIZE = "minPoolSize";
    public static final String MAX_SIZE = "maxPoolSize";
    public static final String MIN_HEARTBEAT_FREQUENCY = "minHeartbeatFrequency";
    public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";

    /**
     * Instance field initializers run before the constructor body, so both sets already hold their
     * five values when the EnumValidators are built. The arrays only seed the sets.
     */
    String[] allowedReadPreferenceValues = new String[] { PRIMARY, SECONDARY, PRIMARY_PREFERRED, SECONDARY_PREFERRED, NEAREST };
    Set<String> allowedReadPreferenceSet = new HashSet<>(Arrays.asList(allowedReadPreferenceValues));
    String[] allowedReadConcernValues = new String[] { LOCAL, MAJORITY, LINEARIZABLE, SNAPSHOT, AVAILABLE };
    Set<String> allowedReadConcernSet = new HashSet<>(Arrays.asList(allowedReadConcernValues));

    public NoSQLDataSourceConsumer() {
        // The consumer does nothing, so NotNullValidator is the host's only check.
        put(HOST, new ConsumerValidator<Object, Object>((ds, hostName) -> {}, Collections.singletonList(NotNullValidator.INSTANCE)));
        // The converted value is discarded, so this consumer only confirms that conversion
        // succeeds. For example, "27017" passes, while "abc" raises "Casting failed while
        // converting abc to integer." The validator list is null, so no other validator is
        // attached.
        put(PORT, new ConsumerValidator<Object, Object>((ds, port) -> {
            try {
                cast.getIntegerProperty(port);
            } catch (Cast.NumberConversionException e) {
                // The NumberConversionException is not chained as a cause; only the offending
                // value survives, inside the message text.
                throw new ServiceRuntimeException("Casting failed while converting " + port + " to integer.");
            }
        }, null));
        // The consumer is a no-op, and EnumValidator limits the value to the five read concern
        // strings, with the key name passed alongside the set.
        put(READ_CONCERN,
                new ConsumerValidator<Object, Object>((ds, readConcern) -> {}, Arrays.asList(new Validator[] { new EnumValidator(allowedReadConcernSet, READ_CONCERN) })));
        // Same shape as read concern, but checked against the five read preference strings.
        put(READ_PREFERENCE,
                new ConsumerValidator<Object, Object>((ds, readPreference) -> {}, Arrays.asList(new Validator[] { new EnumValidator(allowedReadPreferenceSet, READ_PREFERENCE) })));
        // The integer check is registered under "wtimeout"; the separate "wtimeoutMS" constant
        // gets no entry in this constructor.
        put(WTIMEOUT, new ConsumerValidator<Object, Object>((ds, wTimeout) -> {
            try {
                cast.getIntegerProperty(wTimeout);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + wTimeout + " to integer.");
            }
        }, null));
        // The same convert-or-throw pattern repeats for the connect timeout and for the pool,
        // queue and heartbeat settings that follow.
        put(CONNECT_TIMEOUT, new ConsumerValidator<Object, Object>((ds, connectTimeout) -> {
            try {
                cast.getIntegerProperty(connectTimeout);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + connectTimeout + " to integer.");
            }
        }, null));
        put(MAX_SIZE, new ConsumerValidator<Object, Object>((ds, maxSize) -> {
            try {
                cast.getIntegerProperty(maxSize);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + maxSize + " to integer.");
            }
        }, null));
        // Each pool size is checked on its own, and nothing here compares the minimum against the
        // maximum.
        put(MIN_SIZE, new ConsumerValidator<Object, Object>((ds, minSize) -> {
            try {
                cast.getIntegerProperty(minSize);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + minSize + " to integer.");
            }
        }, null));
        // Only convertibility of the wait queue size is checked here, with no bound applied by
        // this consumer.
        put(MAX_WAIT_QUEUE_SIZE, new ConsumerValidator<Object, Object>((ds, maxWaitQueueSize) -> {
            try {
                cast.getIntegerProperty(maxWaitQueueSize);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + maxWaitQueueSize + " to integer.");
            }
        }, null));
        // The heartbeat frequency and its minimum are likewise checked independently of each
        // other.
        put(HEARTBEAT_FREQUENCY, new ConsumerValidator<Object, Object>((ds, heartBeatFrequency) -> {
            try {
                cast.getIntegerProperty(heartBeatFrequency);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + heartBeatFrequency + " to integer.");
            }
        }, null));
        put(MIN_HEARTBEAT_FREQUENCY, new ConsumerValidator<Object, Object>((ds, minHeartBeatFrequency) -> {
            try {
                cast.getIntegerProperty(minHeartBeatFrequency);
            } catch (Cast.NumberConversionException e) {
                throw new ServiceRuntimeException("Casting failed while converting " + minHeartBeatFrequency + " to integer.");
            }
        }, null));
    }
}
