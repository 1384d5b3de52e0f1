/*
 * Declares the accepted AWS credential keys and registers, for each, a lambda that reads the value
 * as a string plus an optional validator list. Only the access key id and the secret access key
 * carry a NotNullValidator.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public class AWSCredentialConsumer extends VendorCredentialConsumer<AWSCredential> {

    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public static final String ACCESS_KEY_ID = "accessKeyId";
    public static final String SECRET_ACCESS_KEY = "secretAccessKey";
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String REGION = "region";
    public static final String ALIAS = "alias";

    public AWSCredentialConsumer() {
        // Every lambda here ignores its first argument, so the conversion depends only on the
        // supplied value.
        this.put(ACCESS_KEY_ID, new ConsumerValidator<>((awsCredential, value) ->
                cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

        this.put(SECRET_ACCESS_KEY, new ConsumerValidator<>((awsCredential, value) ->
                cast.getStringProperty(value), Collections.singletonList(NotNullValidator.INSTANCE)));

        // Session token, region and alias pass null instead of a validator list, unlike the two
        // key entries above that attach NotNullValidator.
        this.put(SESSION_TOKEN, new ConsumerValidator<>((awsCredential, value) ->
                cast.getStringProperty(value), null));

        this.put(REGION, new ConsumerValidator<>((awsCredential, value) ->
                cast.getStringProperty(value), null));

        this.put(ALIAS, new ConsumerValidator<>(((awsCredential, value) ->
                cast.getStringProperty(value)), null));

    }
}
