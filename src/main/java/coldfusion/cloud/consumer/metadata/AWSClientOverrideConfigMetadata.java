/*
 * Holds the checks for client override settings reached from the clientOverrideConfig entry of
 * DynamoDBServiceConfigMetadata. The two call timeouts must be non-blank strings, headers must be
 * a string-keyed map whose values each read as a list, and retryPolicy is passed to
 * AWSRetryPolicyMetadata for its own field checks.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AWSClientOverrideConfigMetadata {

    static AWSClientOverrideConfigMetadata instance = null;

    ConsumerMap consumerMap = new ConsumerMap();

    public static AWSClientOverrideConfigMetadata getInstance(){
        if(instance == null){
            synchronized (AWSClientOverrideConfigMetadata.class){
                instance = new AWSClientOverrideConfigMetadata();
            }
        }

        return instance;
    }

    private AWSClientOverrideConfigMetadata(){
        consumerMap.put("apiCallTimeout", new ConsumerValidator<>((filler, val) -> {
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            // Unlike the HTTP client timeouts, these are checked for blankness only and are not
            // parsed as durations.
            ValidationUtil.validNonBlankString(input, "apiCallTimeout");
        }, null));

        consumerMap.put("apiCallAttemptTimeout", new ConsumerValidator<>((filler, val) -> {
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "apiCallAttemptTimeout");
        }, null));

        consumerMap.put("headers", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            Map<String, List<String>> headers = new HashMap<>();
            // A null map skips the loop, so headers can be absent; otherwise each value is read
            // through getListProperty under its key.
            if(map != null){
                map.entrySet().forEach(entry -> {
                    headers.put(entry.getKey(), FieldTypecastUtil.INSTANCE.getListProperty(entry.getValue()));
                });
            }
        }, null));

        consumerMap.put("retryPolicy", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> policyMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            // Filling with no target object runs only AWSRetryPolicyMetadata's entries on the
            // policy map, fetched from its shared instance at each check.
            ValidatorFiller.INSTANCE.fillObject(null, policyMap, AWSRetryPolicyMetadata.getInstance().getConsumerMap());
        }, null));
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }
}
