/*
 * Defines the accepted keys of an SQS client configuration in a ConsumerMap reached through a
 * shared instance. Both nested settings, clientOverrideConfig and httpClientConfig, are passed to
 * ValidatorFiller.fillObject with a null target and the maps of the shared AWS override and HTTP
 * client metadata classes. alias is only converted to a string, and serviceName is converted to a
 * CloudServiceName and paired with an EnumValidator over four names.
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

public class SQSServiceConfigMetadata {
    static SQSServiceConfigMetadata instance = null;
    ConsumerMap consumerMap = new ConsumerMap();

    /**
     * Must be declared before allowedServicesSet, because field initializers run top to bottom and
     * the set is built from this array.
     */
    String[] allowedServiceNames = {"SQS", "SNS", "S3", "DYNAMODB"};

    Set<String> allowedServicesSet = new HashSet<>(Arrays.asList(allowedServiceNames));

    /**
     * Builds the shared instance on the first call that sees null; later calls return that same
     * object.
     */
    public static SQSServiceConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (SQSServiceConfigMetadata.class) {
                instance = new SQSServiceConfigMetadata();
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

    private SQSServiceConfigMetadata() {

        consumerMap.put("clientOverrideConfig", new ConsumerValidator<>((filler, val) -> ValidatorFiller.INSTANCE.fillObject(null, FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSClientOverrideConfigMetadata.getInstance().getConsumerMap()), null));
        // Text not matching a CloudServiceName constant exactly makes valueOf throw
        // IllegalArgumentException, and the converted enum value is not stored.
        consumerMap.put("serviceName", new ConsumerValidator<>((filler, val) -> CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(val)), Arrays.asList(new EnumValidator(allowedServicesSet, "serviceName"))));
        consumerMap.put("alias", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getStringProperty(val), null));
        // HTTP client keys are defined by AWSApacheHttpClientConfigMetadata, the same map that SNS
        // uses.
        consumerMap.put("httpClientConfig", new ConsumerValidator<>((filler, val) -> ValidatorFiller.INSTANCE.fillObject(null, FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSApacheHttpClientConfigMetadata.getInstance().getConsumerMap()), null));
    }

}
