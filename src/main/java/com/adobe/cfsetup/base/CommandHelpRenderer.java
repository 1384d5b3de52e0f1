/*
 * Builds the text picocli shows as the description section of each subcommand's help.
 * setDescription first stores, per subcommand, a localized description followed by a usage line
 * from usageMap. render later reads that description back, and for commands with entries in the
 * static example tables it cuts off the usage part and appends examples. In those examples,
 * setting keys are replaced with user-defined names from ProposedSetting. The add command is
 * handled apart: its examples are chosen by the category given as its second required argument,
 * which render clears after use, and both usageMap and getCustomSynopsis switch to shorter forms
 * without the alias or home argument when AbstractCommand reports lambda mode.
 */
package com.adobe.cfsetup.base;

import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

/**
 * Implements picocli's help section renderer hook; all of its state is static and filled once by
 * the static initializer, so every instance shares the same example tables.
 */
public class CommandHelpRenderer implements CommandLine.IHelpSectionRenderer {
    /**
     * Lead sentence for add help; render replaces the word "category" in it with the chosen
     * category name, so the text must keep that word.
     */
    private static String prefix;
    /**
     * Example argument strings for add, keyed by category; each is written as space-separated
     * key=value tokens and rewritten by getUserDefinedExampleForAdd before display.
     */
    private static Map<Category, List<String>> addExamples;
    /**
     * Example text per command name, matched case-sensitively; keys written in braces are replaced
     * by getUserDefinedExample in render.
     */
    private static Map<String, String> commandExamples;

    @Override
    public String render(CommandLine.Help help) {
        CommandLine.Model.CommandSpec spec = help.commandSpec();
        String commandName = spec.name();
        String msg = "";
        // add is compared case-insensitively here, while the example tables below are looked up by
        // exact name.
        if("add".equalsIgnoreCase(commandName)){
          // The second required positional argument of add holds the parsed Category; when help is
          // asked for without one it is null, containsKey(null) is false, the else-if is skipped,
          // and only the prefix is shown.
          Category category = (Category) spec.requiredArgs().get(1).getValue(); 
          msg = prefix;
          if(addExamples.containsKey(category)){
                // For DATASOURCE the prefix becomes "Command to add an instance of a datasource.",
                // followed by the numbered examples.
                msg = msg.replace("category", category.name().toLowerCase());
                msg = msg + "\n" + getAddHelpMessage(category);
          }else if(category !=null){ 
                msg = Messages.getString("operationNotSupported2", category.name());
          }
          // Clears the stored category so a later render of add help without a category does not
          // reuse the value from this call.
          spec.requiredArgs().get(1).setValue(null);
        }else if (commandExamples.containsKey(commandName)) {
            // setDescription built this as description, usage label, ": " and usage line, so
            // cutting at the usage label keeps only the description and swaps the usage line for
            // the examples.
            String desc = spec.usageMessage().description()[0];
            msg = String.format(desc.substring(0, desc.indexOf(Messages.getString("usage"))) + getUserDefinedExample(commandExamples.get(commandName)) +System.lineSeparator());
        } else {
            // Commands with no example entry keep their full stored description, usage line
            // included.
            msg = spec.usageMessage().description()[0];
        }
        if("add".equalsIgnoreCase(commandName) || "delete".equalsIgnoreCase(commandName)){
            // Lists what add and delete accept: every multi-level category plus SOLR, LDAPCONFIG
            // and SAMLCONFIG, lowercased, sorted alphabetically and joined with ", ".
            String supportedCategories = StringUtils.join(Arrays.stream(Category.values()).filter(c -> c.isMultiLevel()
                    || c == Category.SOLR || c == Category.LDAPCONFIG|| c == Category.SAMLCONFIG)
                    .map(c -> c.name().toLowerCase()).sorted().collect(Collectors.toList()), ", ");
            msg += String.format(Messages.getString("supportedCategories", supportedCategories));
        }
        // The notes are appended only for add, set and import, after any category list.
        if("add".equalsIgnoreCase(commandName) || "set".equalsIgnoreCase(commandName) || "import".equalsIgnoreCase(commandName)){
            msg += String.format(Messages.getString("cfsetupNotes"));
        }
        return msg;
    }
    /**
    * Retrieves the add command specific help message
    * @param category
    * @return msg
    */

