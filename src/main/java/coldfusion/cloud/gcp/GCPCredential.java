/*
 * Adds a GCP project id and a credential JSON file path to the common vendor credential, and tags
 * each instance with the GCP vendor name when it is built.
 */
package coldfusion.cloud.gcp;

import coldfusion.cloud.CloudVendorName;
import coldfusion.cloud.VendorCredential;

import java.util.Objects;

public class GCPCredential extends VendorCredential {
    private String projectId;
    private String credentialJSONFilePath;

    /**
     * The vendor name comes from the GCP enum constant's name, so each instance is tagged before
     * any setter runs.
     */
    public GCPCredential(){
        setVendorName(CloudVendorName.GCP.name());
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getCredentialJSONFilePath() {
        return credentialJSONFilePath;
    }

    public void setCredentialJSONFilePath(String credentialJSONFilePath) {
        this.credentialJSONFilePath = credentialJSONFilePath;
    }

    @Override
    public boolean equals(Object o) {
        // Two credentials are equal only when the parent's equals agrees and both the project id
        // and the file path match, with two nulls counting as a match.
        if (this == o) return true;
        if (!(o instanceof GCPCredential)) return false;
        if (!super.equals(o)) return false;
        GCPCredential that = (GCPCredential) o;
        return Objects.equals(getProjectId(), that.getProjectId()) &&
                Objects.equals(getCredentialJSONFilePath(), that.getCredentialJSONFilePath());
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with the same two fields that equals compares, so equal objects
        // hash alike.
        return Objects.hash(super.hashCode(), getProjectId(), getCredentialJSONFilePath());
    }
}
