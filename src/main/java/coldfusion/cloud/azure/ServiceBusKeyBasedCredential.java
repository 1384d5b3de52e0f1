/*
 * Mutable holder for a Service Bus endpoint, entity path, SAS key and SAS key name, read and
 * written through plain accessors.
 */
package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

import java.util.Objects;

public class ServiceBusKeyBasedCredential extends VendorCredential {
	/**
	 * The fields are package-private, so classes in coldfusion.cloud.azure can reach them directly
	 * without going through the setters.
	 */
	String endpoint;
	String entityPath;
	String sasKey;
	String sasKeyName;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ServiceBusKeyBasedCredential)) return false;
		if (!super.equals(o)) return false;
		ServiceBusKeyBasedCredential that = (ServiceBusKeyBasedCredential) o;
		// Only the SAS key is added to the superclass check, so credentials differing only in
		// endpoint, entity path or key name are equal. hashCode uses the same value to keep the
		// two consistent.
		return Objects.equals(getSasKey(), that.getSasKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getSasKey());
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getEntityPath() {
		return entityPath;
	}

	public String getSasKey() {
		return sasKey;
	}

	public String getSasKeyName() {
		return sasKeyName;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setEntityPath(String entityPath) {
		this.entityPath = entityPath;
	}

	public void setSasKey(String sasKey) {
		this.sasKey = sasKey;
	}

	public void setSasKeyName(String sasKeyName) {
		this.sasKeyName = sasKeyName;
	}

}
