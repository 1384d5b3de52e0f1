/*
 * Accepts null, blank strings, and values that Cast._int turns into an integer above zero.
 * Anything else throws FieldValidationFailedException, whose message names the field and the raw
 * value.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

public class CFPositiveIntegerValidator implements Validator {

    private String fieldName;

    public CFPositiveIntegerValidator(String fieldName){
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(Object obj) {
        try {
            if( Objects.isNull(obj) || (obj instanceof String && ((String) obj).trim().length() == 0))
                return true;
             int value = Cast._int(obj);
            // Zero is rejected along with negative numbers, so "0" fails while "1" passes.
            if(value <= 0)
                throw new FieldValidationFailedException(RB.getString(CFPositiveIntegerValidator.class, "POSITIVE_INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj));
            return true;
        }
        catch (Cast.NumberConversionException e ){
            // A value that cannot be converted gets the same message as a non-positive one, with
            // the conversion error attached as its cause.
            throw new FieldValidationFailedException( RB.getString(CFPositiveIntegerValidator.class, "POSITIVE_INTEGER_VALUE_VALIDATION_ERROR", fieldName, obj), e );
        }
    }
}
