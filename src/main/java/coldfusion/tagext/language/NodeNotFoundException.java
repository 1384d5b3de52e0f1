package coldfusion.tagext.language;

/**
 * Thrown by RegMgr when a registry key or value to be removed does not exist.
 */
public class NodeNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public NodeNotFoundException(String message) {
        super(message);
    }
}
