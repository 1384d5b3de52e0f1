/*
 * Consumer map for operation-context settings with three registered keys: clientTimeInMs as an
 * integer, clientRequestID as a string and enableLogging as a boolean, each with an empty
 * validator list.
 */
package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

public class OperationContextConsumer extends ConsumerMap {
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;

    private final String ENABLE_LOGGING_BY_DEFAULT = "enableLoggingByDefault";
    private final String CLIENT_TIME_MS = "clientTimeInMs";
    private final String CLIENT_REQUEST_ID = "clientRequestID";
    private final String ENABLE_LOGGING = "enableLogging";

    public OperationContextConsumer() {
        // Each lambda ignores its operationContext argument and converts only the value it
        // receives.
        this.put(CLIENT_TIME_MS, new ConsumerValidator<Object, Object>((operationContext, value) ->
                cast.getIntegerProperty(value), Collections.emptyList()));

        this.put(CLIENT_REQUEST_ID, new ConsumerValidator<Object, Object>((operationContext, value) ->
                cast.getStringProperty(value), Collections.emptyList()));

        // The logging flag uses the boolean conversion, like the flag keys of
        // BlobRequestOptionsConsumer.
        this.put(ENABLE_LOGGING, new ConsumerValidator<Object, Object>((operationContext, value) ->
                cast.getBooleanProperty(value), Collections.emptyList()));

    }
}
