/*
 * Turns a setting category into the settings object that handles it for one ColdFusion instance.
 * initiateSettingClass first calls SettingsDictionary.isSupportedVersion with the same category
 * and path. It then switches on the category and builds a new object, passing the instance path to
 * its constructor. A category with no case ends in a CFSetupException that names it.
 */
package com.adobe.cfsetup.external;

import com.adobe.cfsetup.base.GenericSetting;
import com.adobe.cfsetup.base.SettingsDictionary;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.settings.AdminLdapConfigSettings;
import com.adobe.cfsetup.settings.AdminSamlConfigSettings;
import com.adobe.cfsetup.settings.CachingSettings;
import com.adobe.cfsetup.settings.ChatModelSettings;
import com.adobe.cfsetup.settings.ClientVariableSettings;
import com.adobe.cfsetup.settings.CloudConfigSettings;
import com.adobe.cfsetup.settings.CronSettings;
import com.adobe.cfsetup.settings.DatasourceSettings;
import com.adobe.cfsetup.settings.DebugSettings;
import com.adobe.cfsetup.settings.DocumentSettings;
import com.adobe.cfsetup.settings.EmbeddingModelSettings;
import com.adobe.cfsetup.settings.EventGatewayGlobalSettings;
import com.adobe.cfsetup.settings.EventGatewayInstanceSettings;
import com.adobe.cfsetup.settings.EventGatewayTypeSettings;
import com.adobe.cfsetup.settings.GraphQLClientSettings;
import com.adobe.cfsetup.settings.GraphQLServiceSettings;
import com.adobe.cfsetup.settings.JvmSettings;
import com.adobe.cfsetup.settings.LoggingSettings;
import com.adobe.cfsetup.settings.MailSettings;
import com.adobe.cfsetup.settings.McpServerSettings;
import com.adobe.cfsetup.settings.MonitoringSettings;
import com.adobe.cfsetup.settings.NoSqlSettings;
import com.adobe.cfsetup.settings.PdfServiceSettings;
import com.adobe.cfsetup.settings.ProbeConfigSettings;
import com.adobe.cfsetup.settings.ProbeSettings;
import com.adobe.cfsetup.settings.RestSettings;
import com.adobe.cfsetup.settings.RpcSettings;
import com.adobe.cfsetup.settings.RuntimeSettings;
import com.adobe.cfsetup.settings.SandboxSettings;
import com.adobe.cfsetup.settings.ServerSetting;
import com.adobe.cfsetup.settings.SolrSettings;
import com.adobe.cfsetup.settings.UserSettings;
import com.adobe.cfsetup.settings.VectorStoreSettings;
import com.adobe.cfsetup.settings.nested.CloudVendorCredentialSettings;
import com.adobe.cfsetup.settings.nested.CustomTagsSettings;
import com.adobe.cfsetup.settings.nested.MappingsSettings;
import com.adobe.cfsetup.settings.nested.SamlIdentityProviderSettings;
import com.adobe.cfsetup.settings.nested.SamlServiceProviderSettings;
import com.adobe.cfsetup.settings.simple.AdminPasswordSettings;
import com.adobe.cfsetup.settings.simple.DotnetSettings;
import com.adobe.cfsetup.settings.simple.GraphingSettings;
import com.adobe.cfsetup.settings.simple.MetricSettings;
import com.adobe.cfsetup.settings.simple.WatchSettings;
import com.adobe.cfsetup.settings.simple.WebsocketSettings;

public class SingleSettingFactory
{

