/*
 * Writes Integer, Long, Short and Byte values through writeLong and every other Number through
 * writeDouble; a non-Number object becomes an IOException.
 */
package coldfusion.wddx;

import java.io.IOException;

class NumberSerializer
implements WddxObjectSerializer
{
public void writeObject(WddxOutputStream out, Object obj)
  throws IOException
{
  try
  {
    Number num = (Number)obj;
    if ((num instanceof Integer) || (num instanceof Long) || (num instanceof Short) || (num instanceof Byte))
    {
      out.writeLong(num.longValue());
    } else {
      out.writeDouble(num.doubleValue());
    }
  } catch (ClassCastException e) {
    throw new IOException("Invalid cast exception for number");
  }
}
}
