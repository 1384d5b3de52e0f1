package coldfusion.cloud.azure;

import coldfusion.cloud.VendorCredential;

import java.util.Objects;

/**
 * Token-based Service Bus credential. Endpoint and entity path do not take part in equality.
 */
public class ServiceBusTokenBasedCredential extends VendorCredential {
	String endpoint;
	String entityPath;
	String token;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ServiceBusTokenBasedCredential)) return false;
		if (!super.equals(o)) return false;
		ServiceBusTokenBasedCredential that = (ServiceBusTokenBasedCredential) o;
		return Objects.equals(getToken(), that.getToken());
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), getToken());
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getEntityPath() {
		return entityPath;
	}

	public String getToken() {
		return token;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setEntityPath(String entityPath) {
		this.entityPath = entityPath;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
