package coldfusion.runtime;

import java.util.TreeMap;

/**
 * A map with string keys that are looked up without regard to case; a key keeps the case it was
 * first stored with.
 */
public class Struct extends TreeMap {
    private static final long serialVersionUID = 1L;

    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
