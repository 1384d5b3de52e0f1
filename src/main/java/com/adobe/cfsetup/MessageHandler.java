/*
 * Prints coloured console messages for the CLI through one shared instance. Each method wraps text
 * in picocli @|style text|@ markup, which Ansi.AUTO turns into escape codes when the terminal
 * supports them and strips otherwise, then writes to standard output. Most methods return silently
 * on a null message.
 */
package com.adobe.cfsetup;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine.Help.Ansi;

public class MessageHandler{

	private static final MessageHandler instance = new MessageHandler();
	/**
	 * The {content} placeholder is swapped for the literal message text with String.replace, so no
	 * regex escaping is needed.
	 */
	private final static String ERROR_MSG_FORMAT = "@|bold,red ERR: {content}|@";

	public static MessageHandler getInstance() {
		return instance;
	}

	private MessageHandler() {

	}

	public void showError(String message) {
		if (Objects.isNull(message)) {
			return;
		}

		// The message is inserted before rendering, so any @|...|@ markup inside it is interpreted
		// too.
		String str = Ansi.AUTO.string(ERROR_MSG_FORMAT.replace("{content}", message));
		System.out.println(str);
	}

	public void showError(Throwable e) {
		if (Objects.isNull(e)) {
			return;
		}

		// A null or blank exception message falls back to the class name; for example, an
		// exception with message "" prints as ERR: followed by its fully qualified class name.
		String str = StringUtils.isNotBlank(e.getMessage())
				? Ansi.AUTO.string(ERROR_MSG_FORMAT.replace("{content}", e.getMessage()))
				: Ansi.AUTO.string(ERROR_MSG_FORMAT.replace("{content}", e.getClass().getName()));

		System.out.println(str);
	}

	public void showWarning(String message) {
		if (Objects.isNull(message)) {
			return;
		}

		final String WARNING_MSG_FORMAT = "@|yellow, WARN: {content}|@";
		// Here the template is rendered first and the message inserted afterwards, so markup
		// inside the message is printed as-is.
		String str = Ansi.AUTO.string(WARNING_MSG_FORMAT).replace("{content}", message);
		System.out.println(str);
	}

	public void showInfo(String message) {
		if (Objects.isNull(message)) {
			return;
		}
		System.out.println(message);
	}

	public void showInfo(String message, boolean newLine) {
		if (Objects.isNull(message)) {
			return;
		}

		// Without a newline the next output continues on the same line; otherwise this defers to
		// showInfo(String).
		if (!newLine) {
			System.out.print(message);
		} else {
			showInfo(message);
		}
	}

	public void showBoldRed(String message) {
		if (Objects.isNull(message)) {
			return;
		}
		final String BOLD_FORMAT = "@|bold,red {content}|@";
		String str = Ansi.AUTO.string(BOLD_FORMAT.replace("{content}", message));
		System.out.println(str);
	}

	public void showGreenAndBold(String message, boolean newLine) {
		final String BOLD_FORMAT = "@|bold,green, {content}|@";
		// As in showWarning, the message is substituted after rendering.
		String str = Ansi.AUTO.string(BOLD_FORMAT).replace("{content}", message);

		if (newLine) {
			System.out.println(str);
		} else {
			System.out.print(str);
		}

	}

	public void showGreenAndBold(String message) {
		showGreenAndBold(message, true);
	}

	public void showWhiteAndBold(String message, boolean newLine) {
		if (Objects.isNull(message)) {
			return;
		}

		final String WHITE_BOLD_FORMAT = "@|bold,white, {content}|@";
		String str = Ansi.AUTO.string(WHITE_BOLD_FORMAT).replace("{content}", message);
		if (newLine) {
			System.out.println(str);
		} else {
			System.out.print(str);
		}

	}

	public void showGreen(String message, boolean newLine) {
		final String GREEN_FORMAT = "@|green, {content}|@";
		String str = Ansi.AUTO.string(GREEN_FORMAT).replace("{content}", message);

		if (newLine) {
			System.out.println(str);
		} else {
			System.out.print(str);
		}
	}

	public void showBlueAndBold(String message, boolean newLine) {
		if (Objects.isNull(message)) {
			return;
		}
		final String BLUE_BOLD_FORMAT = "@|bold,blue, {content}|@";
		String str = Ansi.AUTO.string(BLUE_BOLD_FORMAT).replace("{content}", message);
		
		if (newLine) {
			System.out.println(str);
		} else {
			System.out.print(str);
		}
	}

}
