/*
 * Starts the cfsetup command-line shell. main loads the log4j configuration, the proposed-settings
 * JSON and the registered aliases from the config home. It then builds a picocli CommandLine with
 * its subcommands, help renderers, colour scheme and parameter-error handler, and wires a JLine
 * reader that completes from the picocli spec. With arguments it runs one command and exits with
 * its code. Without arguments it prints usage and loops through takeInput until end of input or a
 * confirmed Ctrl-C. The static cmd, the command singleton, the isNonInteractive flag and
 * userSettingMap are public statics that other code can read.
 */
package com.adobe.cfsetup.base;

import com.adobe.cfsetup.CommandLogger;
import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.AddCommand;
import com.adobe.cfsetup.commands.AliasCommand;
import com.adobe.cfsetup.commands.DeleteCommand;
import com.adobe.cfsetup.commands.DeselectCommand;
import com.adobe.cfsetup.commands.ExitCommand;
import com.adobe.cfsetup.commands.ExportCommand;
import com.adobe.cfsetup.commands.GetCommand;
import com.adobe.cfsetup.commands.HelpCommand;
import com.adobe.cfsetup.commands.ImportCommand;
import com.adobe.cfsetup.commands.SelectCommand;
import com.adobe.cfsetup.commands.SetCommand;
import com.adobe.cfsetup.commands.ShowCommand;
import com.adobe.cfsetup.commands.VersionCommand;
import com.adobe.cfsetup.commands.WhichDirCommand;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.adobe.cfsetup.json.JsonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.fusesource.jansi.AnsiConsole;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultParser;
import org.jline.reader.impl.LineReaderImpl;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.shell.jline3.PicocliJLineCompleter;

@CommandLine.Command(name = "", optionListHeading = "%nOptions:%n",
        footer = "", sortOptions = false)
public class EntryPoint {

    /**
     * Assigned only through setReader in main, so getReader returns null until main has built the
     * reader.
     */
    LineReaderImpl reader;
    PrintWriter out;

    /**
     * The root picocli command line, assigned in main; it stays null if main has not run.
     */
    public static CommandLine cmd;

    public LineReaderImpl getReader() {
        return reader;
    }

    /**
     * Eagerly created singleton that main passes to picocli as the root command object.
     */
    private static EntryPoint command = new EntryPoint();

    /**
     * Set to true in main when any argument is given; it selects the dumb terminal and the
     * one-shot execution path.
     */
    public static boolean isNonInteractive = false;
    public static boolean isSilent = false;

    public static EntryPoint getCommand() {
        return command;
    }

    /**
     * The cast requires the builder to return a LineReaderImpl, otherwise a ClassCastException is
     * thrown; the terminal's writer is kept in out.
     */
    private void setReader(LineReader reader) {
        this.reader = (LineReaderImpl) reader;
        out = reader.getTerminal().writer();
    }

    private static final Logger logger = LoggerFactory.getLogger(EntryPoint.class);
    public static final String PROMPT = "cfsetup";

    /**
     * Replaced as a whole by readProposedSettings at startup, before any command runs.
     */
    public static HashMap<String, String> userSettingMap = new HashMap<>();

