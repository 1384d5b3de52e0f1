/*
 * Converts or validates a setting's value before ConfigMap stores it.
 */
package coldfusion.server;

import coldfusion.Service;

public interface Formatter {

    public Object format(Object val, Service service, String valuename) 
        throws IllegalArgumentException;

}
