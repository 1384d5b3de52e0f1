/*
 * Lists the supported cloud services, each tied to the vendor that offers it.
 */
package coldfusion.cloud;

import java.util.stream.Stream;

public enum CloudServiceName {
	/* AWS Services */
	S3(CloudVendorName.AWS),
	SQS(CloudVendorName.AWS),
	SNS(CloudVendorName.AWS),
	DYNAMODB(CloudVendorName.AWS),

	/* Azure Services */
	AZURE_BLOB(CloudVendorName.AZURE),
	SERVICE_BUS(CloudVendorName.AZURE),

	/* GCP Services */
	FIRESTORE(CloudVendorName.GCP),
	PUBSUB(CloudVendorName.GCP),
	STORAGE(CloudVendorName.GCP);

	private CloudVendorName vendorName;

	CloudServiceName(CloudVendorName vendorName) {
		this.vendorName = vendorName;
	}

	boolean isValidVendor(CloudVendorName vendorName) {
		return this.vendorName == vendorName;
	}

	/**
	 * Matches the constant name exactly and case-sensitively, returning null when none fits, e.g.
	 * "SQS" gives SQS but "sqs" gives null.
	 */
	public static CloudServiceName fromName(String name) {
		return Stream.of(values()).filter(c -> c.name().equals(name)).findFirst().orElse(null);
	}
}
