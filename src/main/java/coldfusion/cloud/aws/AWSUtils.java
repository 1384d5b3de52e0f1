/*
 * Each call returns a new, separate AWSServiceConfig made with its no-argument constructor.
 */
package coldfusion.cloud.aws;

import coldfusion.cloud.aws.config.AWSServiceConfig;
import coldfusion.runtime.Struct;

public class AWSUtils {

    @SuppressWarnings("rawtypes")
    protected static AWSServiceConfig getAWSserviceConfig(Struct serviceConfig) {
        AWSServiceConfig svcConfig = new AWSServiceConfig();
        return svcConfig;
    }
}
