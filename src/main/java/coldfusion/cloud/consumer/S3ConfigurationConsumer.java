/*
 * Registers five S3 client flags, keyed by S3FieldNames constants, and converts each with the
 * boolean typecast without attaching validators. S3ServiceConfigConsumer builds a fresh instance
 * for each nested s3Configuration map it fills.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public class S3ConfigurationConsumer extends ConsumerMap {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    public S3ConfigurationConsumer() {
        // Each entry has an empty validator list, so the boolean conversion is the only step
        // applied to the value, and every lambda ignores its builder argument.
        put(
                S3FieldNames.PATH_STYLED_ACCESS_ENABLED,
                new ConsumerValidator<>((builder, value) -> cast.getBooleanProperty(value), Collections.emptyList())
        );
        put(
                S3FieldNames.ACCELERATED_MODE_ENABLED,
                new ConsumerValidator<>((builder, value) -> cast.getBooleanProperty(value), Collections.emptyList())
        );
        put(
                S3FieldNames.DUAL_STACK_ENABLED,
                new ConsumerValidator<>((builder, value) -> cast.getBooleanProperty(value), Collections.emptyList())
        );
        put(
                S3FieldNames.CHECKSUM_VALIDATION_ENABLED,
                new ConsumerValidator<>((builder, value) -> cast.getBooleanProperty(value), Collections.emptyList())
        );
        put(
                S3FieldNames.CHUNKED_ENCODING_ENABLED,
                new ConsumerValidator<>((builder, value) -> cast.getBooleanProperty(value), Collections.emptyList())
        );
    }

}
