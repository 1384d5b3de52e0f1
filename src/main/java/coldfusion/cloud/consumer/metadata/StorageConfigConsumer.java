/*
 * Adds storage-specific keys to the inherited GCP service consumer through its put method, reached
 * via a shared instance. host is converted to a string and passed to
 * ValidationUtil.validNonBlankString, while transportOptions is only converted to a
 * String-to-Object map.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.consumer.AbstractGcpServiceConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

public class StorageConfigConsumer extends AbstractGcpServiceConfigConsumer {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private static StorageConfigConsumer instance;

    /**
     * Builds the consumer and registers its two keys on the first call that finds the field null.
     */
    public static StorageConfigConsumer getInstance() {
        if (instance == null) {
            synchronized (StorageConfigConsumer.class) {
                instance = new StorageConfigConsumer();
            }
        }
        return instance;
    }

    private StorageConfigConsumer() {
        // The key name "host" is passed along with the converted string, and nothing is written
        // onto the config argument.
        put("host", new ConsumerValidator<>((config, val) -> ValidationUtil.validNonBlankString(cast.getStringProperty(val), "host"), Collections.emptyList()));
        // Only the map conversion runs here; the keys inside transportOptions are not examined.
        put("transportOptions", new ConsumerValidator<>((config, val) -> cast.getStringObjectMapProperty(val), Collections.emptyList()));
    }
}
