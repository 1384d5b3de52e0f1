/*
 * Holds the checks for the nested proxy settings reached through the proxyConfiguration entry of
 * AWSApacheHttpClientConfigMetadata. Each lambda casts the raw value and discards it:
 * nonProxyHosts must read as a string list, endpoint as a string with valid URI syntax, the NTLM
 * and credential fields as strings and two flags as booleans.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.net.URI;
import java.util.HashSet;
import java.util.List;

public class AWSApacheProxyConfigMetadata {

    static AWSApacheProxyConfigMetadata instance = null;

    // Formatted and Separated metadata config which binds each field of the map-structure as per the sdk configuration. Do not change anything here unless required !!

    ConsumerMap consumerMap = new ConsumerMap();

    /**
     * Lazily creates the shared instance whose map the HTTP client metadata consults on each
     * proxyConfiguration check.
     */
    public static AWSApacheProxyConfigMetadata getInstance(){
        if(instance == null){
            synchronized (AWSApacheProxyConfigMetadata.class){
                instance = new AWSApacheProxyConfigMetadata();
            }
        }

        return instance;
    }

    private AWSApacheProxyConfigMetadata() {
        // put fields in ConsumerMap of ProxyConfig

        consumerMap.put("nonProxyHosts", new ConsumerValidator<>((filler, val) -> {
            List<String> hostsList = FieldTypecastUtil.INSTANCE.getStringListProperty(val);
            new HashSet<>(hostsList);

        }, null));

        consumerMap.put("endpoint", new ConsumerValidator<>((filler, val) -> {
            String endpoint = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            // URI.create throws IllegalArgumentException on malformed syntax such as an unescaped
            // space; relative URIs pass, as no scheme or host is required.
            URI.create(endpoint);
        }, null));

        consumerMap.put("ntlmDomain", new ConsumerValidator<>((filler, val) ->  FieldTypecastUtil.INSTANCE.getStringProperty(val), null));

        consumerMap.put("ntlmWorkstation", new ConsumerValidator<>((filler, val) ->  FieldTypecastUtil.INSTANCE.getStringProperty(val), null));

        consumerMap.put("password", new ConsumerValidator<>((filler, val) ->  FieldTypecastUtil.INSTANCE.getStringProperty(val), null));

        consumerMap.put("username", new ConsumerValidator<>((filler, val) ->  FieldTypecastUtil.INSTANCE.getStringProperty(val), null));

        // booleanValue unboxes the cast result, so a null result would raise NullPointerException
        // here, and likewise for useSystemPropertyValues below.
        consumerMap.put("preemptiveBasicAuthenticationEnabled", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getBooleanProperty(val).booleanValue(), null));

        consumerMap.put("useSystemPropertyValues", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getBooleanProperty(val).booleanValue(), null));

    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }
}
