/*
 * Holds the settings for one service provider: alias, entity id and description, assertion
 * consumer and single logout endpoints with their bindings, signing flags, a state store value, a
 * flag for identity-provider-initiated sign-on, a keystore path, password and alias for signing,
 * and whether metadata is signed. clone gives a field-by-field copy. The nested KeystoreException
 * carries an error message as an ApplicationException. Jackson omits null fields when writing
 * JSON.
 */
package coldfusion.saml;

import coldfusion.runtime.ApplicationException;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpConfiguration implements Cloneable {

	private String alias;
	private String entityId;
	private String description;
	private String acsUrl;
	private String acsBinding;
	private String sloUrl;
	private String sloBinding;
	/**
	 * All boolean options start false; signMetadata has no initializer but gets the same default
	 * from the language.
	 */
	private boolean signRequests = false;
	private boolean wantAssertionsSigned = false;
	private boolean logoutResponseSigned = false;
	private String stateStore;
	private boolean allowIdpInitiatedSso = false;
	private String signKeystorePath;
	private String signKeystorePassword;
	private String signKeystoreAlias;
	private boolean signMetadata;

	/**
	 * Jackson takes the property name "generated" from isGenerated() and setGenerated, not from
	 * this private field's name.
	 */
	private boolean isGenerated = false;

	public String getStateStore() {
		return stateStore;
	}

	public void setStateStore(String stateStore) {
		this.stateStore = stateStore;
	}

	public SpConfiguration() {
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

	public String getAcsUrl() {
		return acsUrl;
	}

	public void setAcsUrl(String acsUrl) {
		this.acsUrl = acsUrl;
	}

	public String getAcsBinding() {
		return acsBinding;
	}

	public void setAcsBinding(String acsBinding) {
		this.acsBinding = acsBinding;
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

	public boolean isSignRequests() {
		return signRequests;
	}

	public void setSignRequests(boolean signRequests) {
		this.signRequests = signRequests;
	}

	public boolean isWantAssertionsSigned() {
		return wantAssertionsSigned;
	}

	public void setWantAssertionsSigned(boolean wantAssertionsSigned) {
		this.wantAssertionsSigned = wantAssertionsSigned;
	}

	public boolean isLogoutResponseSigned() {
		return logoutResponseSigned;
	}

	public void setLogoutResponseSigned(boolean logoutResponseSigned) {
		this.logoutResponseSigned = logoutResponseSigned;
	}

	public String getSignKeystorePath() {
		return signKeystorePath;
	}

	public void setSignKeystorePath(String signKeystorePath) {
		this.signKeystorePath = signKeystorePath;
	}

	public String getSignKeystorePassword() {
		return signKeystorePassword;
	}

	public void setSignKeystorePassword(String signKeystorePassword) {
		this.signKeystorePassword = signKeystorePassword;
	}

	public String getSignKeystoreAlias() {
		return signKeystoreAlias;
	}

	public void setSignKeystoreAlias(String signKeystoreAlias) {
		this.signKeystoreAlias = signKeystoreAlias;
	}

	public boolean isSignMetadata() {
		return signMetadata;
	}

	public void setSignMetadata(boolean signMetadata) {
		this.signMetadata = signMetadata;
	}

	public boolean isGenerated() {
		return isGenerated;
	}

	public void setGenerated(boolean isGenerated) {
		this.isGenerated = isGenerated;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public boolean isAllowIdpInitiatedSso() {
        return allowIdpInitiatedSso;
    }

    public void setAllowIdpInitiatedSso(boolean allowIdpInitiatedSso) {
        this.allowIdpInitiatedSso = allowIdpInitiatedSso;
    }

    /**
     * Object.clone copies each field, and every field is a String or a primitive, so setters on
     * the copy never change the original. The covariant return type spares callers a cast, and
     * since the class implements Cloneable, super.clone does not throw here.
     */
    public SpConfiguration clone() throws CloneNotSupportedException {
		SpConfiguration config;
		config = (SpConfiguration) super.clone();

		return config;
	}

	/**
	 * Declared static, so it can be thrown without an SpConfiguration instance.
	 */
	public static class KeystoreException extends ApplicationException {
		/**
		 * Starts empty, then the constructor sets it to the same text passed to
		 * ApplicationException, so callers can read the message directly from this field.
		 */
		public String exceptionMessage = "";

		public KeystoreException(String exceptionMessage) {
			super(exceptionMessage);
			this.exceptionMessage = exceptionMessage;
		}
	}

}
