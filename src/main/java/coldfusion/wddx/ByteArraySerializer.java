/*
 * Writes a byte array to the WDDX output stream as binary data; any other object type becomes an
 * IOException.
 */
package coldfusion.wddx;

import java.io.IOException;

class ByteArraySerializer implements WddxObjectSerializer
{
  public void writeObject(WddxOutputStream out, Object obj) throws IOException
  {
    try
    {
      out.writeByteArray((byte[])obj);
    } catch (ClassCastException e) {
      throw new IOException("Invalid cast exception for WDDX binary object");
    }
  }
}
