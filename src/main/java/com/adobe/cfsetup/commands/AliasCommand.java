/*
 * Registers, updates or deletes an alias that names a CF home directory, as the picocli "alias"
 * subcommand. call hands the command to the shared execution pipeline. parseCommand fills alias
 * and cfHomePath from the positional arguments, and validateCommand and runCommand read them, so
 * parsing has to come first. The -u and -d flags pick the mode. RegisterInstanceImpl both looks up
 * existing aliases and performs the change.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.EntryPoint;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(
  name = "alias",
  descriptionHeading = "%nDescription: ",
  synopsisHeading = "Usage Pattern:%n")
public class AliasCommand extends AbstractCommand {
  private static final Logger logger = LoggerFactory.getLogger(AliasCommand.class);
  public static final String ALIAS_COMMAND = "alias";

  /**
   * Picocli accepts one or two values here; parseCommand checks the exact count each mode needs.
   */
  @CommandLine.Parameters(
    paramLabel = "alias",
    arity = "1..2",
    hidden = true
  )
  private List<String> args;

  @CommandLine.Option(
    names = {"-u", "-U"},
    description = "If alias already exits, it will update existing alias"
  )
  private boolean update;


  @CommandLine.Option(
    names = {"-d", "-D"},
    description = "It will delete existing alias"
  )
  private boolean delete;

  /**
   * Both stay unset until parseCommand runs; cfHomePath stays null in delete mode.
   */
  private String alias;
  private String cfHomePath;

  @Override
  public CommandInfo parseCommand() {
    // Update and delete exclude each other; returning null stops the command before validation.
    if(update && delete) {
      MessageHandler.getInstance().showError(Messages.getString("ALIAS.chooseUpdateOrDelete"));
      return null;
    }
    // Shows usage when the argument count does not fit the mode: delete takes exactly one, the
    // others two. Parsing continues afterwards unless a required second argument is missing.
    EntryPoint.cmd.getSubcommands().entrySet()
    .stream()
    .filter(e -> (delete && args.size() > 1) || (!delete && (args.size() == 1)))
    .filter(e -> e.getKey().equalsIgnoreCase(ALIAS_COMMAND))
    .findFirst()
    .ifPresent(e -> {
      MessageHandler.getInstance().showError(Messages.getString("provideArguments"));
      if(!EntryPoint.isNonInteractive)
        e.getValue().usage(System.out);
    });

    // With a single argument and no -d there is no home path, so the command stops here.
    if(!delete && args.size() < 2)
      return null;
    // The alias is always the first argument; only register and update read a second one as the
    // home path.
    alias = args.get(0);
    if(!delete)
      cfHomePath = args.get(1);
    return CommandInfo.builder().build();
  }

  @Override
  public boolean validateCommand() {
    // Delete mode skips this check because cfHomePath was never set for it.
    if(!delete && !Util.validCFHome(new File(cfHomePath))) {
      MessageHandler.getInstance().showError(Messages.getString("invalidCF"));
      return false;
    }

    // Only a brand-new alias must be alphanumeric, so "cf2023" passes and "my-cf" fails; update
    // and delete instead need the alias to exist already.
    if(!delete && !update && !Pattern.matches("[a-zA-Z0-9]+", alias)) {
      MessageHandler.getInstance().showError(Messages.getString("alphaNumericAliasOnly"));
      return false;
    }

    // Both update and delete work on an alias that must already be in the registry map.
    if(( delete || update ) && RegisterInstanceImpl.getAliasFromMap(alias) == null) {
      MessageHandler.getInstance().showError(Messages.getString("provideValidAlias"));
      return false;
    }

    return true;
  }

  @Override
  public ExitStatus runCommand() {
    boolean status;
    try {
      if(!delete) {
        // The update flag is passed through so registration can replace an existing alias.
        status = RegisterInstanceImpl.getInstance().registerInstance(cfHomePath, alias, update);
      } else {
        status = RegisterInstanceImpl.getInstance().deleteAlias(alias);
      }
      return status ? ExitStatus.SUCCESS : ExitStatus.FAIL;
    } catch(Exception e) {
      // A thrown error is logged and rethrown as CFSetupException, so the caller sees an exception
      // rather than a FAIL status.
      logger.error("Alias registration error : ", e);
      throw new CFSetupException(e.getLocalizedMessage(), e);
    }
  }

  @Override
  public Integer call() {
    return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
  }
}
