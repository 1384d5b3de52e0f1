/*
 * Registers the entity path, endpoint and token keys for a Service Bus token-based credential, on
 * top of the vendorName and alias entries from VendorCredentialConsumer. Entity path and endpoint
 * carry NotNullValidator, and the token entry carries none.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class ServiceBusTokenBasedCredentialConsumer extends VendorCredentialConsumer<ServiceBusTokenBasedCredential> {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private final String ENTITY_PATH = "entityPath";
    private final String ENDPOINT = "endpoint";

    private final String TOKEN = "token";

    public ServiceBusTokenBasedCredentialConsumer() {
        put(
                ENTITY_PATH,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE))
        );
        put(
                ENDPOINT,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE))
        );
        // Unlike the other two entries, the token entry passes null instead of a validator list,
        // so no not-null check is attached to it.
        put(
                TOKEN,
                new ConsumerValidator<>((credential, value) -> cast.getStringProperty(value), null)
        );
    }
}
