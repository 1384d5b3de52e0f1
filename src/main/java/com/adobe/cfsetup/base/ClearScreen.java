package com.adobe.cfsetup.base;

import com.adobe.cfsetup.bean.CommandInfo;
import com.adobe.cfsetup.commands.AbstractCommand;

import org.jline.reader.impl.LineReaderImpl;

import picocli.CommandLine;

/**
 * The cls command (alias clear): clears the shell's screen.
 */
@CommandLine.Command(name = "cls", aliases = "clear", descriptionHeading = "%nDescription: ")
public class ClearScreen extends AbstractCommand {

    @Override
    public Integer call() {
        // Runs through the shared pipeline, which gives back this command's result code.
        return CommandExecutionPipeline.PIPELINE.submitToPipeline(this);
    }

    @Override
    public CommandInfo parseCommand() {
        // cls takes no options or arguments, so the command info is empty.
        return CommandInfo.builder().build();
    }

    @Override
    public boolean validateCommand() {
        return true;
    }

    @Override
    public ExitStatus runCommand() {
        // A terminal that cannot clear (e.g. a dumb one) gets a new line instead.
        LineReaderImpl reader = EntryPoint.getCommand().getReader();
        reader.clearScreen();
        // Flushed so the clear reaches the screen now rather than with later output.
        reader.getTerminal().flush();
        return ExitStatus.SUCCESS;
    }
}
