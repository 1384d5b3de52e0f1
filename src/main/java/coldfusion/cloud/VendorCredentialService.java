/*
 * Keeps cloud credential entries keyed by alias in a ConfigMap, loaded from a WDDX file when the
 * service is built and rewritten whole after every add, modify or delete. Incoming maps are copied
 * into a Struct and first passed through transform, which rejects empty input or an unknown vendor
 * and fills a typed credential through a vendor-specific consumer; the Struct, not the typed
 * object, is what gets stored.
 */
package coldfusion.cloud;

import coldfusion.ServiceBase;
import coldfusion.cloud.aws.AWSCredential;
import coldfusion.cloud.azure.AzureCredential;
import coldfusion.cloud.azure.ServiceBusKeyBasedCredential;
import coldfusion.cloud.azure.ServiceBusTokenBasedCredential;
import coldfusion.cloud.consumer.AWSCredentialConsumer;
import coldfusion.cloud.consumer.AzureCredentialConsumer;
import coldfusion.cloud.consumer.GCPCredentialConsumer;
import coldfusion.cloud.consumer.ServiceBusKeyBasedCredentialConsumer;
import coldfusion.cloud.consumer.ServiceBusTokenBasedCredentialConsumer;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.util.RB;

import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VendorCredentialService extends ServiceBase {
	
	private static final Logger logger = LoggerFactory.getLogger(VendorCredentialService.class);

	ValidatorFiller filler = ValidatorFiller.INSTANCE;
	private File vendorCredentialFile;
	/**
	 * Maps each alias to its credential Struct; replaced wholesale on each load.
	 */
	private ConfigMap credentialSetting;

	public VendorCredentialService(File vendorCredentialFile) {
		this.vendorCredentialFile = vendorCredentialFile;
		try {
			// Loading happens at construction, so a load failure surfaces here as a
			// CFSetupException rather than at start.
			load();
		} catch (ServiceException e) {
			throw new CFSetupException("Error while loading VendorCredentialService, ", e);
		}
	}

	public void addCredentialsData(Map map) {
		Struct struct = new Struct();
		struct.putAll(map);
		transform(struct);
		// Validation runs before this check, so an invalid struct is rejected even with a new
		// alias; an existing alias is refused, not overwritten.
		if (credentialSetting.containsKey(struct.get("alias"))) {
			throw new ValidationException(struct.get("alias") + " CREDENTIAL_ALIAS already exists.");
		}
		credentialSetting.put(struct.get("alias"), struct);
		store();
	}

	public ConfigMap getAllCredentialsData() {
		return credentialSetting;
	}

	public void deleteCredentialsData(String alias) {
		if (!credentialSetting.containsKey(alias)) {
			throw new ValidationException(alias + " : not found in vendorCredentials.");
		}
		credentialSetting.remove(alias);
		store();
	}

	public void modifyCredentialsData(String oldAlias, Map map) {
		Struct struct = new Struct();
		struct.putAll(map);
		if (Objects.isNull((oldAlias))) {
			throw new ValidationException("oldCREDENTIAL_ALIAS is null.");
		}
		if (!credentialSetting.containsKey((oldAlias))) {
			throw new ValidationException("oldCREDENTIAL_ALIAS : " + oldAlias + " is not present.");
		}
		// transform runs before the old entry is removed, so invalid input leaves the stored data
		// untouched; unlike add, nothing checks that the new alias is free of another entry.
		transform(struct);
		credentialSetting.remove(oldAlias);
		credentialSetting.put(struct.get("alias"), struct);
		store();
	}

	public void start() throws ServiceException {
		super.start();
	}

	public void load() throws ServiceException {
		try {
			// A parse failure or any other exception is wrapped in ServiceException by the catch
			// below; a null result starts an empty map named cloudConfig.
			this.credentialSetting = (ConfigMap) deserialize(this.vendorCredentialFile);
			if (this.credentialSetting == null) {
				this.credentialSetting = new ConfigMap(this, "cloudConfig");
			}
		} catch (Exception e) {
			logger.error("Error while starting vendor credential service " + e.getMessage(), e);
			throw new ServiceException(e);
		}
	}

	public void store() {
		// Each call writes the complete map, with the previous non-empty file kept as its .bak
		// copy.
		serialize(this.credentialSetting, this.vendorCredentialFile);
	}

	public Map getResourceBundle() {
		// Filled once with two fixed entries for the cloudConfig key; later calls return the same
		// map.
		if (this.rb == null) {
			this.rb = new HashMap();
			this.rb.put("cloudConfig.formats", "coldfusion.server.MapFormatter");
			this.rb.put("cloudConfig.value", "");
		}
		return this.rb;
	}

	private VendorCredential transform(Struct struct) {
		if (struct.isEmpty()) {
			throw new ValidationException(RB.getString(VendorCredentialService.class, "emptyCloudCredentialStruct"));
		}
		CloudVendorName vendorName;
		try {
			// The vendor name is upper-cased before lookup, so "aws" and "Aws" both select AWS;
			// any other name becomes a ValidationException.
			vendorName = CloudVendorName
					.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(struct.get("vendorName")).toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ValidationException(RB.getString(VendorCredentialService.class, "invalidCloudVendorName"));

		}
		switch (vendorName) {

		case AWS:
			AWSCredential awsCredential = new AWSCredential();
			filler.fillObject(awsCredential, struct, new AWSCredentialConsumer());
			return awsCredential;
		case AZURE:
			// Azure variants are told apart only by the total key count, every key such as
			// vendorName and alias included: exactly 5 selects the token-based Service Bus
			// credential, exactly 6 the key-based one, and any other count, e.g. 4 or 7, the
			// general Azure credential.
			int fieldCount = struct.keySet().size();
			switch (fieldCount) {
			case 5:
				ServiceBusTokenBasedCredential tokenBasedCredential = new ServiceBusTokenBasedCredential();
				filler.fillObject(tokenBasedCredential, struct, new ServiceBusTokenBasedCredentialConsumer());
				return tokenBasedCredential;
			case 6:
				ServiceBusKeyBasedCredential keyBasedCredential = new ServiceBusKeyBasedCredential();
				filler.fillObject(keyBasedCredential, struct, new ServiceBusKeyBasedCredentialConsumer());
				return keyBasedCredential;

			default:
				AzureCredential azureCredential = new AzureCredential();
				filler.fillObject(azureCredential, struct, new AzureCredentialConsumer());
				return azureCredential;

			}

		// Reached only from the outer switch, since each Azure branch returns.
		case GCP:
			GCPCredential gcpCredential = new GCPCredential();
			filler.fillObject(gcpCredential, struct, new GCPCredentialConsumer());
			return gcpCredential;
		// No current CloudVendorName constant reaches this branch, as all three are handled above.
		default:
			throw new ValidationException(vendorName.name() + " : is not configured with VendorCredentialService");
		}
	}

	/**
	 * Carries the alias of the missing credential in a public field; as an inner class, each
	 * instance needs an enclosing service.
	 */
	public class CredentialDoesNotExistException extends ApplicationException {
		public String credentialCREDENTIAL_ALIAS;

		public CredentialDoesNotExistException(String alias) {
			this.credentialCREDENTIAL_ALIAS = alias;
		}
	}
}
