/*
 * Registers one conversion step for each GraphQL service setting key in a ConsumerMap, reached
 * through getInstance().getConsumerMap(). Each step casts the incoming value with
 * FieldTypecastUtil and writes it onto the ServiceConfig passed as its first argument.
 * service_name and root_package_name are paired with a NotNullValidator, while the other keys pass
 * null as their validator list. Header values may arrive either as a ready Map or as a bracketed
 * string, which processHeaders turns into a map.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import com.adobe.cfsetup.bean.ServiceConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GraphQLServiceConfigMetadata {

    /**
     * Shared instance created lazily by getInstance; it can be swapped through setInstance.
     */
    static GraphQLServiceConfigMetadata instance = null;
    FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    ConsumerMap consumerMap = new ConsumerMap();


    /**
     * Returns the shared instance, building it and filling its consumer map on the first call that
     * finds the field null.
     */
    public static GraphQLServiceConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (GraphQLServiceConfigMetadata.class) {
                instance = new GraphQLServiceConfigMetadata();
            }
        }
        return instance;
    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the whole key table, so any entry registered by the constructor is gone unless the
     * new map contains it too.
     */
    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }

    /**
     * Each lambda casts its first argument to ServiceConfig, so the filler driving this map must
     * pass a ServiceConfig as the target object.
     */
    private GraphQLServiceConfigMetadata() {
        consumerMap.put("service_name",new ConsumerValidator<>((property, val) -> ((ServiceConfig)property).
                setServiceName(cast.getStringProperty(val)),Arrays.asList(NotNullValidator.INSTANCE)));

        consumerMap.put("root_package_name", new ConsumerValidator<>((property, val) -> ((ServiceConfig)property)
                .setRootPackageName(cast.getStringProperty(val)), Arrays.asList(NotNullValidator.INSTANCE)));

        consumerMap.put("service_url", new ConsumerValidator<>((property, val) -> ((ServiceConfig)property)
                .setServiceUrl(cast.getStringProperty(val)), null));

        consumerMap.put("schema_path", new ConsumerValidator<>((property, val) -> ((ServiceConfig)property)
                .setSchemaPath(cast.getStringProperty(val)), null));
        // A null headers value leaves the ServiceConfig untouched rather than clearing its
        // headers. A Map is cast unchecked to String keys and values, and any other value must be
        // a String for processHeaders to cast.
        consumerMap.put("headers", new ConsumerValidator<>((property, val) -> {
            if(Objects.nonNull(val)){
                ((ServiceConfig) property).setHeaders(val instanceof Map? (Map<String, String>) val: processHeaders(val));
            }
        }, null));

        consumerMap.put("custom_types", new ConsumerValidator<>((property, val) -> ((ServiceConfig)property)
                .setCustomTypes(cast.getListProperty(val)), null));

    }

    /**
     * Replaces what getInstance returns; setting null makes the next getInstance call construct a
     * fresh instance.
     */
    public static void setInstance(GraphQLServiceConfigMetadata instance) {
        GraphQLServiceConfigMetadata.instance = instance;
    }

    // Parses a "{key=value,key=value}" string into a header map
    private Map<String, String> processHeaders(Object val){
        // Drops the first and last characters, splits the rest on commas, then splits each pair at
        // its first '=' only. For example, "{a=1, b=x=y}" gives a mapped to "1" and b mapped to
        // "x=y". Keys are trimmed, but values keep their spaces, so "{k= v}" maps k to " v". The
        // input "{}" returns an empty map.
        Map<String, String> map = new HashMap<>();
        String stringifiedMap = (String) val;
        stringifiedMap = stringifiedMap.substring(1, stringifiedMap.length() - 1);
        if (stringifiedMap.isEmpty()) {
            return map;
        }
        String[] tuples = stringifiedMap.split(",");
        for(String tuple: tuples){
            String[] header = tuple.split("=", 2);
            map.put(header[0].trim(), header[1]);
        }
        return map;
    }
}
