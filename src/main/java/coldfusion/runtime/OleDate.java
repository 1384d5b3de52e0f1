package coldfusion.runtime;

import java.util.TimeZone;

/**
 * Dates as OLE automation day numbers: days since 1899-12-30 00:00 local time, the fraction
 * being the time of day.
 */
public class OleDate {
    private static final double EPOCH_DAYS = 25569d; // 1899-12-30 to 1970-01-01

    public static double days(long millis) {
        long local = millis + TimeZone.getDefault().getOffset(millis);
        return local / 86400000d + EPOCH_DAYS;
    }
}
