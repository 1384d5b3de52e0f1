/*
 * Holds the WebSocket server settings kept in one config file through a ConfigMap. load()
 * deserializes the file, writes defaults for most missing keys and mirrors the entries into typed
 * fields that the getters return. The setters update their field and the map together, and store()
 * serializes only the map, so a value reaches the file only through the map. The keystore password
 * sits in the map encrypted with a seed, is decrypted at load, and is re-encrypted when update()
 * receives a different seed. storeModifiedMap() replaces the whole map content and writes it.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;

import java.io.File;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketService extends ServiceBase {

	private static final Logger logger = LoggerFactory
			.getLogger(WebSocketService.class);

	private static final Object[] noArgs = new Object[0];

	private File configFile;

	/**
	 * Defaults that load() writes into the map when a key is absent; ports are stored there as
	 * decimal strings, while timeout and frame size are stored as Integer.
	 */
	private final int DEFAULT_PORT = 8575;
	private static final int DEFAULT_FLASH_PORT = 1243;

	private final int DEFAULT_MULTICAST_PORT = 45566;
	private final int DEFAULT_SSL_PORT = 8543;

	private final int DEFAULT_MAX_FRAME_SIZE = 1024; // Bytes

	private final int DEFAULT_SOCKET_TIME_OUT = 300; // seconds

	private final String FLASH_POLICY_PORT = "flashPolicyPort";

	private final String CLUSTERED = "clustered";

	private final String START_LISTENER_NORMAL_PORT = "startListenerOnNormalPort";

	private final String SSL_ENABLED = "sslEnabled";

	private final String SSL_PORT = "sslport";

	private final String KEY_STORE_LOCATION = "keystoreLocation";

	private final String KEY_STORE_PASSWORD = "keystorePassword";

	/**
	 * The live settings map and the only thing store() writes, so a field change not mirrored here
	 * never reaches the file.
	 */
	protected ConfigMap websocket_settings;

	private int port;
	private int multicastPort;
	private int flashPort;
	private int socketTimeOut; // seconds
	private int maxFrameSize; // Bytes

	/**
	 * These initial values last only where load() does not assign the field; e.g. a missing
	 * flashFallBack entry leaves this true.
	 */
	private boolean flashFallBackEnabled = true;
	private boolean loggingEnabled = false;
	private boolean isEnabled = true;
	private boolean clustered = false;

	private boolean normalPortListenerEnabled = true;
	private boolean isEnterpriseEdition = true;

	private boolean sslEnabled = false;

	private int sslPort = 8443;

	private String keyStoreLocation = null;
	private String keyStorePassword = null;
	/**
	 * Ciphertext as held in the map; keyStorePassword holds its decrypted form.
	 */
	private String encryptedKeyStorePassword = null;

	/**
	 * Seed for encrypting and decrypting the keystore password; null until update() delivers one
	 * or load() reads the seed file.
	 */
	private String seed;

	private final String START_LISTENER_PROXY_CONNECT_PORT = "enableWebsocketOverProxyPort";

	private boolean isProxyEnabled;

	private static final String ENABLE_RMI = "coldfusion.rmi.enable";

	private static boolean openRMIPort = true;

	static {
		// When the property is set, Boolean.getBoolean yields true only for the text true in any
		// case, so -Dcoldfusion.rmi.enable=yes gives false; when it is unset, openRMIPort stays
		// true.
		String openRMIPortString = System.getProperty(ENABLE_RMI);
		if (openRMIPortString != null) {
			openRMIPort = Boolean.getBoolean(ENABLE_RMI);
		}
	}

	/**
	 * Watching is configured before load(). A failed load is only logged, so the object can exist
	 * with the map unset or only partly defaulted.
	 */
	public WebSocketService(File configFile) {
		this.configFile = configFile;
		this.setEnableWatch(true);
		this.setWatchFile(configFile);
		try {
			this.load();
		} catch (ServiceException e) {

			logger.error("Error initializing WebSocket Service", e);
		}

	}

	/**
	 * Writes the map only; fields not mirrored into it are not saved.
	 */
	@Override
	public void store() throws ServiceException {
		serialize(websocket_settings, this.configFile);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void load() throws ServiceException {
		try {

			// Each defaulting branch below writes the default into the map and, for port,
			// flashPort, multicastPort, socketTimeOut, maxFrameSize and sslPort, into the field as
			// well.
			websocket_settings = (ConfigMap) deserialize(this.configFile);
			websocket_settings.init(this, "configuration");
			websocket_settings.setConfigMapListener(this);

			// Each cast assumes the stored type; a value of another type, e.g. a Boolean stored as
			// the string true, throws ClassCastException, which the catch turns into a
			// ServiceException.
			Boolean normalportEnalbed = (Boolean) websocket_settings
					.get(START_LISTENER_NORMAL_PORT);
			if (normalportEnalbed != null) {
				normalPortListenerEnabled = normalportEnalbed;

			} else {
				websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
			}

			String portvalue = (String) websocket_settings
					.get("port");

			if (portvalue != null) {

				// A non-numeric string, e.g. "85x5", throws NumberFormatException and stops the
				// load part-way, with earlier defaults already put into the map.
				this.port = Integer.parseInt(portvalue);
			} else {
				this.port = DEFAULT_PORT;
				websocket_settings.put("port", ""
						+ DEFAULT_PORT);
			}

			String flashPortvalue = (String) websocket_settings
					.get(FLASH_POLICY_PORT);

			if (flashPortvalue != null) {

				this.flashPort = Integer.parseInt(flashPortvalue);
			} else {
				this.flashPort = DEFAULT_FLASH_PORT;
				websocket_settings.put(FLASH_POLICY_PORT, ""
						+ DEFAULT_FLASH_PORT);
			}

			// Read as Number so any numeric type stored in the file is accepted; intValue()
			// truncates, e.g. 300.9 becomes 300.
			Number timeout = (Number) websocket_settings
					.get("socketTimeout");

			if (timeout != null) {

				this.socketTimeOut = timeout.intValue();
			} else {
				this.socketTimeOut = DEFAULT_SOCKET_TIME_OUT;
				websocket_settings.put(
						"socketTimeout", new Integer(
								DEFAULT_SOCKET_TIME_OUT));
			}

			Number frameSize = (Number) websocket_settings
					.get("maxFrameSize");

			if (frameSize != null) {

				this.maxFrameSize = frameSize.intValue();
			} else {
				this.maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
				websocket_settings.put(
						"maxFrameSize", new Integer(
								DEFAULT_MAX_FRAME_SIZE));
			}
			Boolean flashFallback = (Boolean) websocket_settings
					.get("flashFallBack");

			if (flashFallback != null) {

				this.flashFallBackEnabled = flashFallback.booleanValue();
			} else {
				websocket_settings.put(
						"flashFallBack", new Boolean(
								true));
			}
			
			 Boolean websocketStart = (Boolean) websocket_settings
			 .get("startWebSocketService");
			 
			 
			 if (websocketStart != null)
			 this.isEnabled = websocketStart;
			 
			 else
			 websocket_settings.put("startWebSocketService", 
			 new Boolean(true));

			String logLevel = (String) websocket_settings
					.get("logging");

			// No default is written for logging; the flag turns on only for debug in any case,
			// e.g. DEBUG, and stays as it was for any other value.
			if (logLevel != null) {

				if( logLevel.equalsIgnoreCase("debug") ) {
					loggingEnabled = true;
				}

			} 

			String multicastPortvalue = (String) websocket_settings.get("multicastPort");

			if (multicastPortvalue != null) {
				this.multicastPort = Integer.parseInt(multicastPortvalue);
			} else {
				this.multicastPort = DEFAULT_MULTICAST_PORT;
				websocket_settings.put("multicastPort", "" + DEFAULT_MULTICAST_PORT);
			}

			Boolean clusteredVal = (Boolean) websocket_settings.get(CLUSTERED);
			if (clusteredVal != null) {
				clustered = clusteredVal.booleanValue();
			} else {
				websocket_settings.put(CLUSTERED, new Boolean(false));
			}

			// Initialise SSL values;

			Boolean sslEnableStr = (Boolean) websocket_settings.get(SSL_ENABLED);
			if (sslEnableStr != null) {
				sslEnabled = sslEnableStr.booleanValue();
			} else {
				websocket_settings.put(SSL_ENABLED, new Boolean(false));
			}

			String sslPortvalue = (String) websocket_settings.get(SSL_PORT);

			if (sslPortvalue != null) {
				this.sslPort = Integer.parseInt(sslPortvalue);
			} else {
				this.sslPort = DEFAULT_SSL_PORT;
				websocket_settings.put(SSL_PORT, "" + DEFAULT_SSL_PORT);
			}

			String keyStoreLocStr = (String) websocket_settings.get(KEY_STORE_LOCATION);

			if (keyStoreLocStr != null) {
				keyStoreLocation = keyStoreLocStr;
			} else {
				// An absent location becomes an empty string in the map while the field stays
				// null.
				websocket_settings.put(KEY_STORE_LOCATION, "");
			}

			String keyStorePasswordStr = (String) websocket_settings.get(KEY_STORE_PASSWORD);

			if (keyStorePasswordStr != null) {
				encryptedKeyStorePassword = keyStorePasswordStr;
				// Decryption uses whatever seed is held at this moment; when load() runs from the
				// constructor, update() has not yet delivered one, so the instance's seed file is read.
				if (seed == null) seed = (String) PasswordUtils.loadSeedForMigration(new File(configFile.getParentFile(), PasswordUtils.SEEDFILE).getPath()).get(PasswordUtils.SEED);
				keyStorePassword = decryptPassword(keyStorePasswordStr);
			} else {
				websocket_settings.put(KEY_STORE_PASSWORD, "");
			}

			Boolean wsProxyEnabled = (Boolean) websocket_settings.get(START_LISTENER_PROXY_CONNECT_PORT); 
			if (wsProxyEnabled != null) {
				isProxyEnabled = wsProxyEnabled.booleanValue();
			} else {
				// Unlike the other keys, a missing proxy entry sets the field to true without
				// writing anything into the map.
				isProxyEnabled = true;
			}
		} catch (Exception ex) {

			// Every failure, parsing and casts included, reaches callers as a ServiceException;
			// fields assigned before the failure keep their new values.
			throw new ServiceException(ex);

		}

	}

	public boolean isNormalPortListenerEnabled() {

		return normalPortListenerEnabled;

	}

	public void setNormalPortListenerEnabled(boolean normalPortListenerEnabled) {

		this.normalPortListenerEnabled = normalPortListenerEnabled;

		if (normalPortListenerEnabled) {
			websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(true));
		} else {
			websocket_settings.put(START_LISTENER_NORMAL_PORT, new Boolean(false));
		}
	}

	public boolean isEnterpriseClusterEnabled() {
		// True only when the clustered setting is on and isEnterpriseEdition is set.
		return clustered && isEnterpriseEdition;
	}

	public void setWebSocketServiceEnabled(boolean enableWebSocket) {

		if (enableWebSocket){
			
			websocket_settings.put("startWebSocketService", 
			new Boolean(true));
			
		} else {
			websocket_settings.put("startWebSocketService", new Boolean(false));
		}
		isEnabled = enableWebSocket;
	}

	public int getPort() {

		return port;

	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public int getFlashPolicyPort() {

		return flashPort;

	}

	public int getSocketTimeOut() {

		return socketTimeOut;

	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}

	public void setFlashPolicyPort(int flashPort) {

		this.flashPort = flashPort;

		// Written as a string to match how load() parses ports, e.g. 1243 is stored as "1243".
		websocket_settings.put(FLASH_POLICY_PORT, "" + flashPort);
	}

	public void setPort(int port) {

		this.port = port;
		websocket_settings.put("port", "" + port);

	}

	public void setMulticastPort(int multicastPort) {
		this.multicastPort = multicastPort;

		websocket_settings.put("multicastPort",  "" + multicastPort);
	}

	public boolean isFlashFallBackEnabled() {

		return this.flashFallBackEnabled;

	}

	public void setFlashFallBackEnabled(boolean flashFallBack) {

		if (flashFallBack)
			websocket_settings.put("flashFallBack", new Boolean(true));
		else
			websocket_settings.put("flashFallBack", new Boolean(false));

		this.flashFallBackEnabled = flashFallBack;

	}

	public void setSocketTimeOut(int socketTimeOut) {
		this.socketTimeOut = socketTimeOut;
		// Stored as Integer, which load() reads back through Number.
		websocket_settings.put("socketTimeout",
				new Integer(socketTimeOut));

	}

	public void setMaxFrameSize(int maxFrameSize) {
		this.maxFrameSize = maxFrameSize;
		websocket_settings.put("maxFrameSize", new Integer(
				maxFrameSize));
	}

	public boolean isSSLEnabled() {
		return this.sslEnabled;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		websocket_settings.put(SSL_ENABLED, new Boolean(sslEnabled));
		this.sslEnabled = sslEnabled;
	}

	public int getSSLPort() {
		return this.sslPort;
	}

	public void setSSLPort(int sslPort) {
		websocket_settings.put(SSL_PORT, "" + sslPort);
		this.sslPort = sslPort;
	}

	public String getKeyStorePath() {
		return this.keyStoreLocation;
	}

	public void setKeyStorePath(String keyStorePath) {
		websocket_settings.put(KEY_STORE_LOCATION, keyStorePath);
		this.keyStoreLocation = keyStorePath;
	}

	public String getKeyStorePassword() {
		return this.keyStorePassword;
	}

	public boolean isProxyEnabled() {
		return isProxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.isProxyEnabled = proxyEnabled;
		// The boolean is autoboxed, matching the Boolean cast load() applies to this key.
		websocket_settings.put(START_LISTENER_PROXY_CONNECT_PORT, proxyEnabled);
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(String loggingEnabled) {
		// The raw string goes into the map, even null; the field becomes true only for debug in
		// any case and is left unchanged otherwise.
		websocket_settings.put("logging", loggingEnabled);

		if( loggingEnabled != null ) {

			if( loggingEnabled.equalsIgnoreCase("debug") ) {
				this.loggingEnabled = true;
			}
		}

	}

	/**
	 * Encrypts with whatever seed is held at the time of the call; the plain text stays in the
	 * field and only the ciphertext reaches the map.
	 */
	public void setKeyStorePassword(String password) {
		this.keyStorePassword = password;
		String encryptedPassword = encryptPassword(password);
		setEncryptedKeyStorePassword(encryptedPassword);
	}

	public void setEncryptedKeyStorePassword(String password) {
		// The field and the map entry change together, so a later seed change re-encrypts
		// this ciphertext.
		this.encryptedKeyStorePassword = password;
		websocket_settings.put(KEY_STORE_PASSWORD, password);
	}

	/**
	 * Only a non-empty String from a PasswordUtils observable counts as a seed. When no seed was
	 * held before, the new one is simply stored; otherwise the held ciphertext is converted from
	 * the old seed to the new one.
	 */
	public void update(Observable o, Object arg) {
		final String oldSeed = seed;
		if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
			final String seedVal = (String) arg;
			if (seedVal != null && seedVal.length() > 0) {
				seed = seedVal;
				if (oldSeed == null)
					return;
				reEncryptPassword(oldSeed);
			}
		}
	}

	private void reEncryptPassword(String oldSeed) {
		// Seeds equal ignoring case count as the same, so nothing is re-encrypted.
		if (oldSeed.equalsIgnoreCase(seed))
			return;

		String oldKeyStorePassword = encryptedKeyStorePassword;
		// Empty or absent ciphertext is skipped. On failure the error is logged, and the old
		// ciphertext stays in both field and map while seed already holds the new value.
		if (oldKeyStorePassword != null && oldKeyStorePassword.length() > 0) {
			try {
								encryptedKeyStorePassword = PasswordUtils.reEncryptWithNewSeed(
										oldKeyStorePassword, oldSeed, seed);
				setEncryptedKeyStorePassword(encryptedKeyStorePassword);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private String encryptPassword(String password) {
		return PasswordUtils.encryptPassword(password, this.seed);
	}

	private String decryptPassword(String password) {
		return PasswordUtils.decryptPassword(password, this.seed);
	}

	/**
	 * Converts ciphertext made with an older seed and algorithm to the current seed, passing the
	 * version numbers on to PasswordUtils; null input is skipped and failures are only logged.
	 */
	public void reEncryptPasswordForMigration(String password, String oldSeed, String oldAlgoValue,
			int majorVersion, int minorVersion) {
		if (password != null) {
			try {
				password = PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, oldAlgoValue,
						majorVersion, minorVersion);
				this.encryptedKeyStorePassword = password;
				setEncryptedKeyStorePassword(password);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public boolean storeModifiedMap(Map<String, Object> websocketMap) {
		// Clearing first drops keys absent from websocketMap, so the map ends up holding exactly
		// the given entries; the typed fields are not refreshed from it.
		websocket_settings.clear();
		websocket_settings.putAll(websocketMap);
		try {
			store();
		} catch (ServiceException e) {
			// On a write failure the user sees the file-write error for the web service category
			// and the caller gets false; the map keeps the new entries.
			MessageHandler.getInstance().showError(
					Messages.getString("errorFileWrite",
							Category.WEBSERVICE.getFileName()));
			logger.error("Exception while storing websocket", e);
			return false;
		}
		return true;
	}

	/**
	 * Carries the channel name and the mlistenerCFC value along with the cause.
	 */
	public static class ChannelInitializationException extends ApplicationException {
		public String mChannelName = null;
		public String mlistenerCFC = null;

		public ChannelInitializationException(Throwable th, String channelName,
				String listenerCFC) {
			super(th);
			mChannelName = channelName;
			mlistenerCFC = listenerCFC;
		}
	}

	public boolean isInstanceOfwebSocketService(Object obj) {
		// instanceof also accepts subclasses; null gives false.
		if (obj != null && (obj instanceof WebSocketService)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live map itself, so changes made through it are written on store() but do not
	 * reach the typed fields.
	 */
	public ConfigMap getWebsocketSettings() {
		return this.websocket_settings;

	}
}
