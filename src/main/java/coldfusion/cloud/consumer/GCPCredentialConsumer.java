/*
 * Registers two GCP credential keys, both read as trimmed strings: projectId, checked by
 * GCPProjectIdValidator, and credentialJSONFilePath, which has an empty validator list.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.validator.GCPProjectIdValidator;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public class GCPCredentialConsumer extends VendorCredentialConsumer<GCPCredential> {

    private static final long serialVersionUID = 1L;

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static final String PROJECT_ID = "projectId";

    public static final String CREDENTIAL_JSON_FILE_PATH = "credentialJSONFilePath";

    public GCPCredentialConsumer() {
        // The validator list is the only difference between the two entries. The lambda trims the
        // project id, so " my-project " becomes "my-project".
        this.put(PROJECT_ID, new ConsumerValidator<>((gcpCredentials, value) ->
                cast.getStringProperty(value).trim(), Collections.singletonList(GCPProjectIdValidator.INSTANCE)));
        this.put(CREDENTIAL_JSON_FILE_PATH, new ConsumerValidator<>((gcpCredentials, value) ->
                cast.getStringProperty(value).trim(), Collections.emptyList()));
    }
}
