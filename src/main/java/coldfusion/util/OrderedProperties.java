package coldfusion.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A properties file (java.util.Properties syntax, ISO-8859-1) that is written back as it was
 * read: comments, blank lines, order and the text of unchanged entries are kept; a changed entry
 * is rewritten in place and a new one is added at the end.
 */
public class OrderedProperties {
    /** Each line of the file: raw text, with its key when the line holds a property. */
    private final List<String[]> lines = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private String newline = System.lineSeparator();

    public void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1)
            text.append((char) c);
        if (text.indexOf("\r\n") >= 0)
            newline = "\r\n";
        else if (text.indexOf("\n") >= 0)
            newline = "\n";
        String[] physical = text.toString().split("\r\n|\r|\n", -1);
        int count = physical.length;
        if (count > 0 && physical[count - 1].isEmpty())
            count--;
        for (int i = 0; i < count; i++) {
            StringBuilder raw = new StringBuilder(physical[i]);
            String logical = physical[i].stripLeading();
            if (logical.isEmpty() || logical.charAt(0) == '#' || logical.charAt(0) == '!') {
                lines.add(new String[] { raw.toString(), null });
                continue;
            }
            // a line ending in an odd number of backslashes continues on the next line
            while (endsWithOddBackslashes(logical) && i + 1 < count) {
                i++;
                raw.append(newline).append(physical[i]);
                logical = logical.substring(0, logical.length() - 1) + physical[i].stripLeading();
            }
            String[] kv = split(logical);
            lines.add(new String[] { raw.toString(), kv[0] });
            values.put(kv[0], kv[1]);
        }
    }

    public Object get(Object key) {
        return values.get(key);
    }

    public Object setProperty(String key, String value) {
        if (values.containsKey(key) && Objects.equals(values.get(key), value))
            return value;
        if (!values.containsKey(key))
            lines.add(new String[] { null, key });
        else
            for (String[] line : lines)
                if (key.equals(line[1]))
                    line[0] = null;
        return values.put(key, value);
    }

    /**
     * Writes all lines to out and flushes it; the stream is left open.
     */
    public void store(OutputStream out) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.ISO_8859_1));
        for (String[] line : lines) {
            if (line[0] != null)
                writer.print(line[0]);
            else
                writer.print(escape(line[1], true) + "=" + escape(values.get(line[1]), false));
            writer.print(newline);
        }
        writer.flush();
    }

    private static boolean endsWithOddBackslashes(String s) {
        int n = 0;
        for (int i = s.length() - 1; i >= 0 && s.charAt(i) == '\\'; i--)
            n++;
        return n % 2 == 1;
    }

    /** Splits a logical line into key and value as java.util.Properties does. */
    private static String[] split(String line) {
        int len = line.length();
        int keyLen = 0;
        int valueStart = len;
        boolean hasSep = false;
        boolean escaped = false;
        while (keyLen < len) {
            char c = line.charAt(keyLen);
            if (!escaped && (c == '=' || c == ':' || c == ' ' || c == '\t' || c == '\f')) {
                valueStart = keyLen + 1;
                hasSep = c == '=' || c == ':';
                break;
            }
            escaped = c == '\\' && !escaped;
            keyLen++;
        }
        while (valueStart < len) {
            char c = line.charAt(valueStart);
            if (c != ' ' && c != '\t' && c != '\f') {
                if (hasSep || (c != '=' && c != ':'))
                    break;
                hasSep = true;
            }
            valueStart++;
        }
        return new String[] { unescape(line.substring(0, keyLen)), unescape(line.substring(valueStart)) };
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            if (c == 'u' && i + 4 < s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else
                out.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c);
        }
        return out.toString();
    }

    /** Escapes what Properties syntax needs; '=', ':', '#' and '!' only in keys. */
    private static String escape(String s, boolean isKey) {
        if (s == null)
            return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\t': out.append("\\t"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\f': out.append("\\f"); break;
                case ' ':
                    out.append(isKey || i == 0 ? "\\ " : " ");
                    break;
                case '=': case ':': case '#': case '!':
                    out.append(isKey ? "\\" + c : String.valueOf(c));
                    break;
                default:
                    if (c > 0xff)
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
            }
        }
        return out.toString();
    }
}
