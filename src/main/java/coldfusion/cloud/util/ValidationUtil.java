/*
 * Provides static checks that return nothing on success and throw ValidationException on failure.
 * Each message is taken from a resource bundle, and its {fieldName}, {min} and {max} placeholders
 * are filled by plain string replacement.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.util.RB;

public class ValidationUtil {
    public static void validPositiveNumber(long l, String fieldName) {

        // Zero passes; only values below zero throw.
        if (l < 0)
            throw new ValidationException(RB.getString(CloudService.class, "invalidPositiveNumber")
                    .replace("{fieldName}", fieldName));
    }

    public static void validNumberInRange(long l, long min, long max, String fieldName) {

        // Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass, while 0 and
        // 11 throw.
        if (l < min || l > max)
            throw new ValidationException(RB.getString(CloudService.class, "invalidRange")
                    .replace("{fieldName}", fieldName)
                    .replace("{min}", String.valueOf(min))
                    .replace("{max}", String.valueOf(max)));
    }

    public static void validNonEmptyString(String value, String fieldName) {
        if (value == null || value.isEmpty())
            throw new ValidationException(RB.getString(CloudService.class, "emptyValueException")
                    .replace("{fieldName}", fieldName));
    }

    public static void validNonBlankString(String value, String fieldName) {
        // Unlike the check above, a whitespace-only value such as "  " also fails, because it is
        // trimmed first, yet it gets the same message.
        if (value == null || value.trim().isEmpty())
            throw new ValidationException(RB.getString(CloudService.class, "emptyValueException")
                    .replace("{fieldName}", fieldName));
    }
}
