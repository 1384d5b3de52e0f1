package com.adobe.cfsetup.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Passes a literal IPv4 address (four dotted numbers 0-255) or IPv6 address; host names fail and
 * no lookup is made.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IPValidation extends ValidationDetails {

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:][0-9A-Fa-f:.]*");

    @Override
    public boolean validate(Object value) {
        // Null is read as empty, so it fails with the empty message. Surrounding spaces are
        // trimmed before any check.
        String ip = value == null ? "" : String.valueOf(value).trim();
        if (StringUtils.isBlank(ip)) {
            errorMessage = "Empty IP address";
            return false;
        }
        if (IPV4.matcher(ip).matches()) {
            return true;
        }
        // Only hex digits, colons and dots with a colon are parsed: InetAddress takes such text as
        // an IPv6 literal and never resolves it.
        if (ip.contains(":") && IPV6_CHARS.matcher(ip).matches()) {
            try {
                InetAddress.getByName(ip);
                return true;
            } catch (UnknownHostException | SecurityException e) {
                errorMessage = e.getMessage();
                return false;
            }
        }
        // Host names, dotted text out of range, and colon text with other characters all end here.
        errorMessage = "Invalid IP address: " + ip;
        return false;
    }
}
