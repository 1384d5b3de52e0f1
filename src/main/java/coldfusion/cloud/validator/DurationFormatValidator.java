package coldfusion.cloud.validator;

import coldfusion.runtime.Cast;

import java.util.Arrays;
import java.util.HashSet;

// Validates a duration written as a number followed by a single time unit letter.

public enum DurationFormatValidator implements Validator {
    /**
     * Accepts values like "30s" or "5m"; the unit is the last character and is case-sensitive, so
     * "m" and "M" are distinct.
     */
    INSTANCE;

    String allowedValues[] = {"h","m","M","n","s","d"};
    HashSet<String>  allowedValuesSet = new HashSet<>(Arrays.asList(allowedValues));

    @Override
    public boolean validate(Object object) {
        try {
            if (object == null)
                return true;
            String stringDuration = Cast._String(object);
            int length = stringDuration.length();

            // An empty string makes length - 1 equal -1, and substring then throws, which the
            // handler below reports as a validation failure.
            String unit = stringDuration.substring(length - 1);
            if (!allowedValuesSet.contains(unit)) {
                throw new FieldValidationFailedException("Time Unit not allowed for duration type. Allowed values : 'h' , 'm', 'M', 's' , 'd', 'n'");
            }
            int response = 1;
            // The parsed value is unused; this line only checks that the prefix is an integer, and
            // a non-integer prefix throws NumberFormatException, which the handler below reports.
            response = Integer.parseInt(stringDuration.substring(0, length - 1));

            return true;
        } catch (ClassCastException | StringIndexOutOfBoundsException | NumberFormatException ex) {
            throw new FieldValidationFailedException("Incorrect syntax for duration ", ex);
        }
    }
}
