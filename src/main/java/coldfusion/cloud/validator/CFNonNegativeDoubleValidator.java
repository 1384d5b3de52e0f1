/*
 * Accepts null, blank strings and any value Cast._double reads as zero or more; any other value,
 * including unparseable text, raises FieldValidationFailedException with a localized message
 * naming the field and value, so validate returns true or throws.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

/**
 * CFInput non negative numbers validation
 */
public class CFNonNegativeDoubleValidator implements Validator {

    private String fieldName;

    public CFNonNegativeDoubleValidator(String fieldName){
        this.fieldName=fieldName;
    }

    @Override
    public boolean validate(Object obj){

        try {
            if(Objects.isNull(obj) || ((obj instanceof  String) && ((String) obj).trim().length()==0)) return true;

            // Words such as "yes" read as 1 and "no" as 0 here, so they pass.
            double value = Cast._double(obj);
            if(value<0D) throw new FieldValidationFailedException(RB.getString(CFNonNegativeDoubleValidator.class, "NON_NEGATIVE_NUMBER_VALIDATION_ERROR", new Object[]{fieldName, obj}));
            return true;
        }catch (Cast.NumberConversionException e){
            throw new FieldValidationFailedException(RB.getString(CFNonNegativeDoubleValidator.class, "NON_NEGATIVE_NUMBER_VALIDATION_ERROR", new Object[]{fieldName, obj}), e);
        }
    }
}
