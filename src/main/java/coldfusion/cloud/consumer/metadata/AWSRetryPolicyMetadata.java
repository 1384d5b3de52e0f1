/*
 * Holds the checks for a retry policy map and walks its nested parts: numRetries must read as an
 * integer, retryCondition is checked recursively by formRetryCondition, and backoffStrategy and
 * throttlingBackoffStrategy are dispatched on their type by formBackoffStrategy to the jitter
 * metadata classes. As elsewhere, values are cast and the results discarded, so each check either
 * passes or ends in an exception.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AWSRetryPolicyMetadata {

    static AWSRetryPolicyMetadata instance = null;

    // Formatted and Separated metadata config which binds each field of the map-structure as per the aws sdk configuration. Do not change anything here unless required !!

    ConsumerMap consumerMap = new ConsumerMap();

    public static AWSRetryPolicyMetadata getInstance(){
        if(instance == null){
            synchronized (AWSRetryPolicyMetadata.class){
                instance = new AWSRetryPolicyMetadata();
            }
        }

        return instance;
    }

    private AWSRetryPolicyMetadata() {

        // put fields in ConsumerMap of RetryPolicy

        consumerMap.put("numRetries", new ConsumerValidator<>((filler, val) -> {
            FieldTypecastUtil.INSTANCE.getIntegerProperty(val);
        }, null));

        consumerMap.put("retryCondition", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> conditionMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            formRetryCondition(conditionMap);
        }, null));

        consumerMap.put("backoffStrategy", new ConsumerValidator<>((filler, val) -> {
            Map<String,Object> map= FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            formBackoffStrategy(map);

        }, null));

        // Both backoff fields have the same shape, a type string plus a strategy map, so they
        // share one check.
        consumerMap.put("throttlingBackoffStrategy", new ConsumerValidator<>((filler, val) -> {
            Map<String,Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            formBackoffStrategy(map);

        }, null));

    }


    // building map representation of different backoff strategies

    private void formBackoffStrategy(Map<String,Object> map){
        // The type is read before map is rebound to the nested strategy map; a null type with a
        // non-null strategy throws NullPointerException at the switch, as switching on a null
        // String does.
        String strategyType = FieldTypecastUtil.INSTANCE.getStringProperty(map.get("type"));
        map = (Map<String, Object>) map.get("strategy");

        // A missing strategy map passes with no check, whatever the type.
        if(map == null){
            return;
        }

        switch(strategyType){
            case "fullJitter" :
                ValidatorFiller.INSTANCE.fillObject(null,map,  AWSFullJitterStrategyMetadata.getInstance().getConsumerMap());
                // falls through: a full jitter strategy is checked against the equal jitter fields too
            case "equalJitter":
                ValidatorFiller.INSTANCE.fillObject(null,map ,  AWSEqualJitterStrategyMetadata.getInstance().getConsumerMap());
                break;
            case "fixedDelay":
                // For {type: "fixedDelay", strategy: {fixedDelay: ...}} only the inner fixedDelay
                // value is read as a duration; a type matching no case checks nothing.
                FieldTypecastUtil.INSTANCE.getDurationProperty(map.get("fixedDelay"));
                break;

        }
    }

    // building map representation of different retry conditions i.e. primitive conditions and composite conditions

    private final void formRetryCondition(Map<String,Object> conditionMap){

        Map<String,Object> map =null;
        List<Object> cond = null;

        // "and" and "or" recurse into each element of their conditions list, so {type: "and",
        // conditions: [{type: "maxNumberOfRetries", retryCount: 3}, {type: "or", conditions:
        // [...]}]} checks retryCount, then walks the inner list. An unrecognised type checks
        // nothing and a null type throws NullPointerException at the switch.
        String conditionType =  FieldTypecastUtil.INSTANCE.getStringProperty(conditionMap.get("type"));
        switch (conditionType){

            case "and":
                cond = FieldTypecastUtil.INSTANCE.getListProperty(conditionMap.get("conditions"));
                // A missing conditions list lets the composite pass with no children checked.
                if(cond != null){
                    cond.forEach(object -> {
                        Map<String,Object> m = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(object);
                        formRetryCondition(m);
                    });
                }

                break;
            case "or":
                cond = FieldTypecastUtil.INSTANCE.getListProperty(conditionMap.get("conditions"));
                if(cond != null){
                    cond.forEach(object -> {
                        Map<String,Object> m = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(object);
                        formRetryCondition(m);
                    });
                }
                break;
            case "onStatusCode":
                FieldTypecastUtil.INSTANCE.getIntegerArrayProperty(conditionMap.get("statusCodes"));
            case "onException":
                getExceptionsSetProperty(conditionMap.get("exceptions"));
            case "onErrorCode":
                FieldTypecastUtil.INSTANCE.getStringSetProperty(conditionMap.get("errorCodes"));
            case "maxNumberOfRetries":
                FieldTypecastUtil.INSTANCE.getIntegerProperty(conditionMap.get("retryCount")); // retryCount == field name
                break;
        }

    }

    // map representation of exception conditions
    public Set<Class<? extends Exception>> getExceptionsSetProperty(Object val) {
        Set<Class<? extends Exception>> exceptions = new HashSet<>();
        // A null list from Cast._List leaves the set empty, and duplicate names collapse in it.
        List<String> exceptionStrings = Cast._List(val);
        if(exceptionStrings!=null){
            exceptionStrings.forEach(string -> {
                try {
                    // Class.forName wants a fully qualified name, so "java.io.IOException" loads
                    // and a bare "IOException" does not; any Throwable from loading is wrapped,
                    // and the first bad name ends the forEach.
                    Class<? extends Exception> ex = (Class<? extends Exception>) Class.forName(string);
                    exceptions.add(ex);
                } catch (Throwable th){
                    throw new FieldValidationFailedException("Incorrect syntax : Exception class name provided is invalid", th);
                }

            });
        }

        return exceptions;
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    /**
     * The retryPolicy entry of AWSClientOverrideConfigMetadata fetches this map at each check, so
     * a replacement applies there at once.
     */
    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }
}
