/*
 * Clears the currently selected instance through the "deselect" subcommand. call submits it to the
 * shared pipeline. Parsing and validation accept everything, and runCommand maps the boolean from
 * deselectInstance to an exit status.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.base.SettingFactory;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.external.RegisterInstanceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "deselect", descriptionHeading = "%nDescription: ",
  customSynopsis = DeselectCommand.DESELECT_COMMAND,
  synopsisHeading = "Usage Pattern:%n")
public class DeselectCommand extends AbstractCommand {
    private static final Logger logger = LoggerFactory.getLogger(DeselectCommand.class);
    public static final String DESELECT_COMMAND = "deselect";

    @Override
    public Integer call() {
      return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    /**
     * Arity 0 means this hidden parameter consumes no values; the command takes no arguments.
     */
    @CommandLine.Parameters(
      paramLabel = "", arity = "0",
      hidden = true
    )
    public boolean deselect;

    /**
     * Returns false only when clearing throws; a missing selection still counts as success.
     */
    private boolean deselectInstance() {
      RegisterInstanceImpl regImpl = RegisterInstanceImpl.getInstance();
      String instanceHome = regImpl.getSelectedInstPath();
      if(instanceHome != null) {
        try {
          // Empties the shared SettingFactory.factories collection before the registry drops the
          // selection.
          SettingFactory.factories.clear();
          regImpl.deselectInstance();
          return true;
        } catch (Exception e) {
          logger.error("Error delecting alias", e);
          return false;
        }
      }
      // With no instance selected, a warning is shown and true is still returned.
      MessageHandler.getInstance().showWarning( Messages.getString("DESELECT.noAliasWasSelected"));
      return  true;
    }

    @Override
    public CommandInfo parseCommand() {
      return CommandInfo.builder().build();
    }

    @Override
    public boolean validateCommand() {
      return true;
    }

    @Override
    public ExitStatus runCommand() {
      boolean status = deselectInstance();
      return status ? ExitStatus.SUCCESS : ExitStatus.FAIL;
    }
  }
