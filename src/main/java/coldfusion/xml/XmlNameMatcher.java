package coldfusion.xml;

/**
 * Compares the names of XML nodes with the names a caller asks for, and splits qualified names.
 */
public class XmlNameMatcher {

    /**
     * True when key names the node: exactly when caseSensitive, otherwise ignoring case.
     */
    public static boolean isMatch(String key, String nodeName, boolean caseSensitive) {
        // A null on either side never matches, not even null against null.
        if (key == null || nodeName == null)
            return false;
        return caseSensitive ? key.equals(nodeName) : key.equalsIgnoreCase(nodeName);
    }

    /**
     * True for names of the form prefix:local, with a non-empty prefix.
     */
    public static boolean isQualifiedName(String name) {
        // indexOf > 0 rules out a leading colon: "x:a" qualifies, ":a" and "a" do not.
        return name != null && name.indexOf(':') > 0;
    }

    /**
     * The part before the first colon; "" when the name has no prefix.
     */
    public static String getPrefix(String name) {
        // Only the first colon counts: "a:b:c" gives "a".
        return isQualifiedName(name) ? name.substring(0, name.indexOf(':')) : "";
    }
}
