/*
 * Adds no members to AbstractCloudConfig; AWSServiceConfig extends it unchanged.
 */
package coldfusion.cloud.aws.config;

import coldfusion.cloud.config.AbstractCloudConfig;

public class AbstractAwsServiceConfig extends AbstractCloudConfig {
}
