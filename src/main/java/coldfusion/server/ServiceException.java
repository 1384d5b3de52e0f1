package coldfusion.server;

/**
 * Checked exception thrown by the lifecycle and configuration operations of a service.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
