/*
 * Holds string constants shared by the setup commands: setting keys, category and service names,
 * file names, permission property names, XPath expressions and validation patterns. Import code
 * compares some of them case-insensitively against service names and keys, such as /CFIDE,
 * language, default and allowedAdminIPList.
 */
package com.adobe.cfsetup.constants;

import java.io.File;

/**
 * As interface fields, all constants are implicitly public, static and final. Several share a
 * value: DEFAULT and CLIENT_SETTINGS_DEFAULT_STORAGE are both "default", NAME and
 * CLIENT_STORE_NAME both "name", and ALL_SERVICES and ALL_DATASOURCES both "*".
 */
public interface CFSetupConstants {

    String IPv4_REGEX = "^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$";

    /**
     * Requires all eight colon-separated groups of one to four letters or digits, so a shortened
     * form such as ::1 does not match.
     */
    String IPv6_REGEX = "^([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})\\:([0-9a-zA-Z]{1,4})$";

    /**
     * Matches one or more labels of 1 to 63 characters, each ending in a dot, that start and end
     * with a letter or digit and allow hyphens inside, followed by 2 to 6 letters. app.example.com
     * matches; a bare localhost does not.
     */
    String DOMAIN_REGEX = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
    String ALL_SERVICES = "*";
    String ALL = "all";

    //For mapping category
    String MAPPING = "mapping";
    String IS_DEFAULT = "isDefault";
    String HOST = "host";
    String ROOT_PATH = "rootPath";

    //For scheduler
    String GROUP = "group";
    String MODE = "mode";
    String TASK = "task";

    // For event gateway
    String EVENT_HANDLER = "eventhandler";
    String EVENT_HANDLERP = "eventhandlerrp";
    String APPNAME = "appname";
    
    /**
     * importSetting tolerates a failed validation for the CLIENTVARIABLE key equal to this,
     * ignoring case.
     */
    String DEFAULT = "default";
    
    //For server category
    String SERVER = "server";
    String CRON_PREFIX = "serverscheduletask";
    String CRON_SEPARATOR ="#$%^";
    String PROBE_PREFIX = "CFPROBE___";
    String INTERVAL = "INTERVAL";
    String ENABLE_SCHEDULETASK_LOG = "enableScheduleTaskLog";

    //for datasource category
    String DATASOURCE = "datasource";
    String LOCALHOST = "localhost";
    String LOCALHOST_IP = "127.0.0.1";

    //for solr home
    String SOLR_HOME = "solrhome";
    String SOLR_HOST = "solrhost";

    //For mapping category
    String CFIDE_MAPPING = "/CFIDE";
    String VIRTUAL_MAPPING = "virtual";
    String PHYSICAL_MAPPING = "physical";

    //for language category
    String LANGUAGE = "language";

    /**
     * Built with the platform separator, so it reads /tmpCache/CFFileServlet/_cf_chart on
     * Unix-like systems and uses backslashes on Windows; it begins with a separator.
     */
    String DISK_CACHE_LOCATION = File.separator+"tmpCache"+File.separator+"CFFileServlet"+File.separator+"_cf_chart";
    String CACHE_PATH = "CACHEPATH";
    String DATASOURCE_NAME = "NAME";
    String DS_DRIVER = "DRIVER";
    String DS_URLMAP_PORT = "urlmap/port";
    String APACHE_DERBY_EMBEDDED = "Apache Derby Embedded";
    String DEVELOPER_ENABLED = "developer_enabled";

    //for logging category
    String MAXFILESIZE = "maxFileSize";
    String LOG_DIRECTORY = "logDirectory";

    String VERSION = "version";
    String HOST_NAME = "hostname";
    String SALT = "salt";
    String PASSWORD = "password";
    String USERNAME = "username";
    String DESCRIPTION = "description";

    //for roles
    String CF_ROLES_FILE = "coldfusion/security/roles.properties";