    public static String getAddHelpMessage(Category category) {
        String message = "";
        if (!addExamples.containsKey(category))
            message = Messages.getString("operationNotSupported2", category.name());
        else {
        	// Numbering starts at 1 with no space, giving "Example1: add datasource ..." then
        	// "Example2: ...", each wrapped in newlines so entries are separated by a blank line.
        	int i = 1;
            for (String example : addExamples.get(category))
                message += "\nExample"+ i++ + ": add " + category.name().toLowerCase() + " " + getUserDefinedExampleForAdd(example, category) + "\n";
        }
        return message;
    }
    
    /**
     * Populates the command help message.
     * @param commandName
     * @return message
     */
    public static String getCommandHelpMessage(String commandName) {
        StringBuilder message = new StringBuilder();
        // Returns the raw example text with braces left in place, unlike render, or an
        // invalid-command message when the name has no entry.
        if (!commandExamples.containsKey(commandName)) {
            message.append((Messages.getString("HELP.invalidCommandCategory", commandName)));
        } else {
            message.append(commandExamples.get(commandName));
        }
        return message.toString();
    }

    /**
     * Replaces each key (the text before '=' in a space-separated token) with the name
     * ProposedSetting gives for that category and key, copying everything else. For "NAME=x
     * DRIVER=y" under DATASOURCE, "NAME" collects in k, '=' emits its user-defined value then "=",
     * "x " is copied as value text, the space restores key mode, and DRIVER is handled the same
     * way.
     */
    private static String getUserDefinedExampleForAdd(String example, Category category) {
        String res = "";
        String k = "";
        // True while reading a key; only a space switches back to it, so an '=' inside a value
        // such as ou=users,dc=example is copied unchanged.
        boolean isKeyPart = true;
        for (int i = 0; i < example.length(); i++) {
            // Entered at a space or '=' that ends a key, or for any character while in value mode.
            if ( (example.charAt(i) == ' ' || example.charAt(i) == '=') || !isKeyPart ) {
                if(isKeyPart){
                    if(example.charAt(i) == '='){
                        res += ProposedSetting.getInstance().getUserDefinedValue(category, k);
                    	isKeyPart = false;
                    }
                    else
                    	res += k;
                	k = "";
                }
                res += example.charAt(i);
                if(example.charAt(i) == ' ')
                	isKeyPart = true;
                continue;
            }
            k += example.charAt(i);
        }
        // Flushes a final token that had neither '=' nor a trailing space; ending in value mode
        // leaves k empty.
        if(!StringUtils.isEmpty(k))
        	res += k;
        return res;
    }

    /**
     * Copies the text but replaces each {key} with the user-defined name for that key, always
     * looked up under DATASOURCE, and drops the braces. For "get datasource x {urlmap/port}" the
     * result is "get datasource x " followed by the value returned for "urlmap/port". Text after a
     * '{' with no closing '}' stays in k and is dropped.
     */
    public static String getUserDefinedExample(String example) {
        String res = "";
        String k = "";
        boolean iskeyPart = false;
        for (int i = 0; i < example.length(); i++) {
            if (example.charAt(i) == '}') {
                res += ProposedSetting.getInstance().getUserDefinedValue(Category.DATASOURCE, k);
                iskeyPart = false;
                k = "";
            } else if (iskeyPart) k += example.charAt(i);
            else if (example.charAt(i) == '{')
                iskeyPart = true;
            else
                res += example.charAt(i);
        }
        return res;
    }

