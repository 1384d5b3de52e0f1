/*
 * Extends the vendor credential consumer, whose constructor first registers vendorName and alias,
 * with four Service Bus key-based fields. Each field is converted to a string and carries
 * NotNullValidator.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class ServiceBusKeyBasedCredentialConsumer extends VendorCredentialConsumer<ServiceBusKeyBasedCredential> {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * The keys are instance constants that are set before the constructor body runs, so every put
     * call below sees them initialised.
     */
    private final String ENTITY_PATH = "entityPath";
    private final String ENDPOINT = "endpoint";

    private final String SAS_KEY = "sasKey";
    private final String SAS_KEY_NAME = "sasKeyName";

    public ServiceBusKeyBasedCredentialConsumer() {
        // The credential parameter is unused; only the string conversion of the value matters.
        put(
                ENTITY_PATH,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE))
        );
        put(
                ENDPOINT,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE))
        );
        put(
                SAS_KEY,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE))
        );
        put(
                SAS_KEY_NAME,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE))
        );
    }
}
