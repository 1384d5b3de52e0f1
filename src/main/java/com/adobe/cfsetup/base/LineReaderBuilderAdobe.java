package com.adobe.cfsetup.base;

import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.Parser;
import org.jline.terminal.Terminal;

/**
 * Builds the shell's line reader by handing each part on to JLine's LineReaderBuilder, whose
 * reader is the LineReaderImpl that EntryPoint keeps.
 */
public class LineReaderBuilderAdobe {

    /**
     * One JLine builder per wrapper; every setter passes its part straight on and returns this for
     * chaining.
     */
    private final LineReaderBuilder builder = LineReaderBuilder.builder();

    private LineReaderBuilderAdobe() {
    }

    public static LineReaderBuilderAdobe builder() {
        return new LineReaderBuilderAdobe();
    }

    public LineReaderBuilderAdobe terminal(Terminal terminal) {
        builder.terminal(terminal);
        return this;
    }

    public LineReaderBuilderAdobe completer(Completer completer) {
        builder.completer(completer);
        return this;
    }

    public LineReaderBuilderAdobe parser(Parser parser) {
        builder.parser(parser);
        return this;
    }

    /**
     * Each call builds a new reader from the parts set so far.
     */
    public LineReader build() {
        return builder.build();
    }
}
