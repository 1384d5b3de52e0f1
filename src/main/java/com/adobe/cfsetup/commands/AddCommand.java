/*
 * Implements the "add" subcommand, which adds entries or values to a settings category of a server
 * instance. call hands the command to the shared execution pipeline. parseCommand splits the
 * positional arguments into category, optional service name, key=value settings and an execution
 * path, fills keyValueMap and returns a CommandInfo. validateCommand reads that CommandInfo
 * through getCommandInfo and replaces keyValueMap with the validated values, and runCommand passes
 * the map to AddCommandService, so parsing has to fill the map before the later steps read it.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.CommandLogger;
import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.CommandHelpRenderer;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.commands.service.AddCommandService;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.validation.SettingValidation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

/**
 * Provide the add operation for categories supported by cfsetup command line utility
 *
 */
@CommandLine.Command(name = "add",
	descriptionHeading = "%nDescription: ",
	synopsisHeading = "Usage Pattern: %n ")
public class AddCommand extends AbstractCommand {

	/**
	 * Receives every positional argument, the category word at index 0 included, so the indexes
	 * used in parseCommand count from the category.
	 */
	@CommandLine.Parameters(paramLabel = "", arity = "2..*", hidden = true)
	public List<String> add;

	/**
	 * Binds the same first positional argument again, converted to a Category value.
	 */
	@CommandLine.Parameters(index = "0", hidden = true)
	private Category category;
	
	/**
	 * Maps canonical setting names to user values; made unmodifiable at the end of parseCommand,
	 * then replaced by a mutable copy of the validated values in validateCommand.
	 */
	private Map<String, Object> keyValueMap;
	
	
	@Override
	public Integer call() {
		commandName = CommandName.ADD;
		return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
	}

	@Override
	public CommandInfo parseCommand() {
		keyValueMap = new HashMap<>();
		// Only multilevel categories are accepted, plus the three named exceptions.
		if(!category.isMultiLevel() && category != Category.SOLR && category != Category.LDAPCONFIG && category != Category.SAMLCONFIG) {
			MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
			throw new CFSetupException(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
		}
		
		// A last argument without "=" is taken as the instance path; otherwise it is a setting and
		// the path comes from getExecutionPathForLambda, which may give null.
		String executionPath = add.get(add.size()-1).contains("=") ? getExecutionPathForLambda(add) : add.get(add.size()-1);
		int last = add.size()-1;
		int start =1;
		String service = null;
		// With at least three arguments, a second argument without "=" is a service name, so
		// settings start at index 2; e.g. [datasource, ds1, driver=x, /opt/cf] gives service ds1
		// and settings [driver=x].
		if(add.size() >= 3 && !add.get(1).contains("=")) {
			start = 2;
	        service = Util.trimQuotes(add.get(1));
			}
		// The last argument is dropped from the settings only when it was used as the path.
		List<String> userSetting = add.size()>2 && (executionPath!=null) ? add.subList(start, last) : add.subList(start, last+1);
		boolean error = false;
		Set<String> toBeEncryptedFields = SettingValidation.getInstance().getEncryptedFields(category);
		
		for(String s : userSetting) {
			String[] settingPair = s.split("=");
			// A key with nothing after "=" splits into one element and is rejected, as is an
			// argument with no "=".
			if(settingPair.length < 2 ) {
				MessageHandler.getInstance().showError(Messages.getString("provideArguments"));
				MessageHandler.getInstance().showError(CommandHelpRenderer.getAddHelpMessage(category));
				throw new CFSetupException(Messages.getString("invalidSettingKeyPair"));
			}
			String settingKey = settingPair[0];
			// The value is everything after the first "=", so "url=a=b" keeps the value "a=b"
			// although split cut it.
			String settingValue = Util.trimQuotes(s.substring(settingKey.length() + 1));
            String actualSetting = ProposedSetting.getInstance().getActualSetting(category, settingKey);
            if(actualSetting == null) {
				MessageHandler.getInstance().showError(Messages.getString("invalidSettingKey1", settingKey, category.name()));
				error = true;
			}
			// A repeated key is an error unless the setting is a list, where each occurrence adds
			// values.
			if(keyValueMap.get(actualSetting) != null && !SettingValidation.getInstance().getValidationDetail(category, actualSetting).isList()) {
				MessageHandler.getInstance().showError(Messages.getString("duplicateSettingkey",settingKey));
				error = true;
			}
			
			// Values of encrypted fields, and every value in the SECURITY category, are marked for
			// masking in the command log.
			if(toBeEncryptedFields.contains(actualSetting) || category == Category.SECURITY) {
				CommandLogger.encrypt(settingKey, settingValue);
			}
			if(!error) {
				if(SettingValidation.getInstance().getValidationDetail(category, actualSetting).isList()) {
					Util.parseUserList(keyValueMap, actualSetting, settingValue);
				}else {
					keyValueMap.put(actualSetting, settingValue);
				}
			}
		}

		// Errors are collected through the whole loop so every bad key is reported before parsing
		// fails.
		if(error) {
			throw new CFSetupException("Error while parsing");
		}
		keyValueMap = Collections.unmodifiableMap(keyValueMap);
		return CommandInfo.builder().category(category).executionPath(executionPath).service(service).build();
	}
	
	@Override
	public boolean validateCommand() {
		SettingValidation.getInstance().getServiceKey(category);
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
		//validate dependency
		SettingValidation.getInstance().dependencyValidation(category, keyValueMap, new HashMap<>());
		// Required fields are only checked when no service is named, that is when a new entry is
		// being created.
		boolean isReqValPresnt =  StringUtils.isNotBlank(getCommandInfo().getService()) || SettingValidation.getInstance().validateRequiredFields(category, keyValueMap);

        if(!isReqValPresnt) return false;
		// An empty result means validation failed; a present one carries the converted values that
		// replace the raw strings.
		Optional<Map<String, Object>> optionalMap = SettingValidation.getInstance().validateCommand(category, keyValueMap);
        if(optionalMap.isPresent()) {
        	keyValueMap = new HashMap<>(optionalMap.get());
			// A named service must already exist in the current settings, since values are added
			// to it.
			if(StringUtils.isNotBlank(getCommandInfo().getService()) && !this.getGenericSetting().getMap().containsKey(getCommandInfo().getService())) {
				MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", getCommandInfo().getService(), category.name()));
				return false;
			}
        }
        else {
        		return false;
        }
    	// Without a service the new entry's name must not clash with an existing one; in both
    	// cases the settings object gets the final say.
    	return  ((StringUtils.isNotBlank(getCommandInfo().getService()))
    			|| SettingValidation.getInstance().validateAddDuplicateServiceName(this.getGenericSetting(), keyValueMap))
    			&& this.getGenericSetting().validate(keyValueMap, getCommandInfo().getService());
	}

	@Override
	public ExitStatus runCommand() {
		// The setting is cast to MultilevelSetting, which the category check in parseCommand
		// relies on.
		boolean status = AddCommandService.INSTANCE.updateService((MultilevelSetting)getGenericSetting(), keyValueMap, getCommandInfo().getService(), getExecutionFile());
        if(status) {
        	MessageHandler.getInstance().showGreenAndBold(Messages.getString("addSuccess", category.name().toLowerCase()), true);
        	return ExitStatus.SUCCESS;
        }else {
        	MessageHandler.getInstance().showError(Messages.getString("addFail", category.name().toLowerCase()));
        	return ExitStatus.FAIL;
        }
	}

	/**
	 * Lets callers set the category without going through picocli parsing.
	 */
	public void setCategory(Category category) {
		this.category = category;
	}
	
}
