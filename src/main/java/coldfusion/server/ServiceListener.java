package coldfusion.server;

/**
 * Told by a service when its configuration has changed.
 */
public interface ServiceListener {
    void serviceModified();
}
