/*
 * Declares an empty public class with no fields or methods.
 */
package coldfusion.cloud;

public class CloudService {
}
