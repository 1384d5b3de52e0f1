package coldfusion.wddx;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;

/**
 * A JavaBean (such as a SAML provider configuration) is written as a struct of its readable
 * properties, typed with its class name; null properties are left out. Reading it back gives a
 * Struct, which the services turn into the bean again.
 */
class BeanSerializer implements WddxObjectSerializer
{
  public void writeObject(WddxOutputStream out, Object obj) throws IOException
  {
    try
    {
      out.writeStructBegin(obj.getClass().getName());
      for (PropertyDescriptor p : Introspector.getBeanInfo(obj.getClass(), Object.class).getPropertyDescriptors())
      {
        Object value = p.getReadMethod() == null ? null : p.getReadMethod().invoke(obj);
        if (value != null)
        {
          out.writeVarBegin(p.getName());
          out.writeObject(value);
          out.writeVarEnd();
        }
      }
      out.writeStructEnd();
    }
    catch (ReflectiveOperationException | java.beans.IntrospectionException e)
    {
      throw new IOException("cannot serialize object type " + obj.getClass().getName(), e);
    }
  }
}
