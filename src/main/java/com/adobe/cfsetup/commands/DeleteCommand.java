/*
 * Implements the "delete" subcommand, which removes a whole service entry or chosen list values
 * from a settings category. parseCommand reads the service name, an optional instance path at the
 * end and key=value pairs between them into keyValueMap, then returns a CommandInfo.
 * validateCommand checks the instance, that the settings object supports deletion and that the
 * service exists, then swaps keyValueMap values for their validated forms. runCommand passes the
 * map and service to the settings object's deleteService, and reset clears the parsed state for
 * reuse.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.CommandHelpRenderer;
import com.adobe.cfsetup.base.DeleteSupportedSettings;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.adobe.cfsetup.validation.SettingValidation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import picocli.CommandLine;

/**
 * Provide the delete operation for categories supported by cfsetup command line utility
 *
 */
@CommandLine.Command(name = "delete", descriptionHeading = "%nDescription: ", synopsisHeading = "Usage Pattern:%n")
public class DeleteCommand extends AbstractCommand {

	/**
	 * Receives all positional arguments, the category word at index 0 included.
	 */
	@CommandLine.Parameters(paramLabel = "", arity = "2..*", hidden = true)
	public List<String> delete;

	@CommandLine.Parameters(index = "0", hidden = true)
	private Category category;

	private String name;
	private List<String> subServices;
	/**
	 * Maps canonical setting names to the values to remove; a bare key ends up with an
	 * empty-string value.
	 */
	private Map<String, List> keyValueMap;

	@Override
	public Integer call() {
		commandName = CommandName.DELETE;
		return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
	}

	@Override
	public CommandInfo parseCommand() {
		subServices = new ArrayList<>();
		keyValueMap = new HashMap<>();
		boolean error = false;
		String service = Util.trimQuotes(delete.get(1));
		// SECURITY has no service level, so a key=value in second position is a setting and
		// parsing starts at index 1.
		if(category == Category.SECURITY && service.contains("=")) {
			service = null;
		}
		String executionPath = null;
		int lastIndex = delete.size()-1;
		String lastArg = delete.get(delete.size()-1);
		// The last argument is the path when it is a registered alias or a valid install
		// directory; otherwise the lambda instance home is tried, and either way that argument is
		// kept out of the settings.
		if(RegisterInstanceImpl.getInstance().isAlias(lastArg) || Util.validCFHome(new File(lastArg))){
			executionPath = delete.get(delete.size()-1);
			lastIndex = lastIndex - 1;
		}else {
			String instanceHome = getExecutionPathForLambda();
			if (instanceHome != null) {
				executionPath = instanceHome;
				lastIndex = lastIndex - 1;
			}
		}
		// A path containing "=" was really a setting, so it goes back into the loop's range.
		if(executionPath!= null && executionPath.contains("=")) {
			executionPath = null;
			lastIndex = delete.size()-1;
		}
		int i = category == Category.SECURITY && service == null ? 1:2;
		for(; i<= lastIndex; i++) {
			String s = delete.get(i);
			String[] settingPair = s.split("=");
			// These four categories allow a bare key without "="; e.g. "user1" gives key user1 and
			// value "".
			if(settingPair.length < 2 && category != Category.USER && category != Category.SANDBOX && category != Category.LDAPCONFIG && category != Category.SAMLCONFIG) {
				MessageHandler.getInstance().showError(Messages.getString("provideArguments"));
				MessageHandler.getInstance().showError(CommandHelpRenderer.getAddHelpMessage(category));
				throw new CFSetupException(Messages.getString("invalidSettingKeyPair"));
			}
			String settingKey = settingPair[0];
			String settingValue = settingPair.length >= 2 ? Util.trimQuotes(s.substring(settingKey.length() + 1)) : "";
            String actualSetting = ProposedSetting.getInstance().getActualSetting(category, settingKey);
            if(actualSetting == null) {
				MessageHandler.getInstance().showError(Messages.getString("invalidSettingKey1", settingKey, category.name()));
				error = true;
			}
			// SOLR only lets the "name" setting be deleted.
			if(category == Category.SOLR && !"name".equalsIgnoreCase(actualSetting)) {
				MessageHandler.getInstance().showError(Messages.getString("deleteSubCategoryError", settingKey));
				error = true;
			}
			// Other categories only let values be removed from list settings, not scalar ones.
			if(category != Category.SOLR && !SettingValidation.getInstance().getValidationDetail(category, actualSetting).isList()) {
				MessageHandler.getInstance().showError(Messages.getString("deleteListSettingsOnly"));
				error = true;
			}
			if(!error) {
					Util.parseUserList(keyValueMap, actualSetting, settingValue);
			}

			// Unlike add, the first bad argument ends parsing at once.
			if(error) {
				throw new CFSetupException("Error while parsing");
			}
		}
		return CommandInfo.builder().category(category).executionPath(executionPath).service(service).build();
	}