    public static void main(String[] args) {

        String logProps = System.getProperty("log4j.configuration");
        PropertyConfigurator.configure(logProps);
        // Loaded first; a missing or unparsable file ends the process with status 1 before the
        // shell starts.
        readProposedSettings(Util.getConfigHome());
        registerFromFile(Util.getConfigHome() + File.separator + "registeredAlias.json");

        // On Windows, AnsiConsole is installed so that the colour markup used in prompts and help
        // is rendered.
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("win");

        try {
            if (windows) AnsiConsole.systemInstall();

            cmd = new CommandLine(command);
            addSubcommands(cmd);

            cmd.setCaseInsensitiveEnumValuesAllowed(true);
            cmd.setUsageHelpWidth(106);
            cmd.setResourceBundle(Messages.isJaLocale() ? Messages.jaBundle : Messages.enBundle);
            CommandHelpRenderer helpRenderer = new CommandHelpRenderer();
            // Only subcommands that are already registered get the custom description renderer, so
            // addSubcommands must run before this line.
            cmd.getSubcommands().forEach((k, v) -> v.getHelpSectionMap().put("description", helpRenderer));

            final CommandLine.Help.ColorScheme colorScheme = new CommandLine.Help.ColorScheme.Builder()
                    .commands(CommandLine.Help.Ansi.Style.bold, CommandLine.Help.Ansi.Style.bg_green)
                    .options(CommandLine.Help.Ansi.Style.bg_red)
                    .parameters(CommandLine.Help.Ansi.Style.fg_yellow)
                    .optionParams(CommandLine.Help.Ansi.Style.italic)
                    .build();

            cmd.setColorScheme(colorScheme);
            CommandHelpRenderer.setDescription(cmd);


            // Every branch of this handler returns 0, and picocli returns the handler's value from
            // execute. In one-shot mode System.exit therefore receives 0 even on a parse error;
            // the failure is only reported through Util.showExitMessage.
            cmd.setParameterExceptionHandler((ex, arg) -> {
                CommandLine currcmd = ex.getCommandLine();

                // Bad arguments to help print the root usage instead of an error.
                if ("help".equalsIgnoreCase(currcmd.getCommandName())) {
                    cmd.usage(System.out, colorScheme);
                    return 0;
                }
                boolean isAdd = "add".equalsIgnoreCase(currcmd.getCommandName());
                if (isAdd) {
                    // For add, the second required positional is read as a Category; a category
                    // that is single-level and not SOLR is reported as unsupported, and the value
                    // is cleared on the spec, which is reused for later lines in the shell.
                    Category category = (Category) currcmd.getCommandSpec().requiredArgs().get(1).getValue();
                    if (category != null && !category.isMultiLevel() && category != Category.SOLR && isAdd) {
                        MessageHandler.getInstance().showError(Messages.getString("operationNotSupported2", category.name().toLowerCase()));
                        currcmd.getCommandSpec().requiredArgs().get(1).setValue(null);
                        Util.showExitMessage(ExitStatus.FAIL);
                        return 0;
                    }
                }
                // Any other parameter error shows a generic message followed by the usage of the
                // failing subcommand.
                MessageHandler.getInstance().showError(Messages.getString("provideArguments"));

                MessageHandler.getInstance().showInfo(currcmd.getUsageMessage());
                Util.showExitMessage(ExitStatus.FAIL);
                return 0;
            });


            String prompt = "cfsetup>";
            // Wraps the prompt in bold blue markup; AUTO emits ANSI codes only when the terminal
            // supports them.
            prompt = CommandLine.Help.Ansi.AUTO.string("@|bold,blue, {content}|@").replace("{content}", prompt);

            InputStream inputStream = System.in;
            // Any argument at all switches to one-shot mode.
            if (args.length > 0) {
                isNonInteractive = true;
            }


            Terminal terminal;
            // One-shot runs use a dumb terminal; in both modes Ctrl-C reaches readLine and
            // surfaces as a UserInterruptException.
            if (isNonInteractive) {
                terminal = TerminalBuilder.builder()
                        .system(true)
                        .jna(true)
                        .dumb(true)
                        .signalHandler(Terminal.SignalHandler.SIG_IGN)
                        .build();
            } else {
                terminal = TerminalBuilder.builder()
                        .system(true)
                        .jna(true)
                        .signalHandler(Terminal.SignalHandler.SIG_IGN)
                        .build();
            }

            DefaultParser parser = new DefaultParser();
            // With no escape characters, backslashes reach commands unchanged, so a Windows path
            // such as C:\dir stays intact.
            parser.setEscapeChars(null);
            // Completion is driven by the root command spec, so subcommand names and options
            // tab-complete.
            LineReader reader = LineReaderBuilderAdobe.builder()
                    .terminal(terminal)
                    .completer(new PicocliJLineCompleter(cmd.getCommandSpec()))
                    .parser(parser)
                    .build();
            // The reader is stored before any command executes, so commands can reach it through
            // getCommand().getReader().
            command.setReader(reader);

            if (isNonInteractive) {
                // One-shot mode never reaches the loop, because the process exits with picocli's
                // return code.
                System.exit(cmd.execute(args));
            } else {
                cmd.usage(System.out, colorScheme);
            }

            // takeInput only leaves by exception or exit; after a Ctrl-C that the user declines,
            // this loop starts it again.
            while (true) {
                try {
                    takeInput(inputStream, prompt, cmd, reader);

                } catch (UserInterruptException e) {
                    logger.error(e.getPartialLine(), e);
                    String answer = reader.readLine(Messages.getString("askToTerminate"));
                    // Only "y" or "yes", in any case, terminates with status 0; any other answer
                    // resumes the shell.
                    if (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes")) {
                        MessageHandler.getInstance().showInfo(Messages.getString("BYE"));
                        System.exit(0);
                    }

                    // The prompt updates made inside takeInput are local, so the outer prompt
                    // catches up with the selected alias only here.
                    prompt = getPrompt();
                }
            }
        } catch (Exception ex) {
            // Any startup or loop failure is shown, logged and ends the process with status 1.
            MessageHandler.getInstance().showError(ex.getMessage());
            logger.error(ex.getMessage(), ex);
            System.exit(1);
        }
    }


