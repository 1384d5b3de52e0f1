/*
 * Adds three nested-map entries to the AWS service config consumer. Each entry converts its value
 * to a map and fills it through ValidatorFiller against a separate consumer map, covering the S3
 * flags, the client override settings and the HTTP client settings. Each nested fill passes null
 * as the target object.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.consumer.metadata.AWSApacheHttpClientConfigMetadata;
import coldfusion.cloud.consumer.metadata.AWSClientOverrideConfigMetadata;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

public class S3ServiceConfigConsumer extends AbstractAwsServiceConfigConsumer {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private final ValidatorFiller filler = ValidatorFiller.INSTANCE;
    public S3ServiceConfigConsumer() {
        put(
                S3FieldNames.S3_CONFIGURATION,
                new ConsumerValidator<>((s3ServiceConfig, value) -> {
                    Map<String, Object> map = cast.getMapProperty(value);
                    // A new S3ConfigurationConsumer is built on every call rather than being
                    // shared.
                    filler.fillObject(null, map, new S3ConfigurationConsumer());
                }, Collections.emptyList())
        );
        // This entry and httpClientConfig pass null in place of a validator list, unlike the empty
        // list used for s3Configuration.
        put(
                "clientOverrideConfig",
                new ConsumerValidator<>((awsServiceConfig, val) -> filler.fillObject(null,
                        FieldTypecastUtil.INSTANCE.getMapProperty(val),
                        AWSClientOverrideConfigMetadata.getInstance().getConsumerMap()), null)
        );

        put(
                "httpClientConfig",
                new ConsumerValidator<>((filler, val) -> ValidatorFiller.INSTANCE.fillObject(null,
                        FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSApacheHttpClientConfigMetadata.getInstance().getConsumerMap()
                ), null)
        );
    }
}
