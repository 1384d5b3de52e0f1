package coldfusion.server;

/**
 * Thrown when a configuration file could not be written; the message is the file's path.
 */
public class WritingConfigFileException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WritingConfigFileException(String path) {
        super(path);
    }
}
