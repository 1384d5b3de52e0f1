/*
 * Base consumer for vendor credentials. Its constructor registers the two entries that every
 * subclass shares, and it runs before the subclass constructor adds its own entries. The keys are
 * public so that other code can refer to them.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.CloudVendorName;
import coldfusion.cloud.VendorCredential;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Collections;

public abstract class VendorCredentialConsumer<T extends VendorCredential> extends ConsumerMap {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    private final ValidatorFiller filler = ValidatorFiller.INSTANCE;
    public static final String VENDOR_NAME = "vendorName";
    public static final String CREDENTIAL_ALIAS = "alias";

    public VendorCredentialConsumer() {
        put(
                VendorCredentialConsumer.VENDOR_NAME,
                new ConsumerValidator<>(
                        (vendorCredential, value) -> CloudVendorName.valueOf(cast.getStringProperty(value).toUpperCase()),
                        Collections.singletonList(NotNullValidator.INSTANCE)
                )
        );
        put(
                VendorCredentialConsumer.CREDENTIAL_ALIAS,
                new ConsumerValidator<>((vendorCredential, value) -> cast.getStringProperty(value).trim(), Collections.emptyList())
        );
    }
}
