package coldfusion.runtime;

import coldfusion.server.ConfigMap;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Deep copies of maps and collections; other values are shared, as they are not changed in place.
 */
public class ObjectDuplicator {
    /**
     * refCache maps each original already copied to its copy, so shared and cyclic references
     * come out the same way in the copy.
     */
    public static Object duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException {
        if (obj == null)
            return null;
        Object done = refCache.get(obj);
        if (done != null)
            return done;
        if (obj instanceof ConfigMap)
            return ((ConfigMap) obj).duplicate(refCache);
        try {
            if (obj instanceof Map) {
                Map copy = (Map) obj.getClass().getDeclaredConstructor().newInstance();
                refCache.put(obj, copy);
                for (Iterator i = ((Map) obj).entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    copy.put(e.getKey(), duplicate(e.getValue(), refCache));
                }
                return copy;
            }
            if (obj instanceof Collection) {
                Collection copy = (Collection) obj.getClass().getDeclaredConstructor().newInstance();
                refCache.put(obj, copy);
                for (Object o : (Collection) obj)
                    copy.add(duplicate(o, refCache));
                return copy;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalAccessException(e.toString());
        }
        return obj;
    }
}