    //for exposed services
    String CF_EXPOSED_SERVICES_FILE = "coldfusion/security/exposedservices.properties";
    String EXPOSED_SERVICES = "exposedServices";

    //for sandboxes
    String SANDBOXES = "sandboxes";

    //for datasources
    String DATASOURCES = "datasources";

    String ROLES = "roles";

    //for sandboxsecurity
    // For function
    String DISABLED_FUNCTION_KEY = "coldfusion.runtime.FunctionPermission";
    String ENABLED_FUNCTION_KEY = "enabledFunctions";

    // For Tag
    String ENABLED_TAG_KEY = "enabledTags";
    String DISABLED_DATASOURCES = "disabledDatasources";
    String DISABLED_RUNTIME_PERMISSION = "disabledRuntimePermissions";
    String ENABLED_RUNTIME_PERMISSION = "java.lang.RuntimePermission";
    String DISABLED_TAG_KEY = "coldfusion.tagext.GenericTagPermission";
    String FILE_PERMISSION_KEY = "java.io.FilePermission";
    String DIRECTORY = "directory";
    String ENABLED_DATASOURCES = "coldfusion.sql.DataSourcePermission";
    String SOCKET_PERMISSION_KEY = "java.net.SocketPermission";
    String VFILE_PERMISSION_KEY = "coldfusion.vfs.VFilePermission";
    String OSGISERVICE_PERMISSION_KEY = "org.osgi.framework.ServicePermission";
    String PROPERTY_PERMISSION_KEY = "java.util.PropertyPermission";
    /**
     * importSetting matches this security key ignoring case and passes it to SetCommandService
     * with no validation, name lookup or decryption.
     */
    String ALLOWED_ADMIN_IP = "allowedAdminIPList";
    String IP = "ip";
    String ALL_DATASOURCES ="*";

    String SANDBOX_ENABLED_SETTING_KEY = "sbs.security.enabled";

    String ADMIN_AUTH_TYPE =  "adminAuthType";
    String RDS_AUTH_TYPE =  "rdsAuthType";
    String MULTIUSER =  "MULTIUSER";
    String NONE =  "NONE";
    String SINGLEUSER = "SINGLEUSER";

    String RDS_SECURITY_ENABLED = "rds.security.enabled";
    String RDS_ENABLED = "rds.enabled";
    String RDS_USE_SINGLE_PASSWORD = "rds.security.usesinglerdspassword";
    String ADMIN_USERID_REQUIRED = "admin.userid.required";
    String ADMIN_SECURITY_ENABLED = "admin.security.enabled";
    String SECURE_PROFILE_ENABLED = "secureprofile.enabled";
    

    String SECURE_PROFILE_FILE = "neo-secureprofile.xml";

    String DRIVER_FILE = "neo-drivers.xml";

    String COLDFUSION_ADMINISTRATOR_ROLE = "coldfusion.administrator";
    String COLDFUSION_ADMINAPI_ROLE = "coldfusion.adminapi";

    String ADMIN_EXTERNAL_AUTH = "externalAuth";
    String LDAP = "LDAP";
    String SAML = "SAML";
    String IS_LDAP = "isLdap";
    String IS_SAML = "isSaml";
    String IS_GROUP = "isGroup";


