/*
 * Turns loosely typed field values into Java types such as String, int, Map, List, Set, Date,
 * Instant and Duration, mostly by handing them to Cast and, in some methods, rewrapping a failure
 * as FieldValidationFailedException. The single enum constant holds no state, so calls need no
 * order. getInstantProperty and getMidNightInstant both start from getDateProperty, which parses
 * the value's text through Cast._Date.
 */
package coldfusion.cloud.util;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public enum FieldTypecastUtil {
    INSTANCE;

    public final String getStringProperty(Object val) {
        try{
            return Cast._String(val);
        }catch(RuntimeException ex){
            throw new FieldValidationFailedException("Casting exception while casting "+val + " to String",ex);
        }
    }

    /**
     * Goes through the value's text, so "42" and 42 both give 42, while "4.5" or null fail with
     * NumberFormatException.
     */
    public final int getIntegerProperty(Object val) {
        return Cast._int(val);
    }

    public final Map getMapProperty(Object val) {
        return Cast._Map(val);
    }

    public final Map<String,Object> getStringObjectMapProperty(Object val) {
        try{
            return (Map<String, Object>) val;
        }catch(ClassCastException ex){
            throw new FieldValidationFailedException("incorrect value",ex);
        }
    }
    public List<String> getStringListProperty(Object val) {
        return Cast._List(val);
    }

    public List getListProperty(Object val){
        return Cast._List(val);
    }

    /**
     * Copies whatever Cast._List returns, the list itself or a view over an array, into a new
     * Integer array of equal size.
     */
    public Integer[] getIntegerArrayProperty(Object val){
        try{
            List list = Cast._List(val);
            Integer[] temp = new Integer[list.size()];
            return (Integer[])list.toArray(temp);
        }catch(ClassCastException ex){
            throw new FieldValidationFailedException("Incorrect syntax : Array Of Integer values expected",ex);
        }
    }

    /**
     * Duplicates collapse in the HashSet and element order is not kept.
     */
    public Set<String> getStringSetProperty(Object val){
        try{
            return new HashSet<String>(Cast._List(val));
        }catch(ClassCastException ex){
            throw new FieldValidationFailedException("Incorrect syntax : Set Of String values expected",ex);
        }
    }

    public Map<String, String> getStringStringMapProperty(Object val){
        try{
            return (Map<String, String>)val;
        }catch(ClassCastException ex){
            throw new FieldValidationFailedException("Incorrect syntax : struct of attributes",ex);
        }
    }

    public final Boolean getBooleanProperty(Object val) {
        return Cast._boolean(val);
    }
    
    /**
     * Null passes through as null; text that is empty after trimming is rejected with
     * ValidationException before any parsing, and any other value's text goes to Cast._Date.
     */
    public final Date getDateProperty(Object val) {
        if (val != null) {
            String input = String.valueOf(val);
            if (input.trim().length() == 0) {
                throw new ValidationException(RB.getString(CloudService.class, "invalidDateException"));
            }
            return Cast._Date(input);
        }
        return null;
    }

    public final Instant getInstantProperty(Object val) {
        return getDateProperty(val).toInstant();
    }
    
    /**
     * Null becomes the text "null" and fails with NumberFormatException, as does any decimal such
     * as "1.5".
     */
    public final Long getLongProperty(Object value) {
        return Long.parseLong(String.valueOf(value));
    }

    public final Double getDoubleProperty(Object value) {
    	return Cast._double(value);
    }

    /**
     * Reads the last character as the unit and the rest as an int count, so "15M" gives 15 minutes
     * and "500m" gives 500 milliseconds. Any failure, such as an empty string, a non-numeric count
     * like "xs" or a count beyond int range, is wrapped in FieldValidationFailedException.
     */
    public Duration getDurationProperty(Object val) {
        try {
            String stringDuration =Cast._String(val);
            int length = stringDuration.length();
            String unit = stringDuration.substring(length - 1);
            int response = 1;
            response = Integer.parseInt(stringDuration.substring(0, length - 1));
            //m-milliseconds,M-minutes,n-nanoseconds,s-seconds,h-hours,d-days
            switch (unit) {
                case "d":
                    return Duration.ofDays(response);
                case "h":
                    return Duration.ofHours(response);
                case "m":
                    return Duration.ofMillis(response);
                case "M":
                    return Duration.ofMinutes(response);
                case "n":
                    return Duration.ofNanos(response);
                case "s":
                    return Duration.ofSeconds(response);
            }
        } catch (Exception ex) {
            throw new FieldValidationFailedException("Incorrect syntax : struct of attributes", ex);
        }
        // Reached when the unit letter matches no case, e.g. "15x" or "5D", so the caller receives
        // null rather than an exception.
        return null;
    }

    public Instant getMidNightInstant(Object value){
        Date date=getDateProperty(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Year, month and day are read in the default time zone and hour, minute and second are
        // set to zero; MILLISECOND is not among the fields set, so it keeps the parsed date's
        // value.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,0);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Instant input=calendar.toInstant();
        return input;
    }

}
