package coldfusion.util;

import java.util.HashMap;

/**
 * A Hashtable-like map that is not synchronized.
 */
public class FastHashtable extends HashMap
{
    /**
     * Unlike Hashtable, this accepts null keys and values. Callers must synchronize any shared
     * use.
     */
    public FastHashtable()
    {
        super();
    }

    public FastHashtable( int capacity )
    {
        super( capacity );
    }
}
