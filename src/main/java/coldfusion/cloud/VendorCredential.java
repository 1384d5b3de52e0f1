/*
 * Abstract serializable base for a cloud credential, holding its vendor name as a string plus an
 * alias; two credentials are equal only when they are of the same class with equal vendor names
 * and aliases.
 */
package coldfusion.cloud;

import java.io.Serializable;
import java.util.Objects;

public abstract class VendorCredential implements Serializable {

	private String vendorName;
	private String credentialAlias;

	public String getVendorName() {
		return vendorName;
	}

	/**
	 * Trims before the exact lookup, so " AWS " gives AWS but "aws" throws
	 * IllegalArgumentException.
	 */
	public CloudVendorName vendorName() {
		return CloudVendorName.valueOf(vendorName.trim());
	}

	public void vendorName(CloudVendorName vendorName) {
		this.vendorName = vendorName.name();
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getCredentialAlias() {
		return credentialAlias;
	}

	public void setCredentialAlias(String credentialAlias) {
		this.credentialAlias = credentialAlias;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		VendorCredential that = (VendorCredential) o;
		return Objects.equals(getVendorName(), that.getVendorName())
				&& Objects.equals(getCredentialAlias(), that.getCredentialAlias());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getVendorName(), getCredentialAlias());
	}
}
