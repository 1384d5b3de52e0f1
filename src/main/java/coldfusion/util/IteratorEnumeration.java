package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Presents an Iterator as an Enumeration.
 */
public class IteratorEnumeration implements Enumeration {
    private final Iterator iterator;

    public IteratorEnumeration(Iterator iterator) {
        this.iterator = iterator;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public Object nextElement() {
        return iterator.next();
    }
}
