package coldfusion.wddx;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * A Map is written as a struct whose type attribute names its class, so reading it back makes
 * the same class again.
 */
class MapSerializer implements WddxObjectSerializer
{
  public void writeObject(WddxOutputStream out, Object obj) throws IOException
  {
    Map map = (Map) obj;
    // The class name written as the type attribute is what StructHandler.newMap loads to rebuild
    // the same Map class.
    out.writeStructBegin(map.getClass().getName());
    for (Iterator i = map.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry e = (Map.Entry) i.next();
      // Keys become var names through String.valueOf, so a null key is written as the name "null".
      out.writeVarBegin(String.valueOf(e.getKey()));
      out.writeObject(e.getValue());
      out.writeVarEnd();
    }
    out.writeStructEnd();
  }
}
