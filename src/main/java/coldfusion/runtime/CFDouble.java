package coldfusion.runtime;

import java.util.regex.Pattern;

/**
 * Parsing of decimal number text.
 */
public class CFDouble {
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Only plain decimal text is taken: the suffixes, hexadecimal form, NaN and Infinity that
     * Double.parseDouble also accepts throw NumberFormatException.
     */
    public static double parseDouble(String s) {
        if (!DECIMAL.matcher(s).matches()) {
            throw new NumberFormatException(s);
        }
        return Double.parseDouble(s);
    }
}
