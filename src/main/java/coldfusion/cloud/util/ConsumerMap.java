/*
 * Maps a string name to a ConsumerValidator; put does nothing beyond HashMap's own put.
 */
package coldfusion.cloud.util;

import java.util.HashMap;

public class ConsumerMap extends HashMap<String, ConsumerValidator<Object,Object> >{

    @Override
    public ConsumerValidator<Object,Object> put(String key, ConsumerValidator<Object,Object> value) {
        return super.put(key, value);
    }
}
