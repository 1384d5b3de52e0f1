/*
 * Looks up user-facing text in the "resource" bundle, using the Japanese bundle when system
 * properties name Japan or Japanese. The parameterised getString also capitalises the first
 * letter, fills numbered placeholders and can suppress listed keys in silent mode.
 */
package com.adobe.cfsetup.constants;

import com.adobe.cfsetup.base.EntryPoint;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

public class Messages {

	public static ResourceBundle enBundle = ResourceBundle.getBundle("resource");
	public static ResourceBundle jaBundle;
	static {
		Locale japaneseLocale = new Locale("ja");
		jaBundle = ResourceBundle.getBundle("resource", japaneseLocale);
	}

	private static final List<String> silentMessageKeys = Arrays.asList("SettingKeyNotPresentInTargetFile");

	public static String getString(String key) {
		if (isJaLocale())
			return getString(jaBundle, key);
		return getString(enBundle, key);
	}

	public static String getString(String key, String... parameters) {

		// Listed keys yield null instead of text while EntryPoint.isSilent is set, so callers of
		// this overload must handle a null message.
		if (silentMessageKeys.contains(key) && EntryPoint.isSilent) {
			return null;
		}

		String message;
		if (isJaLocale())
			message = getString(jaBundle, key);
		else
			message = getString(enBundle, key);
		StringBuilder sb = new StringBuilder(message);
		if (sb.length() > 0) {
			sb.replace(0, 1, String.valueOf(sb.charAt(0)).toUpperCase());
		}
		message = sb.toString();
		for (int i = 0; i < parameters.length; i++) {

			// Each {i} becomes parameters[i], and a null argument prints as "null": "Copy {0} to
			// {1}" with ("a", null) gives "Copy a to null".
			message = message.replace("{" + i + "}", Optional.ofNullable(parameters[i]).orElse("null"));
		}

		return message;
	}

	public static String getString(ResourceBundle bundle, String key) {
		// Boolean.getBoolean is true only when LAMBDAMODE equals "true" ignoring case; the
		// invalidInstance key is then read as invalidInstanceServerless.
		if(System.getProperty("LAMBDAMODE")!=null &&Boolean.getBoolean("LAMBDAMODE") && key.equals("invalidInstance"))
		{
			key=key+"Serverless";
		}
		return bundle.getString(key);
	}


	public static boolean isJaLocale() {
		if ("JA".equalsIgnoreCase(System.getProperty("user.country"))
				|| "JP".equalsIgnoreCase(System.getProperty("user.country"))
				|| "ja".equalsIgnoreCase(System.getProperty("user.language")))
			return true;
		return false;
	}
}
