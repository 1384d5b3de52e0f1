/*
 * An ApplicationException subtype, built either empty or around another exception passed to the
 * parent constructor.
 */
package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

public class XMLNamespaceException extends ApplicationException {
    public XMLNamespaceException() {
    }

    public XMLNamespaceException(Exception e) {
        super(e);
    }
}
