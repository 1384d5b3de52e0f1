/*
 * Tops the nested validation tree for a DynamoDB service configuration map: clientOverrideConfig
 * and httpClientConfig hand their maps down to the client override and HTTP client metadata, which
 * in turn reach the retry policy and proxy metadata. alias must read as a string and serviceName
 * as a CloudServiceName constant.
 */
package coldfusion.cloud.consumer.metadata;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.EnumValidator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DynamoDBServiceConfigMetadata {

	static DynamoDBServiceConfigMetadata instance = null;

	// Formatted and Separated metadata config which binds each field of the map-structure as per the sdk configuration. Do not change anything here unless required !!

	ConsumerMap consumerMap = new ConsumerMap();

	/**
	 * These instance initializers run before the constructor body, so allowedServicesSet is
	 * already filled when the serviceName entry captures it.
	 */
	String[] allowedServiceNames = {"SQS","SNS","S3","DYNAMODB"};
	Set<String> allowedServicesSet = new HashSet<String>(Arrays.asList(allowedServiceNames));

	public static DynamoDBServiceConfigMetadata getInstance(){
		if(instance == null){
			synchronized (DynamoDBServiceConfigMetadata.class){
				instance = new DynamoDBServiceConfigMetadata();
			}
		}

		return instance;
	}

	public ConsumerMap getConsumerMap() {
		return consumerMap;
	}

	public void setConsumerMap(ConsumerMap consumerMap) {
		this.consumerMap = consumerMap;
	}

	private DynamoDBServiceConfigMetadata() {

		consumerMap.put("clientOverrideConfig", new ConsumerValidator<>((filler, val) -> {
			 // Reads the value with getMapProperty, unlike the nested classes, which use
			 // getStringObjectMapProperty, then fills with no target object.
			 ValidatorFiller.INSTANCE.fillObject(null,FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSClientOverrideConfigMetadata.getInstance().getConsumerMap());
		}, null));

		// CloudServiceName.valueOf throws IllegalArgumentException for a name with no matching
		// constant and is case-sensitive, so "dynamodb" fails; the EnumValidator is also given the
		// allowed set and the field name.
		consumerMap.put("serviceName", new ConsumerValidator<>((filler, val) ->
			CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
			Collections.singletonList(new EnumValidator(allowedServicesSet, "serviceName"))));

		consumerMap.put("alias", new ConsumerValidator<>((filler, val) ->
			FieldTypecastUtil.INSTANCE.getStringProperty(val), null));

		consumerMap.put("httpClientConfig", new ConsumerValidator<>((filler, val) -> {
			 ValidatorFiller.INSTANCE.fillObject(null,FieldTypecastUtil.INSTANCE.getMapProperty(val), AWSApacheHttpClientConfigMetadata.getInstance().getConsumerMap());
		}, null));

	}
}
