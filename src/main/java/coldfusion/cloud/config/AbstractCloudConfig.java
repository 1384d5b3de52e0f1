/*
 * Holds a config alias and a service name, storing the name as a string and converting it to or
 * from the CloudServiceName enum on request.
 */
package coldfusion.cloud.config;

import coldfusion.cloud.CloudServiceName;

public class AbstractCloudConfig {

    private String configAlias;
    private String serviceName;

    public String getConfigAlias() {
        return configAlias;
    }

    public void setConfigAlias(String configAlias) {
        this.configAlias = configAlias;
    }

    /**
     * Enum.valueOf is case-sensitive, so "sqs" throws IllegalArgumentException, and an unset name
     * throws NullPointerException.
     */
    public CloudServiceName serviceName() {
        return CloudServiceName.valueOf(serviceName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void serviceName(CloudServiceName serviceName) {
        this.serviceName = serviceName.name();
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
