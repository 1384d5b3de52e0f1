/*
 * Writes a char array or a String as WDDX string data; any other object type fails the cast and
 * becomes an IOException.
 */
package coldfusion.wddx;

import java.io.IOException;

class StringSerializer implements WddxObjectSerializer
{
  public void writeObject(WddxOutputStream out, Object obj) throws IOException
  {
    try
    {
      if ((obj instanceof char[]))
        out.writeCharArray((char[])obj);
      else
        out.writeChars((String)obj);
    }
    catch (ClassCastException e) {
      throw new IOException("Invalid cast exception for string");
    }
  }
}
