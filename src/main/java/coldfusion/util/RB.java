package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup by class and key. The messages of a class sit in the bundle "RB" of its package
 * (e.g. coldfusion/cloud/RB.properties); {0}-style arguments are filled in with MessageFormat.
 * A key that no bundle holds comes back as the key itself.
 */
public class RB {
    public static String getString(Object owner, String key, Object... args) {
        Class cls = owner instanceof Class ? (Class) owner : owner.getClass();
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(cls.getPackage().getName() + ".RB").getString(key);
        } catch (MissingResourceException e) {
            pattern = key;
        }
        if (args == null || args.length == 0)
            return pattern;
        return MessageFormat.format(pattern, args);
    }
}
