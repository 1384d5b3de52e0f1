package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

import java.util.Objects;

/**
 * Azure credential given by a connection string.
 */
public class AzureCredential extends VendorCredential {
	String connectionString;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AzureCredential)) return false;
		if (!super.equals(o)) return false;
		AzureCredential that = (AzureCredential) o;
		return Objects.equals(getConnectionString(), that.getConnectionString());
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getConnectionString());
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
}
