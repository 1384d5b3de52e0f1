/*
 * Converts arbitrary objects into double, boolean, String, int, byte[], Map, List and Date with
 * loose rules, where words such as "yes" or "false" count as numbers or booleans. Every method is
 * static, and the only shared state is the per-thread parseDateInThread flag. Failures surface as
 * exceptions rather than default values, and _Date rewraps a ParseException as
 * ValidationException.
 */
package coldfusion.runtime;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlNodeMap;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * <P><B>INTERNAL API ONLY</B></P>
 *
 * Type conversion resources.  Convert any Object or primitive on the stack to other related types.
 */
public class Cast {

    public static double _double(Object x) {
        return _double(x, true);
    }

    /**
     * Each thread sees true until it sets its own value; the string path reads it, together with
     * parseDate, only after the text has matched no number or boolean word.
     */
    public static ThreadLocal<java.lang.Boolean> parseDateInThread = new ThreadLocal<java.lang.Boolean>() {
        @Override
        protected java.lang.Boolean initialValue() {
            return true;
        }
    };

    /**
     * Checks the runtime type in order: numbers give their double value, Boolean and CFBoolean
     * give 1 or 0, a Date gives OleDate.days of its epoch milliseconds, and a Character gives its
     * code, so 'A' becomes 65; any other class throws NumberConversionException carrying the class
     * name.
     */
    public static double _double(Object x, boolean parseDate) {
        if (x instanceof Number) {
            return ((Number) x).doubleValue();
        } else if (x instanceof String) {
            return _double((String) x, parseDate);
        } else if (x instanceof java.lang.Boolean) {
            return ((java.lang.Boolean) x).booleanValue() ? 1d : 0d;
        } else if (x instanceof CFBoolean) {
            return ((CFBoolean) x).value ? 1d : 0d;
        } else if (x instanceof java.util.Date) {
            return OleDate.days(((java.util.Date) x).getTime());
        } else if (x instanceof Character) { // supports operations among characters as if characters are numeric
            return ((Character) x).charValue();
        } else {
            throw new NumberConversionException(x.getClass().getName());
        }
    }

    /**
     * source holds the trimmed text for strings or the class name for unsupported objects.
     */
    static public class NumberConversionException extends ExpressionException {
        public String source;

        public NumberConversionException(String src) {
            this.source = src;
        }
    }

    public static double _double(String s, boolean parseDate) {
        return _double(s, parseDate, true);
    }

    /**
     * Trims the text and picks a path by its first character: a sign, dot or digit goes to
     * CFDouble.parseDouble, the letters t, f, n and y are matched against true, false, no and yes
     * when parseBoolean is set, and everything else ends in NumberConversionException.
     */
    public static double _double(String s, boolean parseDate, boolean parseBoolean) {
        s = s.trim();
        int len = s.length();
        if (len == 0) {
            throw new NumberConversionException(s);
        }

        switch (s.charAt(0)) {
            case '.':
            case '+':
            case '-':
                try {
                    double d = CFDouble.parseDouble(s);
                    // A result too large for a double, such as "-1e1001", comes back infinite and
                    // is refused.
                    if (java.lang.Double.isInfinite(d)) {
                        throw new NumberConversionException(s); // "1e1001"
                    }
                    return d;
                } catch (java.lang.RuntimeException ex) {
                    throw new NumberConversionException(s);
                }

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                if (len == 1) {
                    return (s.charAt(0) - '0');
                } else {
                    try {
                        double d = CFDouble.parseDouble(s);
                        if (java.lang.Double.isInfinite(d)) {
                            throw new NumberConversionException(s); // "1e1001"
                        }
                        return d;
                    } catch (java.lang.RuntimeException ex) {
                        // not a plain number, handled after the switch
                    }
                }
                // Digit-led text that does not parse, such as "12abc", lands here and fails after
                // the switch.
                break;
            case 'T':
            case 't':
                // With parseBoolean set, only "true" in any case passes and "Tuesday" throws at
                // once; without it, the text falls to the end of the method and throws there.
                if (parseBoolean) {
                    if (s.equalsIgnoreCase("true")) {
                        return 1d;
                    }
                    throw new NumberConversionException(s);
                }
                break;

            case 'F':
            case 'f':
                if (parseBoolean) {
                    if (s.equalsIgnoreCase("false")) {
                        return 0d;
                    }
                }
                break;

            case 'N':
            case 'n':
                if (parseBoolean) {
                    if (s.equalsIgnoreCase("no")) {
                        return 0d;
                    }
                }
                break;

            case 'Y':
            case 'y':
                if (parseBoolean) {
                    if (s.equalsIgnoreCase("yes")) {
                        return 1d;
                    }
                    throw new NumberConversionException(s);
                }
                break;

            // Any other first character, such as 'x' or '#', fails at once.
            default:
                throw new NumberConversionException(s);

            // These letters share no code and simply leave the switch, so texts like "monday"
            // reach the final check and throw.
            case 'j':
            case 'm':
            case 'a':
            case 's':
            case 'o':
            case 'd':
            case 'J':
            case 'M':
            case 'A':
            case 'S':
            case '{':
            case 'D':
            case 'O':
        }
        if (parseDate && parseDateInThread.get()) {
            throw new NumberConversionException(s);
        }
        throw new NumberConversionException(s);
    }

    /**
     * Null becomes the four-letter text "null", never a null reference.
     */
    public static String _String(Object value) {
        return String.valueOf(value);
    }

