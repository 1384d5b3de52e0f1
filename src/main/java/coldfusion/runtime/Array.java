package coldfusion.runtime;

import java.util.ArrayList;

/**
 * An ordered list of values, as arrays are read from and written to WDDX.
 */
public class Array extends ArrayList {
    private static final long serialVersionUID = 1L;
}
