package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

/**
 * Validator for ColdFusion CFInput
 * Validate non empty string input.
 *
 * <code>NonEmptyStringValidator</code> is helper java class which derives
 * from <code>Validator</code> interface. Using arguments from <b>CfInput</b>,
 * validates against application field which has string value.
 * <ul>
 *     <li>Null value passes this validation.</li>
 *     <li>blank string is not allowed.</li>
 *     <li>Object other than string fails this validation.</li>
 * </ul>
 */

public enum NonEmptyStringValidator implements Validator{
    INSTANCE;

    @Override
    public boolean validate(Object object){
        // Null passes, while a non-String value returns false instead of throwing.
        if(object==null) return true;
        // Whitespace-only text counts as empty, so "  " fails.
        return  (object instanceof String) && Cast._String(object).trim().length()!=0;
    }
}
