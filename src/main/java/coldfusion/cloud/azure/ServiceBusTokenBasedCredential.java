package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

/**
 * Token-based Service Bus credential.
 */
public class ServiceBusTokenBasedCredential extends VendorCredential {
}
