/*
 * Base consumer map for cloud configs. It registers alias as a plain string with an empty
 * validator list, and serviceName, which is upper-cased, resolved to a CloudServiceName constant
 * and required through NotNullValidator.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class AbstractCloudConfigConsumer<T extends AbstractCloudConfig> extends ConsumerMap {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private final String CONFIG_ALIAS = "alias";

    public static final String CLOUD_SERVICE_NAME = "serviceName";

    public AbstractCloudConfigConsumer() {
        this.put(CONFIG_ALIAS, new ConsumerValidator<>((cloudConfig, value) ->
                cast.getStringProperty(value),
                Collections.emptyList()));

        // Upper-casing lets "s3" and "S3" resolve to the same constant, while Enum.valueOf throws
        // IllegalArgumentException when no constant matches.
        this.put(CLOUD_SERVICE_NAME, new ConsumerValidator<>((cloudConfig, value) ->
                CloudServiceName.valueOf(cast.getStringProperty(value).toUpperCase()),
                Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