    /**
     * Builds a new map on each call, with a raw Map type whose values are Strings; version/v,
     * exit/quit/q and clear/cls share usage lines.
     */
    public static Map usageMap() {
        Map<String, String> usage = new HashMap<String, String>();
        usage.put("help", "help [<category>|<command>]");
        usage.put("show", "show {<category>|category} [<servicename>] [<cfusionHome|aliasname>]");
        usage.put("set", "set <category> [<servicename>] <settingKey=settingVal> [<cfusionHome|aliasname>]");
        usage.put("version", "v");
        usage.put("v", "v");
        usage.put("select", "select <aliasname>");
        usage.put("deselect", "deselect");
        usage.put("import", "import <category> <jsonfile> [<jee.port=port & jee.contextroot=value>] [<aliasName|cfusionhome>]");
        usage.put("export", "export <category1,category2> <jsonfile> [<cfhome|aliasname>]");
        usage.put("get", "get <category> [<servicename>] <settingKey> [<aliasname|cfusionhome>]");
        usage.put("exit", "exit");
        usage.put("quit", "exit");
        usage.put("q", "exit");
        usage.put("clear", "cls");
        usage.put("cls", "cls");
        usage.put("which", "which");
        usage.put("delete", "delete <category> [<serviceName>] [<aliasName|cfusionHome>]");
        usage.put("alias", "alias <alias name> [<cfhome>]");
        usage.put("add", "add <category> <settingKey..>=<setting value..> ..* [<aliasName|cfusionHome>]");
        // In lambda mode the trailing alias or home argument is dropped from each form, and alias,
        // select and deselect are removed entirely.
        if (AbstractCommand.isLambdaMode()) {
            usage.put("show", "show {<category>|category} [<servicename>] ");
            usage.put("set", "set <category> [<servicename>] <settingKey=settingVal> ");
            usage.put("import", "import <category> <jsonfile> [<jee.port=port & jee.contextroot=value>]");
            usage.put("export", "export <category1,category2> <jsonfile> ");
            usage.put("get", "get <category> [<servicename>] <settingKey> ");
            usage.put("delete", "delete <category> [<serviceName>]");
            usage.put("add", "add <category> <settingKey..>=<setting value..> ..* ");
            usage.remove("alias");
            usage.remove("select");
            usage.remove("deselect");
        }
        return usage;
    }

    public static void setDescription(CommandLine cmd) {
        cmd.getSubcommands().forEach((k, v) -> {
            // Each subcommand gets one description string of the form key description message,
            // usage label, ": ", usage line, newline; render's cut at the usage label relies on
            // this exact layout.
            v.getCommandSpec().usageMessage().description(new String[]{Messages.getString(k + ".description") + Messages.getString("usage") + ": " + usageMap().get(k) + String.format("%n")});
        });
    }
    
