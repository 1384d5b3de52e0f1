/*
 * Chooses how an object is written by testing its type in a fixed order, where the first match
 * wins. The five named serializers are shared static instances; Boolean, Date, Collection and
 * Object[] get a lambda that calls the matching WddxOutputStream method.
 */
package coldfusion.wddx;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Picks the serializer for an object by its type; any other object is written as a bean.
 */
class WddxObjectSerializerFactory {
    private static final WddxObjectSerializer STRING = new StringSerializer();
    private static final WddxObjectSerializer NUMBER = new NumberSerializer();
    private static final WddxObjectSerializer BINARY = new ByteArraySerializer();
    private static final WddxObjectSerializer MAP = new MapSerializer();
    private static final WddxObjectSerializer BEAN = new BeanSerializer();

    WddxObjectSerializer getSerializer(Object obj) {
        // A char[] is written like a String.
        if (obj instanceof String || obj instanceof char[])
            return STRING;
        if (obj instanceof Number)
            return NUMBER;
        if (obj instanceof byte[])
            return BINARY;
        // Tested before Collection, so an object that is both a Map and a Collection is written as
        // a struct.
        if (obj instanceof Map)
            return MAP;
        if (obj instanceof Boolean)
            return (out, o) -> out.writeBoolean((Boolean) o);
        if (obj instanceof Date)
            return (out, o) -> out.writeDate((Date) o);
        // Written as an array of the collection's toArray elements.
        if (obj instanceof Collection)
            return (out, o) -> out.writeObjectArray(((Collection) o).toArray());
        if (obj instanceof Object[])
            return (out, o) -> out.writeObjectArray((Object[]) o);
        // Null also lands here, since instanceof is false for null.
        return BEAN;
    }
}
