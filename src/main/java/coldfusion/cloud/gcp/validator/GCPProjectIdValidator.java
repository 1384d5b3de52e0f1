package coldfusion.cloud.gcp.validator;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single shared validator, so the projectId field below is shared by every caller and is not
 * thread safe.
 */
public enum GCPProjectIdValidator implements Validator {
    INSTANCE;

    private static final Pattern regex;

    static{
        // Project Ids should be lower case, start with a letter and contain only letters, digits or hyphens.
        // They shouldn't contain any trademark text like google/ssl
        // Project id should be between 6 to 30 characters
        regex = Pattern.compile( "\\b(?!.*google|.*ssl)\\b^[a-z][-a-z0-9]{4,28}[a-z0-9]{1}$");
    }

    private String projectId;

    @Override
    public boolean validate(Object obj) {
        try {
            if (obj == null)
                return true;
            // Lower-casing before matching means "My-Project" is accepted as "my-project".
            projectId = Cast._String(obj).trim().toLowerCase();
            if( projectId.length() == 0)
                return true; // Empty strings are allowed.
            Matcher matcher = regex.matcher(projectId);
            // find() is used, but the anchors ^ and $ still require the whole value to match.
            boolean result = matcher.find();
            // If the regex didn't match the incoming value then throw an exception.
            if( !result)
                throw new FieldValidationFailedException(RB.getString(GCPProjectIdValidator.class,"PROJECT_ID_VALIDATION_ERROR",projectId));
            return result;
        } catch (ClassCastException ex) {
            // A value that cannot be cast to a string is reported as an invalid project id.
            throw new FieldValidationFailedException(RB.getString(GCPProjectIdValidator.class,"PROJECT_ID_VALIDATION_ERROR", projectId), ex);
        }

    }
}
