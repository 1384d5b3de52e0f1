/*
 * Unchecked exception keeping the config file path as its message and a public field.
 */
package coldfusion.server;

public class ParsingConfigFileException extends RuntimeException
{
    public ParsingConfigFileException( String path, Exception ex )
    {
        super( path, ex );
        this.path = path;
    }

    public String path;
}
