/*
 * Returns whether a value passes a check; some implementations throw instead of returning false.
 */
package coldfusion.cloud.validator;

public interface Validator<T> {
    public boolean validate( T obj);
}
