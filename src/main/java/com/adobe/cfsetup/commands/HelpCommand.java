/*
 * Implements the help subcommand. It prints a table of a category's setting keys with their
 * required flag and type, one key's row, or the usage text of another subcommand. parseCommand
 * resolves the first argument to a category, or to null when it is not one. validateCommand stores
 * the optional second argument in setting. runCommand chooses between the category table and
 * subcommand usage depending on whether a category was found.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.validation.SettingValidation;
import com.adobe.cfsetup.validation.ValidationDetails;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "help", descriptionHeading = "%nDescription: ",
        customSynopsis = {"help <category>", "help <category> <setting key>", "help <command>"},
        synopsisHeading = "Usage Pattern:%n")

public class HelpCommand extends AbstractCommand {

    // Holds one or two arguments. The first is also bound separately to firstArg through index 0.
    @CommandLine.Parameters(paramLabel = "", arity = "1..2", hidden = true)
    public List<String> argList;

    @CommandLine.Parameters(index = "0", hidden = true)
    private String firstArg;

    private String setting;

    // Column width. space pads each cell up to this many characters.
    private static int SPACE_LENGTH = 50;
    private static String KEY = "Key";
    private static String USER_KEY = "Setting";
    private static String TYPE = "Type";
    private static String REQUIRED = "Required";

    @Override
    public CommandInfo parseCommand() {
        Optional<Category> op = Category.getCategory(firstArg);
        if (op.isPresent()) {
            return CommandInfo.builder().category(op.get()).build();
        } else {
            return CommandInfo.builder().category(null).build();
        }
    }

    @Override
    public boolean validateCommand() {
        boolean valid = true;
        // The second argument is checked against known keys only when the first is a category. For
        // a subcommand it is kept in setting and checked as a category name in runCommand.
        if (argList.size() > 1) {
            setting = argList.get(1);
            String userDefSetting = ProposedSetting.getInstance().getActualSetting(getCommandInfo().getCategory(), setting);
            if(getCommandInfo().getCategory() != null)
                valid = userDefSetting != null;
        }

        if(!valid)
            MessageHandler.getInstance().showError(Messages.getString("IncorrectCommandSyntax", "help"));
        return valid;
    }

    @Override
    public ExitStatus runCommand() {
        if (getCommandInfo().getCategory() != null) {
            // ANSI escape codes bold the header row, whose columns are padded to SPACE_LENGTH.
            System.out.println("\u001b[1m" + USER_KEY + space(USER_KEY.length()) + REQUIRED + space(REQUIRED.length()) + TYPE + "\u001b[0m");
            Map<String, ValidationDetails> validationDetailsMap = SettingValidation.getInstance().getcategoryValidationMap(getCommandInfo().getCategory());
            if (StringUtils.isBlank(setting)) {
                Map<String, String> settingMap = ProposedSetting.getInstance().getCategoryProposedSettingMap(getCommandInfo().getCategory());
                // Rows are sorted by the user-facing key, which is the map value. The map key is
                // the internal name used to look up ValidationDetails.
                settingMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(entry -> {
                    print(validationDetailsMap, entry.getKey(), entry.getValue());
                });
            } else {
                // validateCommand has already ensured that this key resolves to a non-null
                // internal name.
                print(validationDetailsMap, ProposedSetting.getInstance().getActualSetting(getCommandInfo().getCategory(), setting), setting);
            }
        } else {
            // A first argument that is not a category is treated as a subcommand name and looked
            // up in lower case among the registered subcommands.
            String commandName = firstArg.toLowerCase();
            if(EntryPoint.cmd.getSubcommands().get(commandName) == null){
                MessageHandler.getInstance().showError(Messages.getString("HELP.invalidCommandCategory", firstArg));
                return ExitStatus.FAIL;
            }


            if(setting != null && ! Category.getCategory(setting).isPresent()){
                MessageHandler.getInstance().showError(Messages.getString("HELP.invalidCommandCategory",setting));
                return ExitStatus.FAIL;
            }

            if (setting != null && "add".equalsIgnoreCase(commandName)) {
                // For add, the category is set as the value of its second required argument before
                // the usage message is generated.
                EntryPoint.cmd.getSubcommands().get(commandName).getCommandSpec().requiredArgs().get(1).setValue(Category.getCategory(setting).get());
            }
            MessageHandler.getInstance().showInfo(EntryPoint.cmd.getSubcommands().get(commandName).getUsageMessage());
        }
        return ExitStatus.SUCCESS;
    }

    @Override
    public Integer call() {
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    // Settings marked restricted print nothing. A key without details prints false and the default
    // string type.
    private void print(Map<String, ValidationDetails> validationDetailsMap, String actualSetting, String userkey) {
        ValidationDetails validationDetails = null;
        if(MapUtils.isNotEmpty(validationDetailsMap))
            validationDetails = validationDetailsMap.get(actualSetting);
        if (validationDetails != null && validationDetails.isRestricted())
            return;

        System.out.print(userkey + space(userkey.length()));
        String type = "string"; //string is default type
        boolean required = false;
        if(validationDetails != null){
            type = StringUtils.isBlank(validationDetails.getType()) ? "string" : validationDetails.getType().toLowerCase();
            required = validationDetails.isRequired();
        }


        System.out.println(required +  space(String.valueOf(required).length()) + type);
    }

    // Returns SPACE_LENGTH minus length spaces, or an empty string when length is 50 or more. For
    // example, Setting (length 7) gives 43 spaces.
    private String space(int length) {
        String s = "";
        for(int i =0; i<(SPACE_LENGTH-length); i++)
            s = s + " ";
        return s;
    }

    @Override
    public void reset() {
        super.reset();
        // Only setting is cleared here; argList and firstArg are not touched.
        setting = null;
    }

}
