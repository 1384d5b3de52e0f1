/*
 * Defines the accepted keys of a Service Bus configuration in a ConsumerMap held by a shared
 * instance. Each entry converts its value through FieldTypecastUtil without storing it.
 * serviceName is additionally restricted by an EnumValidator to the single name listed in
 * allowedServiceNames.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SBConfigMetadata {

    static SBConfigMetadata instance = null;
    ConsumerMap consumerMap = new ConsumerMap();
    /**
     * Field initializers run in declaration order, so this array must stay above
     * allowedServicesSet, which is built from it and then read by the constructor.
     */
    String[] allowedServiceNames = {"SERVICE_BUS"};

    Set<String> allowedServicesSet = new HashSet<>(Arrays.asList(allowedServiceNames));

    /**
     * Returns the shared instance, building it on the first call that finds the field null.
     */
    public static SBConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (SBConfigMetadata.class) {
                instance = new SBConfigMetadata();
            }
        }
        return instance;
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }

    private SBConfigMetadata() {
        consumerMap.put("operationTimeout", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getDurationProperty(val), null));
        // CloudServiceName.valueOf needs the exact constant name and throws
        // IllegalArgumentException for any other text. EnumValidator receives the allowed set and
        // the key name, which it can use in its message.
        consumerMap.put("serviceName", new ConsumerValidator<>((filler, val) -> CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(val)), Arrays.asList(new EnumValidator(allowedServicesSet, "serviceName"))));
        consumerMap.put("alias", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getStringProperty(val), null));
        consumerMap.put("retryPolicy", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getStringProperty(val), null));
    }

}
