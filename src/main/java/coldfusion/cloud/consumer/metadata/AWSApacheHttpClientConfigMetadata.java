/*
 * Registers one validation entry per HTTP client setting, keyed by its map field name, so
 * ValidatorFiller can check a configuration map field by field. Each lambda reads the raw value
 * through FieldTypecastUtil and discards the result, so the entries only check values and build
 * nothing. Five timeout fields must be non-blank strings that parse as durations, two flags must
 * read as booleans, maxConnections as an integer and localAddress as a resolvable host. The
 * proxyConfiguration entry passes its nested map to the proxy metadata, so one fill walks both
 * levels.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidationUtil;
import coldfusion.cloud.util.ValidatorFiller;

import com.adobe.cfsetup.MessageHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSApacheHttpClientConfigMetadata {

    static AWSApacheHttpClientConfigMetadata instance = null;

    // Formatted and Separated metadata config which binds each field of the map-structure as per the sdk configuration. Do not change anything here unless required !!

    ConsumerMap consumerMap = new ConsumerMap();

    private final Logger logger = LoggerFactory.getLogger(AWSApacheHttpClientConfigMetadata.class);

    /**
     * Builds the instance on the first call and returns it afterwards, so all callers share one
     * consumerMap.
     */
    public static AWSApacheHttpClientConfigMetadata getInstance(){
        if(instance == null){
            synchronized (AWSApacheHttpClientConfigMetadata.class){
                instance = new AWSApacheHttpClientConfigMetadata();
            }
        }

        return instance;
    }

    private AWSApacheHttpClientConfigMetadata() {
        // put fields in ConsumerMap of HttpClientConfig

        consumerMap.put("connectionAcquisitionTimeout", new ConsumerValidator<>((filler, val) -> {
            // Reading as a string and checking blankness first rejects an empty or whitespace
            // value by field name before duration parsing; the same steps repeat for the other
            // timeout fields below.
            String input = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "connectionAcquisitionTimeout");
            FieldTypecastUtil.INSTANCE.getDurationProperty(input);
        }, null));

        consumerMap.put("connectionMaxIdleTime", new ConsumerValidator<>((filler, val) -> {
            String input =  FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "connectionMaxIdleTime");
            FieldTypecastUtil.INSTANCE.getDurationProperty(input);
        }, null));

        consumerMap.put("connectionTimeout", new ConsumerValidator<>((filler, val) -> {
            String input =  FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "connectionTimeout");
            FieldTypecastUtil.INSTANCE.getDurationProperty(input);
        }, null));

        consumerMap.put("connectionTimeToLive", new ConsumerValidator<>((filler, val) -> {
            String input =  FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "connectionTimeToLive");
            FieldTypecastUtil.INSTANCE.getDurationProperty(input);
        }, null));

        consumerMap.put("expectContinueEnabled", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getBooleanProperty(val), null));

        consumerMap.put("socketTimeout", new ConsumerValidator<>((filler, val) -> {
            String input =  FieldTypecastUtil.INSTANCE.getStringProperty(val);
            ValidationUtil.validNonBlankString(input, "socketTimeout");
            FieldTypecastUtil.INSTANCE.getDurationProperty(input);
        }, null));

        consumerMap.put("maxConnections", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getIntegerProperty(val), null));

        consumerMap.put("localAddress", new ConsumerValidator<>((filler, val) -> {
            try {
                InetAddress.getByName(FieldTypecastUtil.INSTANCE.getStringProperty(val));
            } catch (UnknownHostException e) {
                // An unresolvable host is caught, logged and shown through MessageHandler instead
                // of propagating, so a bad localAddress does not abort the fill the way a failing
                // cast in the other entries would.
                logger.error(e.getMessage(), e);
                MessageHandler.getInstance().showError(e.getLocalizedMessage());
            }
        }, null));

        consumerMap.put("proxyConfiguration", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            // The nested map is checked with no target object against
            // AWSApacheProxyConfigMetadata's map, fetched at each check, so a map set through its
            // setConsumerMap applies here.
            ValidatorFiller.INSTANCE.fillObject(null, map, AWSApacheProxyConfigMetadata.getInstance().getConsumerMap());
        }, null));

        consumerMap.put("useIdleConnectionReaper", new ConsumerValidator<>((filler, val) -> FieldTypecastUtil.INSTANCE.getBooleanProperty(val), null));

    }

    public ConsumerMap getConsumerMap() {
        return consumerMap;
    }

    /**
     * A replacement map is what the httpClientConfig entry of DynamoDBServiceConfigMetadata uses
     * from then on, since it fetches this map at each check.
     */
    public void setConsumerMap(ConsumerMap consumerMap) {
        this.consumerMap = consumerMap;
    }

}
