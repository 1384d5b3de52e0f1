/*
 * Extends the common cloud-config keys, alias and serviceName, with two nested GCP keys,
 * retrySettings and channelProvider; the superclass constructor registers the common keys first.
 * Each nested value is turned into a string-keyed map and passed to ValidatorFiller together with
 * a consumer map held by one of the two enum singletons below, so the inner fields are converted
 * one entry at a time. Each enum constant's constructor builds its inner map once, and every
 * consumer instance shares that map.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

// Common properties for GCP services; they apply to every GCP service consumer extending this class
public abstract class AbstractGcpServiceConfigConsumer extends AbstractCloudConfigConsumer {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public AbstractGcpServiceConfigConsumer() {
        // The filler gets null as its first argument, and the nested lambdas never read their
        // first parameter, so they work on the map values alone.
        this.put("retrySettings", new ConsumerValidator<>((serviceConfig, value) -> {
                    Map<String, Object> map = cast.getStringObjectMapProperty(value);
                    ValidatorFiller.INSTANCE.fillObject(null, map, RetrySettingsConfigConsumer.INSTANCE.getRetrySettingsMap());
                },
                Collections.emptyList()));

        // Follows the same pattern as retrySettings, but uses the transport channel map, whose
        // size and time entries accept blank strings.
        this.put("channelProvider", new ConsumerValidator<>((serviceConfig, value) -> {
                    Map<String, Object> map = cast.getStringObjectMapProperty(value);
                    ValidatorFiller.INSTANCE.fillObject(null, map, TransportChannelProviderConsumer.INSTANCE.getChannelProviderMap());
                },
                Collections.emptyList()));
    }


    /**
     * Enum singleton whose constructor builds the retry-settings map once, with each duration,
     * multiplier and attempt count going through the matching FieldTypecastUtil conversion.
     */
    protected enum RetrySettingsConfigConsumer {
        INSTANCE;

        private final ConsumerMap retrySettingsMap;
        private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

        RetrySettingsConfigConsumer() {
            retrySettingsMap = new ConsumerMap();

            retrySettingsMap.put("totalTimeout", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDurationProperty(value),
                    Collections.emptyList()));

            retrySettingsMap.put("initialRetryDelay", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDurationProperty(value),
                    Collections.emptyList()));

            retrySettingsMap.put("retryDelayMultiplier", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDoubleProperty(value),
                    Collections.emptyList()));

            retrySettingsMap.put("maxRetryDelay", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDurationProperty(value),
                    Collections.emptyList()));

            // maxAttempts is the only integer entry. The two multipliers are read as doubles, and
            // the other five entries as durations.
            retrySettingsMap.put("maxAttempts", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getIntegerProperty(value),
                    Collections.emptyList()));

            retrySettingsMap.put("initialRpcTimeout", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDurationProperty(value),
                    Collections.emptyList()));

            retrySettingsMap.put("rpcTimeoutMultiplier", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDoubleProperty(value),
                    Collections.emptyList()));

            retrySettingsMap.put("maxRpcTimeout", new ConsumerValidator<Object, Object>((retrySettingsBuilder, value) -> cast.getDurationProperty(value),
                    Collections.emptyList()));
        }

        public ConsumerMap getRetrySettingsMap() {
            return retrySettingsMap;
        }
    }

    /**
     * Private enum singleton holding the channel-provider map. Unlike the retry map, three of its
     * four entries test for a blank string first.
     */
    private enum TransportChannelProviderConsumer {
        INSTANCE;

        private final ConsumerMap map;
        private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

        TransportChannelProviderConsumer() {
            map = new ConsumerMap();

            // Blank values are skipped; non-blank ones must convert to the expected type
            map.put("maxInboundMessageSize", new ConsumerValidator<Object, Object>((builder, value) -> {
                // Example: "  " trims to length 0 and is skipped, while "4194304" goes on to the
                // integer conversion.
                if (cast.getStringProperty(value).trim().length() > 0) {
                    cast.getIntegerProperty(value);
                }
            }, Collections.emptyList()));

            map.put("keepAliveTime", new ConsumerValidator<Object, Object>((builder, value) -> {
                if (cast.getStringProperty(value).trim().length() > 0) {
                    cast.getDurationProperty(value);
                }
            }, Collections.emptyList()));

            map.put("keepAliveTimeout", new ConsumerValidator<Object, Object>((builder, value) -> {
                if (cast.getStringProperty(value).trim().length() > 0) {
                    cast.getDurationProperty(value);
                }
            }, Collections.emptyList()));

            // This entry has no blank check, so every value, blank or not, goes straight to the
            // boolean conversion.
            map.put("keepAliveWithoutCalls", new ConsumerValidator<Object, Object>((builder, value) -> cast.getBooleanProperty(value),
                    Collections.emptyList()));

        }

        public ConsumerMap getChannelProviderMap() {
            return map;
        }
    }
}
