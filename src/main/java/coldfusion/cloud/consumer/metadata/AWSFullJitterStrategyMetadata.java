package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

/**
 * Validators for the strategy map of a fullJitter backoff.
 */
public class AWSFullJitterStrategyMetadata {

    static AWSFullJitterStrategyMetadata instance = null;

    // Formatted and Separated metadata config which binds each field of the map-structure as per the sdk configuration. Do not change anything here unless required !!

    ConsumerMap consumerMap = new ConsumerMap();

    public static AWSFullJitterStrategyMetadata getInstance(){
        if(instance == null){
            synchronized (AWSFullJitterStrategyMetadata.class){
                instance = new AWSFullJitterStrategyMetadata();
            }
        }

        return instance;
    }

    private AWSFullJitterStrategyMetadata() {
        // put fields in ConsumerMap of FullJitter strategy for RetryPolicy Builder

        consumerMap.put("baseDelay", new ConsumerValidator<>((filler, val) -> {
            // Only non-blankness is checked here; the duration parse comes when the same map is
            // checked against the equal jitter fields.
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "baseDelay");
        }, null));

        consumerMap.put("maxBackoffTime", new ConsumerValidator<>((filler, val) -> {
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "maxBackoffTime");
        }, null));
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }
}
