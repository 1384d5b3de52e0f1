/*
 * Mutable AWS credential holding region, access key id, secret access key, session token and
 * alias, with plain getters and setters plus seed-taking variants that read or write the same
 * fields. getRegion falls back to us-west-2 when no region is set, and equals and hashCode go
 * through the getters, so that fallback also applies to equality.
 */
package coldfusion.cloud.aws;

import coldfusion.cloud.VendorCredential;

import java.util.Objects;

public class AWSCredential extends VendorCredential {
    private String region;
    private String accessKeyId;
    private String secretAccessKey;
    private String alias;
    private String sessionToken;

    public AWSCredential() {

    }

    public String getRegion() {
        // A null region reads as us-west-2, so setRegion(null) brings back that default instead of
        // leaving the region empty.
        return region == null?"us-west-2":region;
    }

    public void setRegion(String regionName) {
        this.region = regionName;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void encryptAccessKeyId(String accessKeyId, String seed) {
        this.accessKeyId = accessKeyId;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public void encryptSecretAccessKey(String secretAccessKey, String seed) {
        this.secretAccessKey = secretAccessKey;
    }

    public String accessKeyId() {
        return this.accessKeyId;
    }

    public String accessKeyId(String seed) {
        return this.accessKeyId;
    }

    public String sessionToken() {
        return this.sessionToken;
    }

    public String sessionToken(String seed) {
        return this.sessionToken;
    }

    public String secretAccessKey() {
        return this.secretAccessKey;
    }

    public String secretAccessKey(String seed) {
        return this.secretAccessKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AWSCredential)) return false;
        if (!super.equals(o)) return false;
        AWSCredential that = (AWSCredential) o;
        // Alias is left out, so two credentials differing only by alias are equal. An unset region
        // and an explicit us-west-2 also compare equal, because both pass through getRegion.
        return Objects.equals(getRegion(), that.getRegion()) &&
                Objects.equals(getAccessKeyId(), that.getAccessKeyId()) &&
                Objects.equals(getSecretAccessKey(), that.getSecretAccessKey()) &&
                Objects.equals(getSessionToken(), that.getSessionToken());
    }

    @Override
    public int hashCode() {
        // Hashes the same values equals compares, so equal credentials always get equal hash
        // codes.
        return Objects.hash(super.hashCode(), getRegion(), getAccessKeyId(), getSecretAccessKey(), getSessionToken());
    }
}
