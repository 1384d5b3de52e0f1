/*
 * Checks that a value is an Integer within optional inclusive bounds; a null bound leaves that
 * side open, and a null value always passes.
 */
package coldfusion.cloud.validator;

import java.util.Objects;

public class IntegerRangeValidator implements Validator {
    String fieldName;
    Integer minRange;
    Integer maxRange;

    @Override
    public boolean validate(Object obj) {
        if( Objects.isNull(obj))
            return true;
        try{
            // This cast works only on an Integer, so a Long, or a String such as "5", throws
            // ClassCastException and is reported as the wrong type.
            int val = (int) obj;
            // With min 1 and max 5, the values 1 and 5 pass, while 0 and 6 throw with the same
            // out-of-range message.
            if( minRange != null  &&  val < minRange)
                throw new FieldValidationFailedException("value " +  obj +  " out of range");
            if( maxRange != null &&  val > maxRange)
                throw new FieldValidationFailedException("value " +  obj +  " out of range");
            return true;
        }catch ( ClassCastException ex ){
            throw new FieldValidationFailedException("Incorrect type for field name "  + fieldName, ex);
        }
    }

    public IntegerRangeValidator(String fieldName, Integer minRange, Integer maxRange ){
        this.fieldName = fieldName;
        this.minRange = minRange;
        this.maxRange = maxRange;
    }
}
