/*
 * Unchecked exception recording the encoding that was asked for and the encoding found in the
 * input; a null found encoding is stored as a fixed placeholder label.
 */
package coldfusion.util;

public class ConflictingEncodingSpecificationException extends RuntimeException
{
    public String desiredEncoding;
    public String inputEncoding;

    public ConflictingEncodingSpecificationException( String desiredEncoding,
        String inputEncoding )
    {
        this.desiredEncoding = desiredEncoding;
        if ( inputEncoding != null )
            this.inputEncoding = inputEncoding;
        else
            this.inputEncoding = "-system default-";
    }
}
