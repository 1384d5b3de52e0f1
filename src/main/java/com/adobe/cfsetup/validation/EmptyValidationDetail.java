package com.adobe.cfsetup.validation;

/**
 * Validator with no rule: every value passes.
 */
public class EmptyValidationDetail extends ValidationDetails {

    @Override
    public boolean validate(Object value) {
        return true;
    }
}
