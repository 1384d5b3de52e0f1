package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

/**
 * Azure credential given by a connection string.
 */
public class AzureCredential extends VendorCredential {
}
