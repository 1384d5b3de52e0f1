/*
 * Registers field checks for a Firestore service configuration through the put method inherited
 * from AbstractGcpServiceConfigConsumer, with one lazily created shared instance holding them all.
 * host and quotaProjectId must be non-blank strings, while databaseId and emulatorHost only have
 * to read as strings.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.consumer.AbstractGcpServiceConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;

import java.util.Collections;

// Formatted and Separated metadata config which binds each field of the map-structure as per the Firestore SDK configuration. Do not change anything here unless required !!
public class FirestoreConfigConsumer extends AbstractGcpServiceConfigConsumer{

  /**
   * Instance initializers run before the constructor body, so cast is set before any entry is
   * registered, though the lambdas only read it when they run.
   */
  private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
  private static FirestoreConfigConsumer instance;

  public static FirestoreConfigConsumer getInstance() {
    if(instance == null) {
      synchronized(FirestoreConfigConsumer.class) {
        instance = new FirestoreConfigConsumer();
      }
    }

    return instance;
  }
  private FirestoreConfigConsumer()
  {
    // Each entry passes an empty validator list rather than null, so there are no extra validators
    // beyond the lambda.
    put("databaseId", new ConsumerValidator<>((construct, value) -> cast.getStringProperty(value),Collections.emptyList()));
    put("host", new ConsumerValidator<>((construct, value) -> ValidationUtil.validNonBlankString(cast.getStringProperty(value),"host"),Collections.emptyList()));
    put("emulatorHost", new ConsumerValidator<>((construct, value) -> cast.getStringProperty(value),Collections.emptyList()));
    put("quotaProjectId", new ConsumerValidator<>((construct, value) -> ValidationUtil.validNonBlankString(cast.getStringProperty(value),"quotaProjectId"),Collections.emptyList()));
  }
}
