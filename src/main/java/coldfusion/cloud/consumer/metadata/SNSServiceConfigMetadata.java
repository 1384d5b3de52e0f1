/*
 * Defines the accepted keys of an SNS client configuration in a ConsumerMap held by a shared
 * instance. clientOverrideConfig and httpClientConfig are nested maps handed to
 * ValidatorFiller.fillObject with a null target and the maps of AWSClientOverrideConfigMetadata
 * and AWSApacheHttpClientConfigMetadata, so those classes define the inner keys. serviceName must
 * name a CloudServiceName constant and is paired with an EnumValidator over allowedServiceNames.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SNSServiceConfigMetadata {

    static SNSServiceConfigMetadata instance = null;
    ConsumerMap consumerMap = new ConsumerMap();

    /**
     * The four names here feed allowedServicesSet, which is declared below and therefore
     * initialized after this array; swapping the two declarations would make it read an unassigned
     * array.
     */
    String[] allowedServiceNames = {"SQS", "SNS", "S3", "DYNAMODB"};

    Set<String> allowedServicesSet = new HashSet<>(Arrays.asList(allowedServiceNames));

    /**
     * Returns the shared instance, creating it and its key table when the field is still null.
     */
    public static SNSServiceConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (SNSServiceConfigMetadata.class) {
                instance = new SNSServiceConfigMetadata();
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

    private SNSServiceConfigMetadata() {
        // The nested map is cast with getMapProperty first, so the value must be map-shaped before
        // the override keys are examined.
        consumerMap.put("clientOverrideConfig", new ConsumerValidator<>((filler, val) -> ValidatorFiller.INSTANCE.fillObject(null, FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSClientOverrideConfigMetadata.getInstance().getConsumerMap()), null));
        // valueOf throws IllegalArgumentException for text that is not an exact CloudServiceName
        // constant. The EnumValidator holds the four allowed names together with the key name.
        consumerMap.put("serviceName", new ConsumerValidator<>((filler, val) -> CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(val)), Arrays.asList(new EnumValidator(allowedServicesSet, "serviceName"))));
        consumerMap.put("alias", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getStringProperty(val), null));
        consumerMap.put("httpClientConfig", new ConsumerValidator<>((filler, val) -> ValidatorFiller.INSTANCE.fillObject(null, FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSApacheHttpClientConfigMetadata.getInstance().getConsumerMap()), null));
    }

}
