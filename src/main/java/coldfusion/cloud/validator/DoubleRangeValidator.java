package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Objects;

/**
 * Validator for ColdFusion CFInput
 * Validate if the number is in given range.
 *
 * <code>DoubleRangeValidator</code> is helper java class which derives
 * from <code>Validator</code> interface. Using arguments from <b>CfInput</b>,
 * mainly the minimum and maximum values for the field, validates against application
 * field which has number value.
 * <ul>
 *     <li>minRange & maxRange are optional, maxRange < minRange is not being checked.</li>
 *     <li>range values can be double/float.</li>
 *     <li>range values are inclusive.</li>
 *     <li>Any object not having double value throws {@link FieldValidationFailedException} back,
 *     which will pass back message arguments.</li>
 *     <li>The arguments are internationalized and need proper description to be added on
 *     {@link coldfusion.util.RB} resource bundles.</li>
 * </ul>
 *
 */

public class DoubleRangeValidator implements Validator {

    private final String fieldName;
    private final Double minRange;
    private final Double maxRange;

    public DoubleRangeValidator(String fieldName, Double minRange, Double maxRange){
        this.fieldName=fieldName;
        this.minRange=minRange;
        this.maxRange=maxRange;
    }

    @Override
    public boolean validate(Object obj){

        // Null and blank values pass without being checked against the range.
        if(Objects.isNull(obj) || ((obj instanceof  String) && ((String) obj).trim().isEmpty())) return true;

        try {
            // Conversion uses Cast._double, so "yes" counts as 1 and "no" as 0.
            double val = Cast._double(obj);
            // Both bounds are inclusive and a null bound is not checked. With min 1 and max 10, 10
            // passes and 10.5 fails.
            if ((minRange !=null && val < minRange) || (maxRange !=null && val > maxRange)) {
                throw new FieldValidationFailedException(RB.getString(DoubleRangeValidator.class, "DOUBLE_RANGE_VALIDATION_ERROR", new Object[]{obj, fieldName, minRange, maxRange}));
            }
            return true;
        } catch (Cast.NumberConversionException e) {
            // A non-numeric value reports the same range message as an out-of-range value.
            throw new FieldValidationFailedException(RB.getString(DoubleRangeValidator.class, "DOUBLE_RANGE_VALIDATION_ERROR", new Object[]{obj, fieldName, minRange, maxRange}), e);
        }
    }
}
