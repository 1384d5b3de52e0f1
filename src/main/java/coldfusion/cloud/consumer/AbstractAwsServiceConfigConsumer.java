/*
 * Base consumer map for AWS service configs that registers two keys. serviceName is upper-cased,
 * converted to a CloudServiceName constant and checked by an EnumValidator against a fixed set of
 * four names. alias is read as a string and has no validators.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.aws.config.AbstractAwsServiceConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractAwsServiceConfigConsumer<T extends AbstractAwsServiceConfig> extends ConsumerMap {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private final ValidatorFiller filler = ValidatorFiller.INSTANCE;

    /**
     * Java runs these field initializers before the constructor body, so the set is already filled
     * when the EnumValidator below is built.
     */
    String[] allowedServiceNames = new String[]{"SQS", "SNS", "S3", "DYNAMODB"};
    Set<String> allowedServicesSet = new HashSet<>(Arrays.asList(allowedServiceNames));

    public AbstractAwsServiceConfigConsumer() {
        // Example: "sqs" becomes "SQS" before Enum.valueOf runs, and valueOf throws
        // IllegalArgumentException for a name that has no matching constant.
        this.put("serviceName", new ConsumerValidator<>((awsServiceConfig, val) ->
                CloudServiceName.valueOf(cast.getStringProperty(val).toUpperCase()),
                Collections.singletonList(new EnumValidator(allowedServicesSet, "serviceName"))));

        this.put("alias", new ConsumerValidator<>((awsServiceConfig, val) ->
                cast.getStringProperty(val), null));
    }


}