    static{
        // Filled once when the class is loaded, so the tables exist before any render or lookup
        // reads them.
        prefix = "Command to add an instance of a category.";
        addExamples = new HashMap<>();
        // Categories with two list entries show as Example1 and Example2 in add help.
        addExamples.put( Category.SCHEDULETASK, Arrays.asList("task=cron-task start_date=20/02/2020 start_time=\"10:49:46 AM\" url=http://localhost:8500/CFIDE/administrator/ interval=ONCE", "task=cron-task start_date=20/02/2020 start_time=\"10:49:46 AM\" url=http://localhost:8500/CFIDE/administrator/ "));
    	addExamples.put( Category.DATASOURCE, Arrays.asList("NAME=cfartgallery DRIVER=\"APACHE DERBY EMBEDDED\" urlmap/database=C:\\ColdFusion2021\\db\\cfartgallery urlmap/isnewdb=false", "NAME=oracle_db DRIVER=oracle urlmap/SID=sid urlmap/host=localhost urlmap/port=1655 username=cfuser password=cf123") );
        addExamples.put( Category.REST, Arrays.asList("rootPath=C:\\ColdFusion2021\\portfolio mapping=portfolio isDefault=false host=localhost") );
        addExamples.put( Category.PROBE, Arrays.asList("name=aProbe URL=http://localhost:8503/probe.cfm INTERVAL=3600 START_TIME='10:00 AM'") );
        addExamples.put( Category.WEBSERVICE, Arrays.asList("name=weather-forecast authtype=NONE version=2  url=http://wsf.cdyne.com/WeatherWS/Weather.asmx?WSDL") );
        addExamples.put( Category.MAPPING, Arrays.asList("virtual=/CFIDE physical=M:\\cfusion\\wwwroot\\CFIDE\\"));
        addExamples.put( Category.EVENTGATEWAYINSTANCE, Arrays.asList("GATEWAYID=dummy_gateway_id MODE=MANUAL TYPE=instancetype CFCPATHS=cfclocation CONFIGURATIONPATH=cfg_path"));
        addExamples.put( Category.EVENTGATEWAYTYPE, Arrays.asList("CLASS=<locationOfClass> DESCRIPTION=\"description goes here\" TYPE=EVENTTYPE STARTTIMEOUT=25.0 KILLONTIMEOUT=false"));
        addExamples.put( Category.PDFSERVICE, Arrays.asList("name=pdfsvc islocal=false hostname=10.10.31.5 port=8991 weight=1 ishttps=false isenabled=true "));
        addExamples.put( Category.NOSQL, Arrays.asList("name=datasourceName host=host type=mongodb"));
        addExamples.put( Category.SOLR, Arrays.asList("language name=Italian suffix=it"));
        addExamples.put( Category.CUSTOMTAG, Arrays.asList("customTagPath=C:\\ColdFusion\\tag\\folder\\path"));
        addExamples.put( Category.JVM, Arrays.asList("jvmArgs=<string_to_be_appended_in_jvmargs>"));
        addExamples.put( Category.SPCONFIGURATION, Arrays.asList("name=new_sp acsUrl=http:\\acsurl.com signKeystorePassword=pass entityId=eid"));
        addExamples.put( Category.CLOUDCREDENTIAL, Arrays.asList("vendorName=vname alias=aliasname region=\"us-east-1a\" ") );
        addExamples.put( Category.CLOUDCONFIGURATION, Arrays.asList("alias=aliasname serviceName=serviceName "));
        addExamples.put(Category.IDPCONFIGURATION, Arrays.asList("name=idp_with_url description=\"description here\" signRequests=false encryptRequests=false metadataUrl=https://metadata.url","name=idp_with_file description=\"description here\" signRequests=false encryptRequests=false metadataFilePath=metadataPath.xml") );
        addExamples.put(Category.USER, Arrays.asList("username=dummy_user description='a new user' password=pass"));
        addExamples.put(Category.SANDBOX, Arrays.asList("directory=M:\\cfusion\\dir java.io.FilePermission=rwx:M:\\cfusion\\a.cfm"));
        addExamples.put(Category.LDAPCONFIG, Arrays.asList("host=localhost port=10389 userBaseContext=ou=users,dc=example,dc=com groupBaseContext=ou=groups,dc=example,dc=com usernameAttr=uid groupnameAttr=cn timeout=1000","host=localhost port=10389 userBaseContext=ou=users,dc=example,dc=com groupBaseContext=ou=groups,dc=example,dc=com usernameAttr=uid groupnameAttr=cn timeout=1000 credentials=userbindDN;password"));
        addExamples.put(Category.SAMLCONFIG, Arrays.asList("idpName=idp spName=sp groupName=groupName"));
        addExamples.put(Category.CLIENTVARIABLE, Arrays.asList("name=datasourceName description='JDBC datasource based client store' timeout=10 disable_globals=true"));
        addExamples.put(Category.MCPSERVER, Arrays.asList("name=travel-mcp-1.0 url=http://localhost:8080", "name=my-mcp command=npx args=-y,mcp-server"));
        addExamples.put(Category.CHATMODEL, Arrays.asList("alias=mygpt PROVIDER=openai MODELNAME=gpt-4 APIKEY=your-api-key-here", "alias=claude PROVIDER=anthropic MODELNAME=claude-3-sonnet APIKEY=your-api-key-here TEMPERATURE=0.7 MAXTOKENS=4096"));
        commandExamples = new HashMap<>();
        // A command name without an entry here, such as "clear", falls back to the plain stored
        // description in render.
        commandExamples.put("help", "\nExample 1: help datasource\nExample 2: help datasource {urlmap/port}");
        commandExamples.put("get", "\nExample 1: get datasource datasourcename {urlmap/port}\nExample 2: get debug ajax_enabled\nExample 3: get clientvariable purgeintervalinminutes\nExample 4: get mcpserver value\nExample 5: get mcpserver travel-mcp-1.0 value\nExample 6: get mcpserver travel-mcp-1.0 url");
        commandExamples.put("set", "\nExample 1: set datasource datasourcename {urlmap/port}=3161 \nExample 2: set datasource cfartgallery {urlmap/port}=3161 {timeout}=10\nExample 3: set debug ajax_enabled=true\nExample 4: set clientvariable clientstore=cookie\nExample 5: set clientvariable cookie purgeDataUnvisitedForDays=80\nExample 6: set mcpserver value=<json>  (whole JSON object: server names to config)\nExample 7: set mcpserver travel-mcp-1.0 url=http://newhost:8080\n");
        commandExamples.put("select", "\nExample: select cfusion\n");
        commandExamples.put("deselect", "\nExample: deselect\n");
        commandExamples.put("alias", "\nExample 1: alias cfusion /opt/coldfusion2021/cfusion\nExample 2: alias -u cfusion /opt/coldfusion2021/cfusion1\nExample 3: alias -d cfusion");
        commandExamples.put("show", "Example 1: show datasource \nExample 2: show datasource datasourcename\nExample 3: show runtime \nExample 4: show category \nExample 5: show clientvariable \nExample 6: show clientvariable clientstorename \nExample 7: show mcpserver \n");
        commandExamples.put("version", "\nExample 1: version \nExample 2: v");
        commandExamples.put("which", "\nExample 1: which");
        commandExamples.put("exit", "\nExample 1: exit \nExample 2: quit\nExample 3: q");
        commandExamples.put("cls", "\nExample 1: cls \nExample 2: clear");
        commandExamples.put("export", "Example: export runtime runtime.json cfusion \n");
        commandExamples.put("import", "Example 1: import runtime runtime.json cfusion \nExample 2: import probe probe.json jee.port=8080 jee.contextroot=cfusion cfusion \n");
        commandExamples.put("delete", "Example 1: delete datasource datasourcename \nExample 2: delete jvm <string_occurence_to_be_removed_from_jvmargs> \nExample 3: delete solr language Greek  \nExample 4: delete document local \nExample 5: delete ldapconfig default \nExample 6: delete samlconfig default \nExample 7: delete clientvariable clientstorename \nExample 8: delete mcpserver travel-mcp-1.0");
    }
    
