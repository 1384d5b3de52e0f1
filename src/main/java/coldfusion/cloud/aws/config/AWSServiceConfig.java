/*
 * Concrete AWS service configuration; adds no members to AbstractAwsServiceConfig.
 */
package coldfusion.cloud.aws.config;

public class AWSServiceConfig extends AbstractAwsServiceConfig {
}
