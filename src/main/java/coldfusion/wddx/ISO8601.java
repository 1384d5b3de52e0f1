package coldfusion.wddx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 date-time text of WDDX dateTime elements, to the second, in the default time zone:
 * "2024-05-01T12:30:00+02:00", or without the offset.
 */
class ISO8601 {
    /**
     * Fields may have one digit ("2024-5-1T9:3:0-5:0"), seconds and the time part may be left out;
     * text without an offset is local time.
     */
    private static final Pattern FORM = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.,](\\d+))?)?)?"
                    + "\\s*(Z|([+-])(\\d{1,2})(?::?(\\d{1,2}))?)?");

    static String stringValueOf(Date d, boolean withTimezone) {
        return new SimpleDateFormat(withTimezone ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss").format(d);
    }

    static Date parse(String text) throws WddxDeserializationException {
        Matcher m = FORM.matcher(text.trim());
        if (!m.matches()) {
            throw new BadCharacterDataException("dateTime");
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        if (m.group(8) != null) {
            int offset = (number(m.group(10)) * 60 + number(m.group(11))) * 60000;
            cal.setTimeZone(new SimpleTimeZone("-".equals(m.group(9)) ? -offset : offset, "UTC"));
        }
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                number(m.group(4)), number(m.group(5)), number(m.group(6)));
        if (m.group(7) != null) {
            cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        return cal.getTime();
    }

    private static int number(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }
}
