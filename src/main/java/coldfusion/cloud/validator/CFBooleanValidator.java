/*
 * Reports whether a value converts to a boolean through Cast._boolean. Null counts as valid, and
 * any conversion failure returns false rather than throwing.
 */
package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.Objects;

public enum CFBooleanValidator implements Validator{
    INSTANCE;

    @Override
    public boolean validate(Object obj) {
        // Cast 'YES'/'NO' etc to boolean.
        try{
            if( Objects.isNull(obj))
                return true;
            Cast._boolean(obj);
            return true;
        }
        catch(Exception e ){
            return false;
        }
    }
}
