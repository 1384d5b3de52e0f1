package coldfusion.cloud;

//Enum class for Vendor Name
public enum CloudVendorName {
	 /**
	  * Constant names must match stored vendor strings after trimming.
	  */
	 AWS,
	 AZURE,
	 GCP,
}
