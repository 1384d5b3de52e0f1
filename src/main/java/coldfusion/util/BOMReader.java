package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;

/**
 * A <code>Reader</code> which interprets the byte-order mark (BOM) and
 * arranges for the corresponding character encoding to be set.
 * <p>If an explicit encoding is specified in the reader's constructor and
 * <code>bomOverride</code> is not set, the BOM's encoding must match it:
 * <ul><li>it specifies the same character encoding, or
 * <li>the explicit encoding is UTF-16 and the BOM marks UTF16BE or UTF16LE.</ul>
 * In the event of a mismatch, a
 * <code>ConflictingEncodingSpecificationException</code> is thrown.
 */
public class BOMReader extends Reader
{
    /**
     * BOM byte sequences. The first pattern that matches the start of the stream wins.
     */
    public static final byte[] UTF8_BOM         = { (byte)0xef, (byte)0xbb, (byte)0xbf };
    public static final byte[] UTF16LE_BOM      = { (byte)0xff, (byte)0xfe };
    public static final byte[] UTF16BE_BOM      = { (byte)0xfe, (byte)0xff };

    /**
     * isEncodingMatch compares these with equals() against getCanonicalEncoding results, so they
     * must stay in the form InputStreamReader.getEncoding returns.
     */
    public static final String UTF8_CANONICAL_ENCODING      = "UTF8";
    public static final String UTF16LE_CANONICAL_ENCODING   = "UnicodeLittleUnmarked";
    public static final String UTF16BE_CANONICAL_ENCODING   = "UnicodeBigUnmarked";

    protected BufferedInputStream in;
    protected InputStreamReader reader;
    protected boolean explicitEncodingSet = false;

    protected BOMReader() {};

    public BOMReader( BufferedInputStream in ) throws IOException
    {
        this( in, null, true );
    }

    public BOMReader( BufferedInputStream in, String encoding ) throws IOException
    {
        this( in, encoding, true );
    }

    public BOMReader( BufferedInputStream in, String encoding, boolean bomOverride )
        throws ConflictingEncodingSpecificationException, IOException
    {
        // A matched BOM is consumed, so decoding starts after it. A non-matching prefix is reset
        // and left unread.
        String bomEncoding = getBOMEncoding( in );

        // Check whether encoding specified in file overrides encoding specified, if any
        if ( bomEncoding != null )
        {
            // The two shorter constructors pass bomOverride true, so there the BOM always replaces
            // the given encoding.
            if ( !bomOverride && encoding != null && !isEncodingMatch(encoding, bomEncoding) )
            {
                throw new ConflictingEncodingSpecificationException( encoding, bomEncoding );
            }
            else
            {
                encoding = bomEncoding;
                // Set only when a BOM was found. A caller-supplied encoding alone leaves this
                // false.
                explicitEncodingSet = true;
            }
        }

        // Use specified encoding, bufferred
        if ( encoding != null )
            this.reader = new InputStreamReader( in, encoding );
        else
            // or system default encoding, bufferred
            this.reader = new InputStreamReader( in );
        this.in = in;
    }

    public static boolean isEncodingMatch( String enc1, String enc2 )
        throws UnsupportedEncodingException
    {
        // Only enc1 is canonicalized, so enc2 must already be canonical, such as a BOM constant.
        // Example: "utf-8" becomes "UTF8", which equals UTF8_CANONICAL_ENCODING.
        if ( getCanonicalEncoding(enc1).equals(enc2) )
            return true;
        // A plain UTF-16 request accepts a BOM of either byte order.
        if ( (enc1.equalsIgnoreCase("utf16") || enc1.equalsIgnoreCase("utf-16")) &&
            (enc2.equalsIgnoreCase(UTF16LE_CANONICAL_ENCODING) ||
            enc2.equalsIgnoreCase(UTF16BE_CANONICAL_ENCODING)) )
            return true;
        return false;
    }

    protected boolean startsWith ( InputStream in, byte[] b ) throws IOException
    {
        int count = b.length;
        // If fewer than count bytes are available, this reports no match without reading anything.
        if ( in.available() >= count )
        {
            // The mark limit equals the pattern length, so reset() can rewind over every byte read
            // here.
            in.mark( count );
            for ( int i = 0; i < count; ++i )
            {
                // Masking turns the signed byte into read()'s 0–255 range. For example, (byte)0xef
                // is -17 and becomes 239.
                if ( in.read() != (b[i] & 0xff) )
                {
                    in.reset();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean explicitEncodingSet()
    {
        return explicitEncodingSet;
    }

    protected String getBOMEncoding( InputStream in ) throws IOException
    {
        if ( startsWith(in, UTF8_BOM) )
            return UTF8_CANONICAL_ENCODING;
        if ( startsWith(in, UTF16LE_BOM) )
            return UTF16LE_CANONICAL_ENCODING;
        if ( startsWith(in, UTF16BE_BOM) )
            return UTF16BE_CANONICAL_ENCODING;
        return null;
    }

    public static String getCanonicalEncoding (String encoding)
        throws UnsupportedEncodingException
    {
    	String fixedEncoding;
    	// Names starting with UTF are upper-cased, e.g. "utf-8" becomes "UTF-8". Other names pass
    	// unchanged. A null encoding throws NullPointerException.
    	if (encoding.toUpperCase().startsWith("UTF"))
    		fixedEncoding = encoding.toUpperCase();
    	else
    		fixedEncoding = encoding.toString();
        // The reader resolves aliases to one name. An unknown name throws
        // UnsupportedEncodingException.
        return new InputStreamReader(new StringBufferInputStream(""), fixedEncoding).getEncoding();
    }

    /**
     * A convenience method to close up the <code>InputStreamReader</code>
     * used internally by the <code>BOMReader</code>.
     */
    public void close() throws IOException
    {
        // The reader stays null only when the protected no-argument constructor was used.
        if (reader != null)
            reader.close();
    }

    public int read() throws IOException
    {
        return reader.read();
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        return reader.read(cbuf, off, len);
    }

    public boolean ready() throws IOException
    {
        return reader.ready();
    }

    public String getEncoding()
    {
        return reader.getEncoding();
    }

 }
