/*
 * Adds two nested keys, options and context, to the common cloud-config keys. Each value is read
 * as a map and passed to ValidatorFiller with a newly built consumer map, one for blob request
 * options and one for the operation context.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

public class BlobCloudConfigConsumer extends AbstractCloudConfigConsumer {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private static BlobCloudConfigConsumer instance;

    /**
     * Returns the shared instance and creates it on the first call, when none exists yet.
     */
    public static BlobCloudConfigConsumer getInstance() {
        if (instance == null) {
            synchronized (BlobCloudConfigConsumer.class) {
                instance = new BlobCloudConfigConsumer();
            }
        }
        return instance;
    }

    public BlobCloudConfigConsumer() {
        this.put("options", new ConsumerValidator<>((request, value) -> {
                    Map<String, Object> map = cast.getMapProperty(value);
                    // Builds a new BlobRequestOptionsConsumer on every call instead of taking the
                    // one from getInstance.
                    ValidatorFiller.INSTANCE.fillObject(null, map, new BlobRequestOptionsConsumer());
                },
                Collections.emptyList()));

        this.put("context", new ConsumerValidator<>((request, value) -> {
                    Map<String, Object> map = cast.getMapProperty(value);
                    ValidatorFiller.INSTANCE.fillObject(null, map, new OperationContextConsumer());
                },
                Collections.emptyList()));
    }
}
