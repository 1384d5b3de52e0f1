/*
 * Key names AzureUtils uses to find a Service Bus connection string.
 */
package coldfusion.cloud.azure;

public class AzureConstants {
	public static String AZURE = "azure";
	public static String SERVICE_BUS_CONNECTION_STRING = "connectionString";
}
