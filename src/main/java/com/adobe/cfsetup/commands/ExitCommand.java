/*
 * Ends the process when the user types exit, quit or q. call prints a farewell and submits the
 * command to the pipeline, whose runCommand calls System.exit(0).
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.constants.Messages;

import picocli.CommandLine;

@CommandLine.Command(name = "exit", descriptionHeading = "%nDescription: ", aliases = {
	"quit", "q"
})
public class ExitCommand extends AbstractCommand {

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
    System.exit(0);
    // System.exit does not return normally, so this line only satisfies the return type.
    return ExitStatus.SUCCESS;
  }

  @Override
  public Integer call() {
    // The farewell is shown here because runCommand ends the JVM.
    MessageHandler.getInstance().showInfo(Messages.getString("BYE"));
    return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
  }

}