    /**
     * Registers the subcommands in a fixed order; lambda mode drops alias, select and deselect.
     * Each subcommand's synopsis is then replaced by its custom entries joined with commas into a
     * single line.
     */
    public static void addSubcommands(CommandLine cmd) {
        List<Class> commands = new LinkedList<>(Arrays.asList(HelpCommand.class, AliasCommand.class, SelectCommand.class, DeselectCommand.class, GetCommand.class, SetCommand.class, ShowCommand.class, AddCommand.class, DeleteCommand.class, ImportCommand.class, ExportCommand.class, ClearScreen.class, VersionCommand.class, WhichDirCommand.class, ExitCommand.class));

        if (AbstractCommand.isLambdaMode()) {
            commands.remove(AliasCommand.class);
            commands.remove(SelectCommand.class);
            commands.remove(DeselectCommand.class);
        }

        for (Class cls : commands) {
            cmd.addSubcommand(cls);
        }
        // JVM arguments start with "-" (delete jvm -Dname=value): taken as values, not options.
        cmd.setUnmatchedOptionsArePositionalParams(true);

        cmd.getSubcommands().forEach((s, commandLine) -> {
            List<String> customSynopsisList = CommandHelpRenderer.getCustomSynopsis(s);
            commandLine.getCommandSpec().usageMessage().customSynopsis(new String[]{StringUtils.join(customSynopsisList, ",")});
        });


    }

    /**
     * Reads and runs lines forever; the method returns only by a rethrown interrupt, and end of
     * input exits the process.
     */
    private static void takeInput(InputStream inputStream, String prompt, CommandLine cmd, LineReader reader) {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        boolean waitforInput = true;
        String line = "";
        CommandLogger commandLogger = null;
        while (waitforInput) {

            try {
                line = reader.readLine(prompt);
                // Empty lines are skipped without being logged or executed.
                if (line != null && !line.isEmpty()) {
                    // A CommandLogger is started for each non-empty line and finished in the
                    // finally block, even when execution throws.
                    commandLogger = CommandLogger.started(line);
                    // The line is split by the JLine parser, which honours quotes, and only the
                    // first word is lowercased: "Set Runtime x" becomes ["set", "Runtime", "x"],
                    // so subcommand names are case-insensitive while arguments keep their case.
                    ParsedLine pl = reader.getParser().parse(line, 0);
                    String[] arguments = pl.words().toArray(new String[0]);
                    if (ArrayUtils.isNotEmpty(arguments)) {
                        arguments[0] = arguments[0].toLowerCase();
                    }
                    cmd.execute(arguments);
                    prompt = getPrompt();

                }
            } catch (UserInterruptException e) {
                // Handled in main, which asks whether to terminate.
                throw e; // Rethrow for calling code ...
            } catch (EndOfFileException e) {
                // End of input ends the shell.
                logger.error(e.getMessage(), e);
                // End of input, such as Ctrl-D or the end of piped input, ends the shell with
                // status 0.
                MessageHandler.getInstance().showInfo(Messages.getString("BYE"));
                System.exit(0);
            } catch (Exception e) {
                // Other failures are logged and the loop keeps reading.
                logger.error(e.getMessage(), e);
            } finally {
                if (Objects.nonNull(commandLogger)) {
                    commandLogger.finished();
                }
                // Reset so that a later empty line does not finish the same logger twice.
                commandLogger = null;
            }
        }//end of while loop
    }

    /**
     * Parses proposedSettings.json in the given directory into userSettingMap; any exception, such
     * as a missing file or bad JSON, exits with status 1.
     */
    private static void readProposedSettings(String jarPath) {
        try {
            File jsonFile = new File(jarPath + File.separator + "proposedSettings.json");
            userSettingMap = (HashMap) JsonUtil.getJsonObjectMapper().readValue(jsonFile, Map.class);
        } catch (Exception e1) {
            MessageHandler.getInstance().showError(Messages.getString("errorReadingSettingFile"));
            System.exit(1);
        }
    }

    /**
     * Merges the alias file into RegisterInstanceImpl.allInstancesCFHome; entries from the file
     * overwrite existing keys, a missing file is skipped, and read errors are printed and ignored.
     */
    private static void registerFromFile(String regFilePath) {
        File regFile = new File(regFilePath);
        if (regFile.exists()) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(regFile, "r");
                RegisterInstanceImpl.allInstancesCFHome.putAll(JsonUtil.getJsonObjectMapper().readValue(file, Map.class));
                file.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the prompt from a blue "cfsetup" and a green suffix: alias "dev" gives
     * "cfsetup:dev>", and no selection gives "cfsetup>".
     */
    private static String getPrompt() {
        String selectedInstance = RegisterInstanceImpl.getInstance().getAlias();
        String prompt = CommandLine.Help.Ansi.AUTO.string("@|bold,blue, {content}|@").replace("{content}", PROMPT);
        prompt = prompt + CommandLine.Help.Ansi.AUTO.string("@|bold,green, {content}|@").replace("{content}", ((selectedInstance == null) ? "" : ":" + selectedInstance) + ">");
        return prompt;
    }

}