    /**
     * Each call returns a fresh object and nothing is cached, so two calls with the same category
     * and path give two separate instances. The path is handed on unchanged, and a null category
     * fails at the switch with NullPointerException if the earlier call returns normally.
     */
    public static GenericSetting initiateSettingClass(Category category, String instancePath)
    {
        // Its return value is not used here; the call runs for every category before any object is
        // built.
        SettingsDictionary.isSupportedVersion(category, instancePath);
        switch (category)
        {
            // The three event-gateway categories all name neo-event.xml in Category, but each has
            // its own class.
            case EVENTGATEWAYINSTANCE:
                return new EventGatewayInstanceSettings(instancePath);
            case EVENTGATEWAYSETTING:
                return new EventGatewayGlobalSettings(instancePath);
            case EVENTGATEWAYTYPE:
                return new EventGatewayTypeSettings(instancePath);
            case SOLR:
                return new SolrSettings(instancePath);
            // SECURITY maps to AdminPasswordSettings rather than to a class named after it.
            // SANDBOX, USER, SAMLCONFIG and LDAPCONFIG share its neo-security.xml file, yet each
            // has a separate case below.
            case SECURITY:
                return new AdminPasswordSettings(instancePath);
            case REST:
                return new RestSettings(instancePath);
            case JVM:
                return new JvmSettings(instancePath);
            case PROBE:
                return new ProbeSettings(instancePath);
            // SCHEDULETASK is served by CronSettings, in line with its neo-cron.xml file in
            // Category.
            case SCHEDULETASK:
                return new CronSettings(instancePath);
            // WEBSERVICE is served by RpcSettings, in line with its neo-xmlrpc.xml file.
            case WEBSERVICE:
                return new RpcSettings(instancePath);
            case SERVER:
                return new ServerSetting(instancePath);
            // PROBECONFIG and PROBE both name neo-probe.xml, but PROBECONFIG uses
            // ProbeConfigSettings while PROBE, above, uses ProbeSettings.
            case PROBECONFIG:
                return new ProbeConfigSettings(instancePath);
            case NOSQL:
                return new NoSqlSettings(instancePath);
            case LOGGING:
                return new LoggingSettings(instancePath);
            case DOCUMENT:
                return new DocumentSettings(instancePath);
            case PDFSERVICE:
                return new PdfServiceSettings(instancePath);
            // CUSTOMTAG, MAPPING, CACHING and RUNTIME share neo-runtime.xml; CUSTOMTAG and MAPPING
            // use classes from the nested package, while the other two do not.
            case CUSTOMTAG:
                return new CustomTagsSettings(instancePath);
            case DEBUG:
                return new DebugSettings(instancePath);
            case CACHING:
                return new CachingSettings(instancePath);
            case MAPPING:
                return new MappingsSettings(instancePath);
            // The two SAML categories share neo-saml.xml and use separate service-provider and
            // identity-provider classes.
            case SPCONFIGURATION:
                return new SamlServiceProviderSettings(instancePath);
            case IDPCONFIGURATION:
                return new SamlIdentityProviderSettings(instancePath);
            case CLOUDCREDENTIAL:
                return new CloudVendorCredentialSettings(instancePath);
            case CLOUDCONFIGURATION:
                return new CloudConfigSettings(instancePath);
            case DATASOURCE:
                return new DatasourceSettings(instancePath);
            // DOTNET, CHART, METRIC, WATCH and WEBSOCKET map to classes in the simple settings
            // package; CHART is handled by GraphingSettings, after its neo-graphing.xml file.
            case DOTNET:
                return new DotnetSettings(instancePath);
            case CHART:
                return new GraphingSettings(instancePath);
            // CHATMODEL, EMBEDDINGMODEL and MCPSERVER all name neo-ai.xml in Category and are
            // split across three classes.
            case CHATMODEL:
                return new ChatModelSettings(instancePath);
            case MAIL:
                return new MailSettings(instancePath);
            case METRIC:
                return new MetricSettings(instancePath);
            case RUNTIME:
                return new RuntimeSettings(instancePath);
            case WATCH:
                return new WatchSettings(instancePath);
            case WEBSOCKET:
                return new WebsocketSettings(instancePath);
            case CLIENTVARIABLE:
                return new ClientVariableSettings(instancePath);
            case MONITORING:
                return new MonitoringSettings(instancePath);
            case USER:
                return new UserSettings(instancePath);
            case SANDBOX:
                return new SandboxSettings(instancePath);
            case SAMLCONFIG:
                return new AdminSamlConfigSettings(instancePath);
            case LDAPCONFIG:
                return new AdminLdapConfigSettings(instancePath);
            case GRAPHQLCLIENTCONFIG:
                return new GraphQLClientSettings(instancePath);
            case GRAPHQLSERVICECONFIG:
                return new GraphQLServiceSettings(instancePath);
            case VECTORSTORE:
                return new VectorStoreSettings(instancePath);
            case EMBEDDINGMODEL:
                return new EmbeddingModelSettings(instancePath);
            case MCPSERVER:
                return new McpServerSettings(instancePath);

            // Reached by any category without a case above; among Category's constants that is
            // COM. The message names the category, as in "CFSetup is not registered for COM".
            default:
                throw new CFSetupException("CFSetup is not registered for " + category.name());
        }
    }

}
