package coldfusion.server;

/**
 * Generic access to the configuration properties a service exposes.
 */
public interface ServiceMetaData {
}
