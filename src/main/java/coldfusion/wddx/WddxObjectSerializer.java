package coldfusion.wddx;

import java.io.IOException;

/**
 * Writes one kind of object to a WddxOutputStream.
 */
interface WddxObjectSerializer {
    /**
     * obj is the object the factory chose this serializer for.
     */
    void writeObject(WddxOutputStream out, Object obj) throws IOException;
}
