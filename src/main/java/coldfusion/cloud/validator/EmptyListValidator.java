/*
 * Accepts null or a non-empty List. An empty List or a String throws
 * FieldValidationFailedException, each with its own message naming the field.
 */
package coldfusion.cloud.validator;

import coldfusion.util.RB;

import java.util.List;
import java.util.Objects;

public class EmptyListValidator implements Validator{

    private String fieldName;

    public EmptyListValidator( String fieldName){
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(Object object) {
        if( !Objects.nonNull(object))
            return true;
        if( object instanceof List ){
            List list = (List) object;
            if(list.size() > 0)
                return true;
            throw new FieldValidationFailedException(RB.getString(EmptyListValidator.class,"ARRAY_EMPTY_VALUE_VALIDATION_ERROR",fieldName));
        }
        if( object instanceof String) {
            throw new FieldValidationFailedException(RB.getString(EmptyListValidator.class, "ARRAY_INVALID_VALUE_VALIDATION_ERROR", fieldName));
        }
         // Any other type, such as a number, returns false instead of throwing, so callers need to
         // check the result as well as catch the exception.
         return false;
    }
}
