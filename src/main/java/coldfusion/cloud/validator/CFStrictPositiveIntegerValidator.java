/*
 * Accepts null or blank values and otherwise requires a whole number from 1 up to
 * Integer.MAX_VALUE, or up to maxValue when one was given. Every rejection is thrown as
 * FieldValidationFailedException, so validate returns true or throws. Numbers and strings are both
 * reduced to an int, with strings first tried as plain integers and then through fromDouble.
 */
package coldfusion.cloud.validator;

import java.util.Objects;

/**
 * Strict positive integer validation for CfInput fields.
 */
public class CFStrictPositiveIntegerValidator implements Validator<Object> {

    private static final int MIN_POSITIVE_VALUE=1;

    private final String fieldName;
    /**
     * Null means no upper limit beyond int range.
     */
    private final Integer maxValue;

    public CFStrictPositiveIntegerValidator(String fieldName) {
        this(fieldName, null);
    }

    public CFStrictPositiveIntegerValidator(String fieldName, int maxValue) {
        this(fieldName, Integer.valueOf(maxValue));
    }

    private CFStrictPositiveIntegerValidator(String fieldName, Integer maxValue) {
        this.fieldName=fieldName;
        this.maxValue=maxValue;
    }

    @Override
    public boolean validate(Object obj){

        if(isNullOrBlank(obj)){
            return true;
        }

        final int value=toStrictPositiveInt(obj);
        checkUpperLimit(value,obj);
        return true;
    }

    private static boolean isNullOrBlank(Object obj){
        return Objects.isNull(obj) || ((obj instanceof String) && ((String)obj).trim().isEmpty());
    }

    private int toStrictPositiveInt(Object obj){
        if(obj instanceof Number){
            // A Number is judged by its double value: 3.0 passes as 3, while 3.5, 0, -2, NaN or
            // 3e10 fail.
            return fromDouble(((Number) obj).doubleValue(),obj);
        }
        if(obj instanceof String){
            return fromString((String) obj,obj);
        }
        // Any other type, such as a Boolean or a List, is rejected; fail always throws, so the
        // return below is never reached.
        fail(obj);
        return 0;
    }

    private int fromDouble(double value,Object obj){
        final boolean invalid=!Double.isFinite(value)
                            || value!=Math.floor(value)
                            || value < MIN_POSITIVE_VALUE
                            || value > Integer.MAX_VALUE;

        if(invalid){
            fail(obj);
        }
        return (int)value;
    }

    private int fromString(String s,Object obj){
        final String trimmed=s.trim();

        try{
            // Plain integer text is tried first, so " 007 " gives 7; text parseInt rejects, such
            // as "1e2" or "4.0", is retried as a double and checked by fromDouble, giving 100 and
            // 4.
            final int value=Integer.parseInt(trimmed);
            if(value < MIN_POSITIVE_VALUE){
                fail(obj);
            }
            return value;
        }catch(NumberFormatException e){
            try{
                double d=Double.parseDouble(trimmed);
                return fromDouble(d,obj);
            }catch(NumberFormatException e2){
                fail(obj);
                return 0;
            }
        }
    }

    private void checkUpperLimit(int value,Object obj){
        // With maxValue 10, the value "11" parses to 11 and fails here with the range message.
        if(maxValue !=null && value > maxValue.intValue()){
            throw new FieldValidationFailedException("The value "+obj+" is out of range. The "+fieldName+" key value must be between 1 and "+maxValue+".");
        }
    }

    private void fail(Object obj){
        throw new FieldValidationFailedException("The value specified for "+fieldName+" key, "+obj+", must be a positive integer. Decimal values are not allowed.");
    }
}
