/*
 * Stores the attributes of one scheduled task in a map whose keys ignore case, and checks them.
 * defaultMap fills a fresh map with default values. validateData works through the entries: it
 * normalizes the interval, moves a port from the URL into http_port, and requires a URL or event
 * handler. For tasks whose name starts with CFPROBE___ it also forces or clears a set of fields.
 * Each failed check shows an error through MessageHandler and then throws CFSetupException.
 */
package coldfusion.scheduling;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ScheduleTagData extends TreeMap {

    /**
     * With CASE_INSENSITIVE_ORDER, "URL" and "url" are the same key; a put in another case
     * replaces the value but keeps the key as first stored.
     */
    public ScheduleTagData() { super(String.CASE_INSENSITIVE_ORDER); }

    public static String URL = "url";
    public static String EVENT_HANDLER = "eventhandler";
    public static String INTERVAL = "interval";
    private static String START_TIME = "start_time";

    /**
     * These are the keys that validateData removes from probe tasks.
     */
    List<String> restrictedListFOrProbe = Arrays.asList("http_port","resolve_url", "proxy_server", "remainingCount", "onexception", "http_proxy_port", "proxy_password");

    /**
     * Each constant's val is the form stored back into the map and equals its name apart from
     * case, so isValidInterval (matching val) and getInterval (matching name) accept the same
     * strings.
     */
    private enum Interval {
        DAILY("Daily"), ONCE("ONCE"), WEEKLY("Weekly"), MONTHLY("Monthly");

        String val;

        Interval(String val) {
            this.val = val;
        }
        /**
         * Matches the constant name ignoring case and returns null when no constant matches.
         */
        public static Interval getInterval(String val) {
            Interval res = null;
            for(Interval interval: Interval.values()){
                if(interval.name().equalsIgnoreCase(val)) {
                    res = interval;
                }
            }
            return res;
        }
        public String val(){
            return val;
        }
    }

    public static ScheduleTagData defaultMap () {

        ScheduleTagData scheduleTagData = new ScheduleTagData();

        scheduleTagData.put("path","");
        scheduleTagData.put(START_TIME, "");
        // Today's date as a two-digit month, a two-digit day and a four-digit year, separated by
        // slashes.
        scheduleTagData.put("start_date", LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        scheduleTagData.put("overwrite", true);
        scheduleTagData.put("mode","");
        scheduleTagData.put("appname","");
        scheduleTagData.put("repeat","-1");
        // Replaces the empty mode put above, so the default mode is "server".
        scheduleTagData.put("mode","server");
        scheduleTagData.put("http_port", "8500");
        scheduleTagData.put("priority", "5");
        scheduleTagData.put("group","default");
        scheduleTagData.put("resolveurl",false);
        scheduleTagData.put("status","Running");
        scheduleTagData.put("chained",false);
        scheduleTagData.put("proxy_server","");
        scheduleTagData.put("username","");
        scheduleTagData.put("file","");
        // A null interval leads validateData into its chained branch unless it is replaced first.
        scheduleTagData.put(INTERVAL,null);
        scheduleTagData.put(EVENT_HANDLER, "");
        scheduleTagData.put("remainingCount",null);
        scheduleTagData.put("misfire","");
        scheduleTagData.put("retrycount","3");
        scheduleTagData.put("onexception","");
        scheduleTagData.put("publish",false);
        scheduleTagData.put("clustered",false);
        scheduleTagData.put("eventhandlerrp",null);
        scheduleTagData.put("http_proxy_port","80");
        scheduleTagData.put("crontime","");
        scheduleTagData.put("password","");
        scheduleTagData.put("oncomplete","");
        scheduleTagData.put("proxy_password","");
        scheduleTagData.put("exclude","");
        return scheduleTagData;
    }

    public boolean validateData () {
        boolean isValid = true, isUrlPresent = false, isEventHandlerPresent = false, isProbe;
        String key;
        // Needs a String "task" entry, because a missing one makes this line throw
        // NullPointerException; the prefix test ignores case.
        isProbe = ((String)this.get("task")).toUpperCase().startsWith("CFPROBE___");

        for(Object obj : this.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            key = (String) entry.getKey();
            Object value = entry.getValue();

            if(key.equalsIgnoreCase(INTERVAL)) {
                if(value != null && !StringUtils.isBlank(String.valueOf(value))) {
                    String interval = String.valueOf(value);
                    // Normalizes a named interval, so "weekly" is stored back as "Weekly".
                    if(isValidInterval(interval)) {
                        this.put(INTERVAL, Interval.getInterval(interval).val());
                    }
                    // An interval is accepted when it is numeric, a named interval, or when
                    // crontime is non-blank; "3600" passes, and "hourly" passes only with a
                    // crontime.
                    isValid &= NumberUtils.isNumber(interval) || isValidInterval(interval) || StringUtils.isNotBlank((String) this.get("crontime"));
                    if(!isValid) {
                        MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", INTERVAL));
                        throw new CFSetupException(Messages.getString("invalidAttributeVal", INTERVAL));
                    }
                    // Without a crontime, a named interval also needs start_time, while a numeric
                    // interval does not.
                    if(StringUtils.isBlank((String) this.get("crontime"))) {
                        isValid &= !isValidInterval(interval) || !StringUtils.isBlank((String) this.get(START_TIME));
                        if (!isValid) {
                            MessageHandler.getInstance().showError(Messages.getString("dependentRequiremnet", START_TIME, INTERVAL, interval));
                            throw new CFSetupException(Messages.getString("dependentRequiremnet", START_TIME, INTERVAL, interval));
                        }
                    }
                } else {
                    // A null or blank interval marks the task as chained.
                    this.put("chained", true);
                }
            }
            if(key.equalsIgnoreCase(URL) && !isProbe) {
                String urlString = (String) value;
                isUrlPresent = StringUtils.isNotBlank(urlString);
                if(isUrlPresent) {
                    try {
                        URL url = new URL(urlString);
                        int port = url.getPort();
                        urlString = urlString.replace(":" + port, "");
                        this.put(URL, urlString);
                        if(port != -1) {
                            this.put("http_port", String.valueOf(port));
                        }
                    } catch(MalformedURLException e) {
                        MessageHandler.getInstance().showError(Messages.getString("invalidAttributeVal", URL));
                        throw new CFSetupException(Messages.getString("invalidAttributeVal", URL));
                    }
                }

            }
            if(key.equalsIgnoreCase(EVENT_HANDLER)) {
                String eh = (String) value;
                isEventHandlerPresent = StringUtils.isNotBlank(eh);
            }
        }
        // A task needs a non-blank url or eventhandler unless it is a probe.
        if(!isUrlPresent && !isEventHandlerPresent && !isProbe) {
            MessageHandler.getInstance().showError(Messages.getString("urlEventHandlerMissing"));
            throw new CFSetupException(Messages.getString("urlEventHandlerMissing"));
        }

        if(isProbe) {
            // Probe tasks get fixed flags, stored here as strings rather than the Booleans that
            // defaultMap uses, and lose their cron, completion, exception and exclusion settings.
            this.put("overwrite","true");
            this.put("chained","false");
            this.put("clustered", "false");
            this.put("crontime", null);
            this.put("oncomplete", null);
            this.put("onexception", null);
            this.put("exclude", null);
            if(!isEventHandlerPresent) {
                this.put(EVENT_HANDLER, null);
            }
            // A blank or missing end_time is dropped entirely.
            if(StringUtils.isBlank((String)this.get("end_time"))) {
                this.remove("end_time");
            }
            for(String k : restrictedListFOrProbe) {
                this.remove(k);
            }
        }


        // Every path that clears isValid throws first, so a normal return is always true.
        return isValid;
    }

    /**
     * Compares the value against each val ignoring case; null or a numeric string gives false.
     */
    public static boolean isValidInterval(String val) {
        return Arrays.stream(Interval.values()).anyMatch(v -> v.val.equalsIgnoreCase(val));
    }
}
