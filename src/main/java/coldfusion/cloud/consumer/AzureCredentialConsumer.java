/*
 * Registers the single Azure credential key, connectionString, which is read as a string, trimmed
 * of surrounding whitespace and required through NotNullValidator.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class AzureCredentialConsumer extends VendorCredentialConsumer<AzureCredential> {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static final String CONNECTION_STRING = "connectionString";

    public AzureCredentialConsumer() {
        this.put(CONNECTION_STRING, new ConsumerValidator<>((azureCredentials, value) ->
                cast.getStringProperty(value).trim(), Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
