package coldfusion.server;

/**
 * Generic access to the configuration properties a service exposes.
 */
public interface ServiceMetaData {
    int getPropertyCount();

    String getPropertyLabel(int i);

    String getPropertyType(int i);

    boolean exists(String name);
}
