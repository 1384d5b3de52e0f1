/*
 * A singleton enum that holds the conversion table for an MCP server configuration. Its
 * constructor fills one ConsumerMap keyed by seven field names. Each entry pairs a lambda that
 * converts the raw value through FieldTypecastUtil with a list of extra validators, and
 * getConsumerMap hands out that single map.
 */
package coldfusion.ai.mcp.consumervalidator;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;

import java.util.Collections;

public enum McpServerConfigConsumerValidator {
    INSTANCE;

	public static final String URL = "url";
	public static final String COMMAND = "command";
	public static final String ARGS = "args";
	public static final String ENV = "env";
	public static final String HEADERS = "headers";
	public static final String DISABLED = "disabled";
	public static final String COMMAND_WHITELIST = "commandWhitelist";

	private final ConsumerMap consumerMap;
	private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
	/**
	 * Entries are built once, when INSTANCE is created, and every lambda ignores its context
	 * argument. url and command are read as strings, args and commandWhitelist as lists, and env
	 * and headers as maps. Only disabled carries an extra validator, CFBooleanValidator.
	 */
	McpServerConfigConsumerValidator() {
		consumerMap = new ConsumerMap();
		consumerMap.put(URL, new ConsumerValidator<>(
				(context, val) -> typeCaster.getStringProperty(val), Collections.emptyList()));
		consumerMap.put(COMMAND, new ConsumerValidator<>(
				(context, val) -> typeCaster.getStringProperty(val), Collections.emptyList()));
		consumerMap.put(ARGS, new ConsumerValidator<>(
				(context, val) -> typeCaster.getListProperty(val), Collections.emptyList()));
		consumerMap.put(ENV, new ConsumerValidator<>(
				(context, val) -> typeCaster.getMapProperty(val), Collections.emptyList()));
		consumerMap.put(HEADERS, new ConsumerValidator<>(
				(context, val) -> typeCaster.getMapProperty(val), Collections.emptyList()));
		consumerMap.put(DISABLED, new ConsumerValidator<>(
						(context, val) -> typeCaster.getBooleanProperty(val), Collections.singletonList(CFBooleanValidator.INSTANCE)));
		consumerMap.put(COMMAND_WHITELIST, new ConsumerValidator<>(
				(context, val) -> typeCaster.getListProperty(val), Collections.emptyList()));
	}

	/**
	 * Returns the shared map itself, so every caller sees the same entries.
	 */
	public ConsumerMap getConsumerMap() {
		return consumerMap;
	}
}
