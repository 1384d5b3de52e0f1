/*
 * Implements the "which" subcommand, which prints the JVM's working directory (the user.dir system
 * property) and always reports success.
 */
package com.adobe.cfsetup.commands;

import com.adobe.cfsetup.base.CommandExecutionPipeline;
import com.adobe.cfsetup.base.ExitStatus;
import com.adobe.cfsetup.bean.CommandInfo;

import picocli.CommandLine;

@CommandLine.Command(name = "which")
public class WhichDirCommand extends AbstractCommand {
    @Override
    public Integer call() {
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    /**
     * The command declares no options, so parsing builds an empty CommandInfo and validation
     * always passes.
     */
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
        System.out.println(System.getProperty("user.dir"));
        return ExitStatus.SUCCESS;
    }
}
