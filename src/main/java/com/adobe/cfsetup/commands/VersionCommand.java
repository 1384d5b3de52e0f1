/*
 * Implements the "version" (alias "v") subcommand, which prints the tool's version and build
 * number to standard output and always reports success.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.Version;
import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.bean.CommandInfo;

import picocli.CommandLine;

@CommandLine.Command(name = "version", aliases = "v", customSynopsis = {"version", "v"},
         descriptionHeading = "%nDescription: ", synopsisHeading = "Usage Pattern:%n")
public class VersionCommand extends AbstractCommand {

    @Override
    public Integer call() {
        // Hands this command to the shared pipeline singleton and returns whatever exit code the
        // pipeline produces.
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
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
        // The version and build number are joined by a comma with no space between them.
        System.out.println("Version: " + Version.getVersion() + "," + Version.getBuildNo());
        return ExitStatus.SUCCESS;
    }
}
