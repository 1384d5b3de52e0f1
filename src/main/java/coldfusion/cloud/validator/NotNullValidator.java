/*
 * Single-instance validator that returns false for null and true for anything else, and never
 * throws.
 */
package coldfusion.cloud.validator;

import java.util.Objects;

public enum  NotNullValidator implements Validator {
    INSTANCE;

     @Override
    public boolean validate(Object object) {
        return Objects.nonNull(object);
    }
}
