/*
 * Reads and writes client variable settings kept as a serialized Vector: the first element holds
 * the client stores and the second holds the general client settings. load parses both, lowercases
 * the keys inside each store map, and turns PURGE_INTERVAL from its stored "hours:minutes" text
 * into a total number of minutes. store turns that number back into text only for the write and
 * converts it to minutes again afterwards, so in memory it stays a number. saveModifiedMap
 * rebuilds both maps from one flat map and then calls store.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientVariableService extends ServiceBase {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private File mFile = null;
	private ConfigMap mClientStores = null;
	private ConfigMap mClientSettings = null;
	private static final String COLON = ":";

	public ClientVariableService(File file) {
		mFile = file;
		try {
			load();
		} catch (ServiceException e) {
			throw new CFSetupException(Messages.getString("CLIENTVARIABLE.error.load"), e);
		}
		setEnableWatch(true);
		setWatchFile(mFile);
	}

	public Map getClientVariables() {
		// Store entries go in first and settings after, so a settings key that equals a store name
		// replaces that store in the result.
		ConfigMap configMap = new ConfigMap(this.mClientStores);
		configMap.putAll(mClientSettings);
		return configMap;
	}

	@Override
	public void load() throws ServiceException {
		try {
			Vector v = (Vector) this.deserialize(this.mFile);
			mClientStores = (ConfigMap) v.elementAt(0);
			mClientSettings = (ConfigMap) v.elementAt(1);
			// Converted on load so callers see minutes: "1:30" becomes 90.
			handlePurgeIntervalType(mClientSettings);
			normalizeClientStoresKeys(mClientStores);
		} catch (Exception ex) {
			throw new ServiceException(ex);
		}

		this.mClientStores.init(this, "client_stores");
		this.initMap(this.mClientStores, "client_stores");
		this.mClientSettings.init(this, "client_settings");
	}

	private void normalizeClientStoresKeys(ConfigMap mClientStores) {
		mClientStores.keySet().forEach(clientStoreKey -> {
			Object clientStore = mClientStores.get(clientStoreKey);
			if (clientStore instanceof Map) {
				Map<String, Object> clientStoreValue = (Map<String, Object>) clientStore;
				ConfigMap updatedClientStoreValue = new ConfigMap();
				// Each store's inner keys are lowercased, so "DSN" becomes "dsn"; when two keys
				// differ only in case, the one that comes later in iteration wins. Store values
				// that are not maps are left as they are.
				clientStoreValue.forEach((key, value) -> updatedClientStoreValue.put(key.toLowerCase(), value));
				mClientStores.put(clientStoreKey, updatedClientStoreValue);
			}
		});
	}

	@Override
	public void store() throws ServiceException {
		super.store();
		Vector v = new Vector();
		v.addElement(this.mClientStores);
		// The write sees "hours:minutes" text; handlePurgeIntervalType runs after serialize to
		// restore the minute count in memory.
		updatePurgeIntervalType(mClientSettings);
		v.addElement(this.mClientSettings);
		this.serialize(v, this.mFile);
		handlePurgeIntervalType(mClientSettings);
	}

	public boolean saveModifiedMap(Map<String, Object> clientVariablesMap) {
		// Both maps are emptied before the incoming entries are sorted, so any key absent from
		// clientVariablesMap is dropped, and the in-memory maps keep the new content even when
		// store fails.
		mClientSettings.clear();
		mClientStores.clear();
		clientVariablesMap.forEach((key, value) -> {
			// These three keys, matched in any case, go to settings under a fixed spelling;
			// Registry and Cookie are given a fixed spelling too, and every other key is treated
			// as a client store.
			if ("default".equalsIgnoreCase(key)) {
				mClientSettings.put("default", value);
			} else if ("PURGE_INTERVAL".equalsIgnoreCase(key)) {
				mClientSettings.put("PURGE_INTERVAL", value);
			} else if ("uuidToken".equalsIgnoreCase(key)) {
				mClientSettings.put("uuidToken", value);
			} else if ("Registry".equalsIgnoreCase(key)) {
				mClientStores.put("Registry", value);
			} else if ("Cookie".equalsIgnoreCase(key)) {
				mClientStores.put("Cookie", value);
			} else {
				mClientStores.put(key, value);
			}
		});
		try {
			store();
			return true;
		} catch (Exception e) {
			// A purge interval of zero or less makes store throw CFSetupException, which is caught
			// here and leads to false.
			logger.error(Messages.getString("CLIENTVARIABLE.error.store"), e);
		}
		return false;
	}

	private void handlePurgeIntervalType(ConfigMap mClientSettings) {
		if (mClientSettings.containsKey("PURGE_INTERVAL")) {
			String purgeInterval = (String) mClientSettings.get("PURGE_INTERVAL");
			// Text without a colon is left unchanged.
			if (purgeInterval != null && purgeInterval.contains(COLON)) {
				mClientSettings.put("PURGE_INTERVAL", getTotalMinutes(purgeInterval));
			}
		}
	}

	private void updatePurgeIntervalType(ConfigMap mClientSettings) {
		if (mClientSettings.containsKey("PURGE_INTERVAL")) {
			Object purgeInterval = mClientSettings.get("PURGE_INTERVAL");
			// A value that already contains a colon is written as it is.
			if (purgeInterval != null && !String.valueOf(purgeInterval).contains(COLON)) {
				mClientSettings.put("PURGE_INTERVAL", getPurgeIntervalString(String.valueOf(purgeInterval)));
			}
		}
	}

	private int getTotalMinutes(String formattedPurgeInterval) {
		String[] timeParts = formattedPurgeInterval.split(COLON);
		// Needs exactly one colon: "1:30" gives 1 * 60 + 30 = 90, while "1:30:00" throws. A part
		// that is not numeric makes parseInt throw NumberFormatException.
		if (timeParts.length != 2) {
			throw new CFSetupException(Messages.getString("CLIENTVARIABLE.error.invalidPurgeInterval"));
		}
		int hours = Integer.parseInt(timeParts[0]);
		int minutes = Integer.parseInt(timeParts[1]);
		return hours * 60 + minutes;
	}

	private String getPurgeIntervalString(String purgeInterval) {
		int totalMinutes = (Integer) Util.getValueByType("int", purgeInterval);
		if (totalMinutes <= 0) {
			throw new CFSetupException(Messages.getString("CLIENTVARIABLE.error.invalidPurgeInterval"));
		}
		// Minutes are not zero-padded, so 125 gives "2:5" and 60 gives "1:0".
		int hours = totalMinutes / 60;
		int minutes = totalMinutes % 60;
		return hours + COLON + minutes;
	}
}