    /**
     * The second argument is ignored.
     */
    public static boolean _boolean(Object property, boolean b) {
        return _boolean(property);
    }

    /**
     * Works on the value's text: numeric text is true unless it equals zero, so "0.0" is false and
     * "-3" true; "true"/"yes" and "false"/"no" match in any case; anything else, including empty
     * text and null (read as "null"), throws BooleanStringConversionException. Digit-led text that
     * is not a valid double, e.g. "1x", throws NumberFormatException from Double.parseDouble
     * instead.
     */
    public static boolean _boolean(Object property) {
        String s = String.valueOf(property);
        if (s.length() != 0) {
            switch( s.charAt( 0 ))
            {
                case '.':
                case '+':
                case '-':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                {
                    Double d = Double.parseDouble(s);
                    return 0d != d;
                }
                case 'T':
                case 't':
                {
                    if( s.equalsIgnoreCase("true") ) {
                        return true;
                    }
                    break;
                }
                case 'F':
                case 'f':
                {
                    if (s.equalsIgnoreCase("false")) {
                        return false;
                    }
                    break;
                }
                case 'N':
                case 'n':
                {
                    if (s.equalsIgnoreCase("no")) {
                        return false;
                    }
                    break;
                }
                case 'Y':
                case 'y':
                {
                    if( s.equalsIgnoreCase("yes") ) {
                        return true;
                    }
                    break;
                }
                case 'j':
                case 'm':
                case 'a':
                case 's':
                case 'o':
                case 'd':
                case 'J':
                case 'M':
                case 'A':
                case 'S':
                case '{':
                case 'D':
                case 'O':
            }
        }
        throw new BooleanStringConversionException(s);
    }

    public static byte[] _Binary(Object x) {
        return _Binary(x, null);
    }

    /**
     * A byte[] comes back as the same array. A String with no charset, or with one getBytes
     * rejects, is encoded in the platform default, and a Number's text is encoded the same way, a
     * null charset also falling back to the default. For char[], each char keeps only its low
     * eight bits, so U+20AC becomes 0xAC; any other type throws BinaryConversionException.
     */
    public static byte[] _Binary(Object binObj, String charset) {
        byte[] attachBin = null;

        if (binObj instanceof byte[]) {
            attachBin = (byte[]) binObj;
        } else if (binObj instanceof String) {
            if (charset == null)
                return ((String) binObj).getBytes();
            else {
                try {
                    return ((String) binObj).getBytes(charset);
                } catch (Exception ex) {
                    attachBin = ((String) binObj).getBytes();
                }
            }
        } else if (binObj instanceof Number) {
            try {
                attachBin = ((Number) binObj).toString().getBytes(charset);
            } catch (Exception ex) {
                attachBin = ((Number) binObj).toString().getBytes();
            }
        } else if (binObj instanceof char[]) {
            char[] cArray = (char[]) binObj;
            attachBin = new byte[cArray.length];
            for (int i = 0; i < attachBin.length; i++) {
                attachBin[i] = (byte) cArray[i];
            }
        } else {
            throw new BinaryConversionException(binObj.getClass());
        }

        return attachBin;
    }

    /**
     * Goes through the text, so only whole-number text fits: "42" gives 42, while "4.0", "" or
     * null fail with NumberFormatException.
     */
    public static int _int(Object value) {
        return Integer.valueOf(String.valueOf(value));
    }

    /**
     * Null stays null; an XmlNodeList is wrapped in an XmlNodeMap; anything else is cast, so a
     * non-Map throws ClassCastException.
     */
    public static Map _Map(Object x) {
        if (x == null) {
            return null;
        }
        if (x instanceof XmlNodeList) {
            return new XmlNodeMap((XmlNodeList) x);
        } else {
            return (Map) x;
        }
    }

    /**
     * A List is returned as is. Arrays are wrapped in read-only AbstractList views backed by the
     * array, so later writes to the array show through; primitive arrays are read by reflection,
     * boxing each element on every get. Any other type throws NonArrayException.
     */
    public static List _List(Object x) {
        if (x instanceof List) {
            return (List) x;
        } else {
            if (x instanceof Object[]) {
                final Object[] array = (Object[]) x;
                return new AbstractList() {
                    @Override
                    public Object get(int i) {
                        return array[i];
                    }

                    @Override
                    public int size() {
                        return array.length;
                    }
                };
            } else if (x instanceof int[] || x instanceof boolean[]
                    || x instanceof double[] || x instanceof char[]
                    || x instanceof byte[] || x instanceof short[]
                    || x instanceof long[] || x instanceof float[]) {

                return new AbstractList() {
                    @Override
                    public Object get(int i) {
                        return java.lang.reflect.Array.get(x, i);
                    }

                    @Override
                    public int size() {
                        return java.lang.reflect.Array.getLength(x);
                    }
                };
            } else {
                throw new NonArrayException(x.getClass());
            }
        }
    }

    /**
     * Parses with DateFormat.getInstance(), the default locale's SHORT date-and-time style, so the
     * text needs both a date and a time in that form; a ParseException is rethrown as
     * ValidationException.
     */
    public static java.util.Date _Date(String s) {
        try {
            return java.text.DateFormat.getInstance().parse(s);
        } catch (java.text.ParseException ex) {
            throw new ValidationException(ex.getMessage(), ex);
        }
    }

}
