/*
 * Reads a Service Bus connection string from the struct nested under the azure key of a credential
 * struct.
 */
package coldfusion.cloud.azure;

import coldfusion.runtime.Struct;

public class AzureUtils {

    public static String getServiceBusConnectionString(Struct credential) {

        if (credential.containsKey(AzureConstants.AZURE)) {
            Struct azureCred = (Struct) credential.get(AzureConstants.AZURE);
            return (String) azureCred.get(AzureConstants.SERVICE_BUS_CONNECTION_STRING);
        }

        // Reached when the credential has no azure section.
        return null;
    }
}