	@Override
	public boolean validateCommand() {
		if(!super.isCategoryAllowed(category)) {
			MessageHandler.getInstance().showError(Messages.getString("disabledForServerless"));
			return false;
		}

		if(!Util.validateExecutionPath(getExecutionFile())) {
			MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
			return false;
		}

		if(Objects.isNull(getGenericSetting())) {
			MessageHandler.getInstance().showError(Messages.getString("invalidInstance"));
			throw new CFSetupException(Messages.getString("invalidInstance"));
		}
		if(!(getGenericSetting() instanceof DeleteSupportedSettings))
		{
			MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
			throw new CFSetupException(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
		}
		Map<String, ?> map = getGenericSetting().getMap();
		// JVM, SECURITY, LDAPCONFIG, SAMLCONFIG and CLIENTVARIABLE skip the existence check;
		// CUSTOMTAG matches the service against the map's values ignoring case, SANDBOX goes
		// through getSandboxMap, and any category also passes when the service is a map key.
		boolean isServicePresent = ( Category.JVM == category || Category.SECURITY == category || Category.LDAPCONFIG == category || Category.SAMLCONFIG == category || Category.CLIENTVARIABLE == category || (category == Category.CUSTOMTAG && map.entrySet().stream().anyMatch(e -> ((String)e.getValue()).equalsIgnoreCase(getCommandInfo().getService()))
		||(category == Category.SANDBOX && Util.getSandboxMap((Map)map, getCommandInfo().getService())!=null)|| map.containsKey(getCommandInfo().getService())));
		if(!isServicePresent) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", getCommandInfo().getService(), category.name()));
			return false;
		}
		if(MapUtils.isNotEmpty(keyValueMap)) {
			 	Map<String, Object> kvMap = new HashMap<String, Object>();
			 	for(Map.Entry<String, List> entry: keyValueMap.entrySet()) {
	                String k = entry.getKey();
                    List v = entry.getValue();
                    // Lists holding only an empty string, as bare keys give, are kept out of
                    // validation and keep their raw value.
                    if(v.size() == 1 && v.contains(""))continue;
                    kvMap.put(k, v);
	            }if(category != Category.SOLR) {
	            Optional<Map<String, Object>> optionalMap = SettingValidation.getInstance().validateCommand(category, kvMap);
	  			if(!optionalMap.isPresent())return false;
	  			else kvMap = new HashMap<>(optionalMap.get());
	            }
	            // Only keys that came back from validation get their converted lists; the others
	            // stay as parsed.
	            for(Map.Entry<String, List> entry : keyValueMap.entrySet()) {
	            	if(kvMap.containsKey(entry.getKey())) keyValueMap.put(entry.getKey(), (List)kvMap.get(entry.getKey()));
	            }
		}
		return true;
	}

	@Override
	public ExitStatus runCommand() {
		// The cast relies on the instanceof check in validateCommand.
		boolean status = ((DeleteSupportedSettings)getGenericSetting()).deleteService( keyValueMap, getCommandInfo().getService());
		if(status) {
			MessageHandler.getInstance().showGreenAndBold(Messages.getString("deleteSuccess"));
			return ExitStatus.SUCCESS;
		}else {
			MessageHandler.getInstance().showError(Messages.getString("deleteFail"));
			return ExitStatus.FAIL;
		}
	}

	@Override
	public void reset() {
		// keyValueMap and subServices are not cleared here because parseCommand recreates them.
		super.reset();
		name = null;
		category = null;
		delete = null;
	}

	public String getName() {
		return name;
	}

	public List<String> getSubServices() {
		return subServices;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
}
