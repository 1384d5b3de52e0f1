/*
 * Converts a non-null value to a string and accepts it only if the allowed set contains it; null
 * always passes.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.Set;

public class EnumValidator implements Validator {

    Set<String> allowedValues;
    String fieldName;

    public EnumValidator( Set<String> allowedValues, String fieldName){
        this.allowedValues = allowedValues;
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(Object obj) {
        try {
            if( obj == null )
                return true;
            String val = Cast._String(obj);
            // Matching uses the set's own contains, so with a HashSet holding "READ", the value
            // "read" does not match and throws.
            if (allowedValues.contains(val))
                return true;
            // The message includes both the field name and the converted value that was rejected.
            throw new FieldValidationFailedException("Invalid value for field "  + fieldName + " " + val );
        } catch (ClassCastException ex) {
            throw new FieldValidationFailedException("Incorrect type for field name "  + fieldName, ex);
        }
    }
}