    /**
     * One comma-separated string with no spaces; splitting on "," yields FORM, URL, COOKIE and
     * CGI.
     */
    String SCRIPT_PROTECT_VAR = "FORM,URL,COOKIE,CGI";
    String FILE_PERMISSION_SEPARATOR = ":";
    // GraphQL
    String SERVICE_NAME = "service_name";
    String ROOT_PACKAGE_NAME = "root_package_name";
    String SERVICE_URL = "service_url";
    String HEADERS  = "headers";
    String SCHEMA_PATH = "schema_path";
    String CUSTOM_TYPES = "custom_types";
    String CUSTOM_TYPE_MAPPING = "customTypeMapping";
    String CUSTOM_SCALAR_CLASS = "coldfusion.graphql.client.CustomScalar";
    String ENABLED = "enabled";
    String CONNECT_TIMEOUT_SECONDS = "connectTimeoutSeconds";
    String READ_TIMEOUT_SECONDS = "readTimeoutSeconds";
    String WRITE_TIMEOUT_SECONDS = "writeTimeoutSeconds";
    String ENDPOINTURL = "endpointUrl";
    String USE_SELF_SIGNED_CERTIFICAT = "useSelfSignedCertificat";
    String USE_GZIP = "useGzip";
    /**
     * TEN, TRUE and FALSE are text, not numbers or booleans, so they compare only as strings.
     */
    String TEN = "10";
    String TRUE = "true";
    String FALSE = "false";
    String COMPILER_PARAMS = "compilerParams";

    String COMPILATION_UNIT = "compilationUnit";
    String ROOTPACKAGENAME = "rootPackageName";
    String SCHEMAPATH = "schemaPath";
    String INTROSPECTION = "introspection";
    String SERVICES = "services";
    String PLUGINS = "plugins";
    String DEPENDENCIES = "dependencies";
    /**
     * The XPath constants are absolute paths from the project root element. The placeholder text
     * includes a trailing slash, so appending lib gives ${cfusion.home}/lib.
     */
    String CFUSION_HOME_XPATH = "/project/properties/cfusion.home";
    String CFUSION_HOME_XML_VARIABLE = "${cfusion.home}/";
    String SERVICES_XPATH = "/project/build/plugins/plugin/executions/execution/configuration/services";
 
    
    String CLIENT_NAME = "client_name";
    String NAME = "name";

    // import command for jee/servletcontainer command exception
    String IMPORT_COMMAND = "import";
    String IMPORT_SETTING_JEE_PORT= "jee.port";
    String IMPORT_SETTING_JEE_CONTEXT_ROOT= "jee.contextroot";

    // Client Settings
    String CLIENT_SETTINGS_PURGE_INTERVAL = "PURGE_INTERVAL";
    
    //Client Variables
    String CLIENT_SETTINGS_DEFAULT_STORAGE = "default";
    String CLIENT_SETTING_UUID_TOKEN = "uuidToken";
    String REGISTRY_STORAGE_STR = "Registry";
    String COOKIES_STORAGE_STR = "Cookie";

    //Client Stores
    String CLIENT_STORE_TYPE = "type";
    String CLIENT_STORE_TYPE_JDBC = "JDBC";
    String CLIENT_STORE_NAME = "name";
    String CLIENT_STORE_DSN = "dsn";
    String CLIENT_STORE_PURGE = "purge";
    String CLIENT_STORE_TIMEOUT = "timeout";
    String CLIENT_STORE_DESCRIPTION = "description";
    String CLIENT_STORE_DISABLE_GLOBALS = "disable_globals";
    
    // Not Supported EventGateway Types
    String NOT_SUPPORTED_EVENTGATETYPE_FMS_TYPE = "FMS";
    /**
     * The three unsupported gateway types come as pairs of a type name and its gateway class; this
     * class pairs with FMS above.
     */
    String NOT_SUPPORTED_EVENTGATETYPE_FMS_CLASS = "coldfusion.eventgateway.fms.FMSGateway";
    String NOT_SUPPORTED_EVENTGATETYPE_DATASERVICEMESSAGING_TYPE = "DataServicesMessaging";
    String NOT_SUPPORTED_EVENTGATETYPE_DATASERVICEMESSAGING_CLASS = "coldfusion.eventgateway.flex.FlexMessagingGateway";
    String NOT_SUPPORTED_EVENTGATETYPE_DATAMANAGEMENT_TYPE = "DataManagement";
    String NOT_SUPPORTED_EVENTGATETYPE_DATAMANAGEMENT_CLASS = "coldfusion.eventgateway.flex.FlexDataManagementGateway";
    
}
