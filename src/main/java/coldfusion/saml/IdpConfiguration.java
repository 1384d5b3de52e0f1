/*
 * Holds the settings for one identity provider: entity id and description, single sign-on and
 * single logout URLs with their bindings, a logout response URL, flags and certificates for
 * signing and encrypting requests, and metadata given as raw text, a URL or a file path. It is a
 * plain bean with no validation, so each setter stores its argument as given. Jackson can create
 * it through the no-argument constructor and fill it through the setters.
 */
package coldfusion.saml;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson leaves null fields out when writing JSON; the two boolean flags are primitives, so they
 * are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IdpConfiguration {

	private String entityId;
	private String description;
	private String ssoUrl;
	private String ssoBinding;
	private String sloUrl;
	private String sloBinding;
	private String logoutResponseUrl;
	/**
	 * Both request flags start false until a setter changes them.
	 */
	private boolean signRequests = false;
	private boolean encryptRequests = false;
	private String encryptCertificate;
	private String signCertificate;
	/**
	 * Three metadata sources sit side by side; nothing in this class checks how many of them are
	 * set.
	 */
	private String metadataRaw;
	private String metadataUrl;
	private String metadataFilePath;

	public IdpConfiguration() {
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSsoUrl() {
		return ssoUrl;
	}

	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}

	public String getSsoBinding() {
		return ssoBinding;
	}

	public void setSsoBinding(String ssoBinding) {
		this.ssoBinding = ssoBinding;
	}

	public String getSloUrl() {
		return sloUrl;
	}

	public void setSloUrl(String sloUrl) {
		this.sloUrl = sloUrl;
	}

	public String getSloBinding() {
		return sloBinding;
	}

	public void setSloBinding(String sloBinding) {
		this.sloBinding = sloBinding;
	}

	public String getLogoutResponseUrl() {
		return logoutResponseUrl;
	}

	public void setLogoutResponseUrl(String logoutResponseUrl) {
		this.logoutResponseUrl = logoutResponseUrl;
	}

	public boolean isSignRequests() {
		return signRequests;
	}

	public void setSignRequests(boolean signRequests) {
		this.signRequests = signRequests;
	}

	public boolean isEncryptRequests() {
		return encryptRequests;
	}

	public void setEncryptRequests(boolean encryptRequests) {
		this.encryptRequests = encryptRequests;
	}

	public String getEncryptCertificate() {
		return encryptCertificate;
	}

	public void setEncryptCertificate(String encryptCertificate) {
		this.encryptCertificate = encryptCertificate;
	}

	public String getSignCertificate() {
		return signCertificate;
	}

	public void setSignCertificate(String signCertificate) {
		this.signCertificate = signCertificate;
	}

	public String getMetadataRaw() {
		return metadataRaw;
	}

	public void setMetadataRaw(String metadataRaw) {
		this.metadataRaw = metadataRaw;
	}

	public String getMetadataUrl() {
		return metadataUrl;
	}

	public void setMetadataUrl(String metadataUrl) {
		this.metadataUrl = metadataUrl;
	}

	public String getMetadataFilePath() {
		return metadataFilePath;
	}

	public void setMetadataFilePath(String metadataFilePath) {
		this.metadataFilePath = metadataFilePath;
	}

	
}
