/*
 * Mutable holder of a credential list that starts as an empty ArrayList; the setter replaces the
 * list reference instead of copying entries.
 */
package coldfusion.cloud;

import java.util.ArrayList;
import java.util.List;

public class VendorCredentials {

	List<VendorCredential> vendorCredentialList;

	public VendorCredentials() {
		this.vendorCredentialList = new ArrayList<>();
	}

	public List<VendorCredential> getVendorCredentialList() {
		return vendorCredentialList;
	}

	public void setVendorCredentialList(List<VendorCredential> vendorCredentialList) {
		this.vendorCredentialList = vendorCredentialList;
	}
}