    /**
     * Lambda mode drops the alias or home argument, lists alias but not "show alias", and matched
     * cases return fixed-size lists from Arrays.asList while unmatched names get a new empty
     * LinkedList.
     */
    public static List<String> getCustomSynopsis(String commandName) {
		if (AbstractCommand.isLambdaMode()) {
		    switch (commandName) {
		        case "get":
		        	return Arrays.asList("get <category> <settingKey> ", "get <category> <servicename> <settingKey> ");
		        case "set":
		            return Arrays.asList("set category <settingKey=settingValue> ", "set category <servicename> <settingKey=settingValue> ");
		        case "add":
		            return Arrays.asList("add <category> <settingKey1>=<setting value1> <settingKey..>=<setting value..> ..* ");
		        case "delete":
		            return Arrays.asList("delete <category> <servicename>", "delete <category> <servicename> ");
		        case "export":
		        	return Arrays.asList("export <category> <jsonfile> ", "export <category1,category2> <jsonfile> ", "export all <jsonfile> ");            
		        case "import":
		        	return Arrays.asList("import <category> <jsonfile> [<jee.port=port & jee.contextroot=value>]", "import <category1,category2> <jsonfile> [<jee.port=port & jee.contextroot=value>]", 
		        	"import all <jsonfile> [<jee.port=port & jee.contextroot=value>]");
		        case "show":
		            return Arrays.asList("show <category> <servicename>", "show <category>", "show all ", "show category");            
		        case "alias":
		            return Arrays.asList("alias <alias name> <cfhome>", "alias -[d | delete] <alias name>", "alias -[u | update] <alias name> <cfhome>");
		        default:
		            return new LinkedList<>();
		    }
		} else {
			switch (commandName) {
		        case "get":
		        	return Arrays.asList("get <category> <settingKey> [<aliasName>|<cfhome>]", "get <category> <servicename> <settingKey> [<aliasName>|<cfhome>]");
		        case "set":
		            return Arrays.asList("set category <settingKey=settingValue> [<aliasName>|<cfhome>]", "set category <servicename> <settingKey=settingValue> [<aliasName>|<cfhome>]");
		        case "add":
		            return Arrays.asList("add <category> <settingKey1>=<setting value1> <settingKey..>=<setting value..> ..* [<aliasName>|<cfhome>]");
		        case "delete":
		            return Arrays.asList("delete <category> <servicename>", "delete <category> <servicename> [<aliasName>|<cfhome>]");
		        case "export":
		        	return Arrays.asList("export <category> <jsonfile> [<aliasName>|<cfhome>]", "export <category1,category2> <jsonfile> [<aliasName>|<cfhome>]", "export all <jsonfile> [<aliasName>|<cfhome>]");            
		        case "import":
		        	return Arrays.asList("import <category> <jsonfile> [<jee.port=port & jee.contextroot=value>] [<aliasName>|<cfhome>]", "import <category1,category2> <jsonfile> [<jee.port=port & jee.contextroot=value>] [<aliasName>|<cfhome>]", 
		        			"import all <jsonfile> [<jee.port=port & jee.contextroot=value>] [<aliasName>|<cfhome>]");
		        case "show":
		            return Arrays.asList("show <category> <servicename> [<cfhome>|<aliasName>]", "show <category> [<cfhome>|<aliasName>]", "show all [<cfhome>|<aliasName>]", "show alias", "show category");            
		        default:
		            return new LinkedList<>();
		    }
		}
	}
}
