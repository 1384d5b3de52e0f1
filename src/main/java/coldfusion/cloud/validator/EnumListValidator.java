/*
 * Converts a non-null value to a list with Cast._List and checks each element against the allowed
 * set, throwing on the first element that is not in it.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.List;
import java.util.Set;

public class EnumListValidator implements Validator {

    Set<String> allowedValues;
    String fieldName;

    public EnumListValidator(Set<String> allowedValues, String fieldName ) {
        this.allowedValues = allowedValues;
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(Object obj) {
        try {
            if (obj == null)
                return true;
            List<String> values = Cast._List(obj);
            // A list longer than the allowed set fails before any element is checked, even one
            // made only of repeated allowed values, such as three copies of one name against a set
            // of two; the message names the field 'rights', whatever fieldName holds.
            if( values.size() > allowedValues.size() ){
                throw new FieldValidationFailedException("Field 'rights' can have maximum "  + allowedValues.size() + " values." );
            }
            if (allowedValues.contains(values))
                return true;
            // if one of the values is invalid then throw an exception.
            values.forEach(value -> {
                if( !allowedValues.contains(value))
                    throw new FieldValidationFailedException("Invalid value for field "  + fieldName + " " + value );
            });

            // Reaching this line means the size check passed and every element was found in the
            // allowed set.
            return true;
        } catch (ClassCastException ex) {
            throw new FieldValidationFailedException("Incorrect type for field name "  + fieldName, ex);
        }
    }
}
