package com.adobe.cfsetup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will try to log all commands on CLI
 * 
 * Any argument, which are password and tokens needs to be masked and must be
 * handled by caller
 */
public class CommandLogger {

	static final Logger logger = LoggerFactory.getLogger(CommandLogger.class);

	String command = "";
	private static CommandLogger commandLogger = new CommandLogger();

	/**
	 * Replaces the shared instance, so encrypt() always masks the command most recently started;
	 * calls from two commands at once would mix.
	 */
	public static CommandLogger started(String input) {
		commandLogger = new CommandLogger();
		commandLogger.command = commandLogger.command.concat(input);

		return commandLogger;
	}

	/**
	 * This method will mask the value of keyName in the logged command on best
	 * effort basis
	 * 
	 * @param keyName
	 * @param keyValue
	 */
	public static void encrypt(String keyName, String keyValue) {

		// The key name and value are matched literally and case-insensitively; a value written in
		// any other form stays unmasked.
		commandLogger.command = commandLogger.command.replaceAll("(?i)".concat(Pattern.quote(keyName.concat("=").concat(keyValue))),
				Matcher.quoteReplacement(keyName.concat("=*******")));
	}

	public void finished() {
		logger.info("cfsetup>" + command);

	}
}
