/*
 * Keeps configuration settings in a TreeMap and checks and normalizes each value as it is stored.
 * init reads name.value, name.keys, name.formats and name.types from the service's resource
 * bundle. put then rejects keys outside the key list and passes the value through the Formatter
 * class listed for that key. A put that changes a value, removing a present key, clear and putAll
 * all set a dirty flag and notify the registered ConfigMapListener. The flag stays set until init
 * or setUnchanged clears it.
 */
package coldfusion.server;

import coldfusion.ConfigMapListener;
import coldfusion.Service;
import coldfusion.runtime.ObjectDuplicator;
import coldfusion.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ConfigMap extends TreeMap
{
    private Service service;

    /**
     * valuename is passed to each Formatter as its third argument and stays null when the bundle
     * gives no name.value.
     */
    private String valuename, name;


    /**
     * Allowed keys, in the same positions as formats and types; null lets any String key through.
     */
    private String[] keys;
   
    
    /**
     * Formatter class names indexed like keys; without a key list a single entry applies to every
     * key.
     */
    private String[] formats;


    private String[] types;


    private boolean changed;

    
    private ConfigMapListener listener;


    
    public ConfigMap() {
        // Case-insensitive ordering makes "Port" and "port" one key for get, put and remove.
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public ConfigMap(Map map)
    {
        super(String.CASE_INSENSITIVE_ORDER);
        // Goes through putAll and put, so non-String keys throw IllegalArgumentException and the
        // new map starts marked changed.
        putAll(map);
    }

    public ConfigMap( Service service, String name)
    {
        init(service,name);
    }
    
    /**
     * Calling this again rebinds the lists to another bundle entry but keeps the existing entries,
     * and it clears the dirty flag.
     */
    public synchronized void init( Service service, String name)
    {
      this.name = name;
      this.service = service;
      Map resourceBundle = service.getResourceBundle(); 
      try 
      { 
        // Entries are read with prefix name; for example, name "mail" reads "mail.value",
        // "mail.keys", "mail.formats" and "mail.types".
        this.valuename = (String) resourceBundle.get(name+".value"); 
      } 
      catch (MissingResourceException ex) 
      { 
        this.valuename = null; 
      }
      // An absent or empty entry becomes null, which turns that restriction off.
      this.keys = tokenize( (String) resourceBundle.get(name+".keys"));
      this.formats = tokenize( (String) resourceBundle.get(name+".formats") ); 
      this.types = tokenize( (String) resourceBundle.get(name+".types")); 
      
      changed = false; 
    }
    
    public boolean isChanged()
    {
        return changed;
    }

    public void setChanged(ConfigMap map, Object key, Object value)
    {
      changed = true;          
      // The flag is set even when no listener is registered.
      if (listener != null)
        listener.mapModified(this, key, value);
    }

    public void setChanged(ConfigMap map, Object key)
    {
      changed = true;          
      if (listener != null)
        listener.mapModified(this, key);
    }
    
    public void setChanged()
    {
      changed = true;          
      if (listener != null)
        listener.mapModified();
    }

    public void setUnchanged()
    {
      changed = false;          
    }

    public void setConfigMapListener(ConfigMapListener listener)
    {
      this.listener = listener;
    }
    
    public ConfigMapListener getConfigMapListener()
    {
        return listener;
    }

    /**
     * Matching ignores case, so with keys "host,port" the key "PORT" is allowed.
     */
    private boolean isAllowedKey(String key) {
      if (keys==null)
          return true;
      for (int i=0; i<keys.length; i++) {
          if (keys[i].equalsIgnoreCase(key))
              return true;
      }
      return false;
    }

    /**
     * With keys "a,b" and formats "F1,F2", key "B" gives "F2"; without a key list, a single format
     * serves all keys, and otherwise the result is null.
     */
    private String getFormatter(String key) {
      if (formats==null)
          return null;
      if ( keys != null )
      {
            for( int i = 0; i < keys.length; i++ )
            {
                if ( keys[i].equalsIgnoreCase( key ) )
                    return formats[i];
            }
      }
      else if ( formats.length == 1 )
      {
          return formats[0];
      }
      return null;
    }
    
    private boolean isAllowedValueType(String key, Object value) {
      if (types==null)
          return true;
      
      Class type = value.getClass();
      if(keys == null) 
      {
        for (int i=0; i<types.length; i++) {
            try  
            {
          if (Class.forName(types[i]).isAssignableFrom(type))
              return true;
        } catch (Exception ex) { }
      }
      }
      else if(types != null)
      {
        for (int i=0; i<types.length && keys.length == types.length;i++)
        {
            try
            {
                if ( keys[i].equalsIgnoreCase( key ) && Class.forName( types[i] ).isAssignableFrom( type ) )
                {
                    return true;
                }
            }
            catch( Exception ex )
            {
            }
        }
    }
    return false;
  }

    /**
     * StringTokenizer skips empty tokens, so "a,,b" gives two entries; spaces around names are
     * kept.
     */
    private String[] tokenize(String str) {
        if (str==null || str.length()==0)
            return null;
        
        StringTokenizer tok = new StringTokenizer(str, ",");
        String[] ret = new String[tok.countTokens()];
        for (int i=0; tok.hasMoreTokens(); i++) 
          ret[i]=tok.nextToken().intern();
        return ret;
    }


    public Object put( Object key, Object value )
    {
      // Non-String keys and keys outside the list are rejected with an IllegalArgumentException
      // carrying key=value.
      if ((key instanceof String) && isAllowedKey((String) key))
      {
        Formatter f = null;
        Object old = null;
        try
        {
          // The formatter is loaded and built with its no-argument constructor on each put; if no
          // class name applies or creation fails, the outer catch swallows it and the value is
          // stored as given.
          f = ( Formatter ) Class.forName( getFormatter( ( String ) key ) ).getDeclaredConstructor().newInstance();
          try
          {
            value = f.format( value, service, valuename );
          }
          catch( IllegalArgumentException ex )
          {
            throw ex;
          }
          catch( Throwable t )
          {
            // Other formatter failures become IllegalArgumentException in key=value form, so
            // callers see one exception type.
            throw new IllegalArgumentException( (key!=null?key.toString():"")+"="+(value!=null?value.toString():"") );
          }
        }
        catch( IllegalArgumentException ex )
        {
          // Rethrown so validation failures reach the caller instead of being swallowed below.
          throw ex;
        }
        catch( Exception e )
        {
        }
        old = super.put( key, value );
        // Listeners fire only when the new value differs by identity and by equals; storing an
        // equal value again just returns the old one.
        if( old != value && ( old == null || !old.equals( value ) ) )
          setChanged( this, key, value );
        return old;
      }
      else
      {
        throw new IllegalArgumentException( (key!=null?key.toString():"")+"="+(value!=null?value.toString():"") );
      }
    }


    public synchronized void clear()
    {
      super.clear();      
      setChanged();
    }
    
    public synchronized void putAll(Map map)
    {
      for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry e = (Map.Entry) it.next();
        // One rejected entry throws midway, keeps the earlier entries and skips setChanged below.
        put(e.getKey(),e.getValue());
      }  
      setChanged();
    }  
  
    /**
     * Removing a key that isn't present leaves the changed flag as it was.
     */
    public Object remove(Object key) {
        Object obj = super.remove(key);
        if (obj != null)
            setChanged(this, key);
        return obj;
    }


     /**
      * Returns a ConfigMap as is, copies another Map into a new unrestricted map, and returns null
      * for anything else, including null.
      */
     public static ConfigMap toConfigMap(Object obj) {
       if (obj instanceof ConfigMap)
           return (ConfigMap) obj;
       else if (obj instanceof Map) {
           ConfigMap m = new ConfigMap();
           m.putAll((Map) obj);
           return m;
       }
       else
           return null;
     }

    /**
     * Returns an enumeration of the values in this map.
     * Use the Enumeration methods on the returned object to fetch the elements
     * sequentially.
     */
    public Enumeration elements()
    {
      return new IteratorEnumeration(values().iterator());
    }
    
    
    /**
     * Deep-copies the entries, with refCache mapping originals to copies so shared values are
     * duplicated once.
     */
    public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
        if (refCache == null)
        {
            refCache = new IdentityHashMap();  
        }

        ConfigMap result = new ConfigMap();
        // Registering the copy first lets a value that refers back to this map resolve to result
        // instead of being copied again.
        refCache.put(this, result);

        if (this.service != null && this.name != null)
            result.init(this.service, this.name);

        for (Iterator i = entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            Object origObject = e.getValue();
            Object newObject = ObjectDuplicator.duplicate(origObject, refCache);
            result.put(key, newObject);
        }

        return result;
    }
}
