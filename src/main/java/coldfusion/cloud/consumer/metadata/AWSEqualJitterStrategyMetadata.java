package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

/**
 * Validators for the strategy map of an equalJitter backoff; a fullJitter map is checked against
 * these too.
 */
public class AWSEqualJitterStrategyMetadata {

    static AWSEqualJitterStrategyMetadata instance = null;

    // Formatted and Separated metadata config which binds each field of the map-structure as per the sdk configuration. Do not change anything here unless required !!

    ConsumerMap consumerMap = new ConsumerMap();

    public static AWSEqualJitterStrategyMetadata getInstance(){
        if(instance == null){
            synchronized (AWSEqualJitterStrategyMetadata.class){
                instance = new AWSEqualJitterStrategyMetadata();
            }
        }

        return instance;
    }

    private AWSEqualJitterStrategyMetadata() {
        // put fields in ConsumerMap of EqualJitter strategy for RetryPolicy Builder

        consumerMap.put("baseDelay", new ConsumerValidator<>((filler, val) -> {
            // Here the raw value goes straight to the duration cast, with no blank-string check
            // first.
            FieldTypecastUtil.INSTANCE.getDurationProperty(val);
        }, null));

        consumerMap.put("maxBackoffTime", new ConsumerValidator<>((filler, val) -> {
            FieldTypecastUtil.INSTANCE.getDurationProperty(val);
        }, null));
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }
}
