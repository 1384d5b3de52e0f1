package coldfusion.runtime;

import java.util.Vector;

/**
 * An ordered list of values, as arrays are read from and written to WDDX.
 */
public class Array extends Vector {
    private static final long serialVersionUID = 1L;
}
