package coldfusion.wddx;

/**
 * A failure reading a field of a RecordSet.
 */
public class RecordSetException extends Exception {
    /**
     * Declared explicitly so the serialized form does not depend on a computed id.
     */
    private static final long serialVersionUID = 1L;
}
