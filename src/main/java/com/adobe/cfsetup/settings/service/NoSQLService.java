/*
 * Keeps NoSQL datasource definitions in a ConfigMap read from a serialized file and writes them
 * back when they change. The constructor calls load(), which fills the map from the first element
 * of the stored Vector and then registers this service as the map's listener, so the mapModified
 * callbacks rewrite the file through store(). When the migrate system property is set, store()
 * keeps every entry it has already written and only adds new names. As an Observer of
 * PasswordUtils it tracks the password seed and re-encrypts every stored password when the seed
 * changes. validateDataSource enforces username and password rules for each authentication
 * mechanism.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ConfigMapListener;
import coldfusion.ServiceBase;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.nosql.NoSQLDataSourceConsumer;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.PasswordUtils;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.settings.service.nosql.NoSQLFactory;
import com.adobe.cfsetup.settings.service.nosql.NoSQLServiceHandle;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoSQLService extends ServiceBase implements Observer, ConfigMapListener {

    private static final Logger logger = LoggerFactory.getLogger(NoSQLService.class);
    
	/**
	 * Definitions keyed by datasource name. Each load() replaces this map, and store() and
	 * reEncryptPassword lock on it while they iterate.
	 */
	private ConfigMap datasourcesDefs;
	/**
	 * Used only in migrate mode and kept across store() calls, so a name keeps the first
	 * definition written for it and later edits to that name are not written.
	 */
	private ConfigMap copy;
	private File datasourcefile;

	/**
	 * Open handles keyed by name without regard to case; removeDatasource closes a handle and
	 * drops it.
	 */
	private Map<String, NoSQLServiceHandle> dataSources = new CaseInsensitiveMap<>();
	/**
	 * Consulted by isValidNoSQLDBType: a type name is valid only if it is a key here.
	 */
	private Map<String, NoSQLFactory> dbServiceFactories = new HashMap<>();
	/**
	 * Last seed received from PasswordUtils; null until the first notification arrives.
	 */
	private String seed;
	/**
	 * True only after load() completes without an exception; start() checks it so a failed read is
	 * not written over the file.
	 */
	private boolean loaded;
    
    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the system property
     * equals "true", ignoring case.
     */
    private static final boolean migrate = Boolean
            .getBoolean("coldfusion.migrate.dsnloadonce");

    public static final String PASSWORD = "password";

    public static final String AUTH_MECHANISM = "authMechanism";
    public static final String INVALID_CREDENTIALS = "InvalidCredentials";

    public static final String USERNAME = "username";
    public static final String PORT = "port";
    public static final String USERNAME_PASSWORD = "USERNAMEPASSWORD";
    public static final String MONGODB_X509 = "MONGODB-X509";
    public static final String GSSAPI = "GSSAPI";
    public static final String PLAIN = "PLAIN";
    public static final String SCRAM_SHA_1 = "SCRAM-SHA-1";
    public static final String SCRAM_SHA_256 = "SCRAM-SHA-256";
    public static final String NONE = "none";

    ValidatorFiller filler = ValidatorFiller.INSTANCE;


	/**
	 * File watching is switched on before the first load. A failed load leaves an empty or partly
	 * filled map and loaded false, and construction still succeeds.
	 */
	public NoSQLService(File datasourcefile, String rootDir) {
		this.datasourcefile = datasourcefile;
		setEnableWatch(true);
		setWatchFile(datasourcefile);
        try {
            load();
        } catch (ServiceException e) {
            logger.error("Error initializing NoSqlService", e);
        }
    }

	@Override
	public void start() throws ServiceException {
		super.start();
		// Registers for seed changes so update() can re-encrypt stored passwords; the store() that
		// follows writes the current definitions back to the file only if they loaded fully.
		PasswordUtils.getInstance().addObserver(this);
		if (loaded) {
			this.store();
		}
	}

    /**
     * The file must hold a Vector; any other type fails this cast inside load(), which catches it.
     */
    @SuppressWarnings("unchecked")
    Vector loadDataSourceConfig() {
        return (Vector) this.deserialize(this.datasourcefile);
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<?, ?> getDatasources() {
        return datasourcesDefs;
    }

	@Override
	public void load() throws ServiceException {
	    try {
	        // Reset first so that an exception anywhere below leaves the flag false.
	        loaded = false;
	        datasourcesDefs = new ConfigMap(this, "nosql-datasources");
	        Vector vDataSource = loadDataSourceConfig();
	        
	        // Only element 0 is read: a map from datasource name to its definition map. Each
	        // definition is put as the same object, without copying.
	        Map _datasources = (Map) vDataSource.elementAt(0);
	        Iterator keys = _datasources.keySet().iterator();
	        while (keys.hasNext()) {
	            String name = (String) keys.next();

	            Map datasource = (Map) _datasources.get(name);
	            datasourcesDefs.put(name, datasource);
	        }
	        // The listener is attached only after the copy loop, so the entries above are all in
	        // place before this service listens for changes.
	        datasourcesDefs.setConfigMapListener(this);
	        loaded = true;
	    } catch (Exception e) {
            // Every exception, including a missing element or a wrong type, is printed here and
            // not rethrown.
            e.printStackTrace();
        }
	}
	
	/**
	 * The returned list is a snapshot, so later additions or removals do not change it.
	 */
	public List<String> getNames() {
		List<String> list = new ArrayList<>();
		list.addAll(datasourcesDefs.keySet());
		return list;
	}
	
    @Override
    public void store() throws ServiceException {
        Vector vDatasources = new Vector();
        // In migrate mode the copy field grows across calls. Otherwise a fresh copy is built on
        // each call, so removals and edits reach the file.
        if (migrate) {
            synchronized (datasourcesDefs) {
                if (this.copy == null) {
                    // for migrating, keep the old data and add only entries not stored yet
                    this.copy = new ConfigMap(this, "nosql-datasources");
                }

                Iterator i = datasourcesDefs.keySet().iterator();
                while (i.hasNext()) {
                    Object dsn = i.next();
                    // Example: the copy holds {a} and the definitions are {a', b}; only b is
                    // added, and a keeps its first stored definition.
                    if (!copy.containsKey(dsn)) {
                        Map ds = (Map) datasourcesDefs.get(dsn);
                        copy.put(dsn, ds);
                    }
                }
                // Writes the same one-element Vector layout that load() reads at index 0.
                vDatasources.addElement(copy);
            }
        } else {
            synchronized (datasourcesDefs) {
                ConfigMap copy = new ConfigMap(this, "nosql-datasources");
                Iterator i = datasourcesDefs.keySet().iterator();
                while (i.hasNext()) {
                    Object dsn = i.next();
                    Map ds = (Map) datasourcesDefs.get(dsn);
                    copy.put(dsn, ds);
                }

                vDatasources.addElement(copy);
            }
        }
        // Serializing happens outside the lock, after the snapshot is complete.
        serialize(vDatasources, this.datasourcefile);
    }

    /**
     * The listener method cannot throw ServiceException, so a failed store() is wrapped in a
     * runtime exception.
     */
    @Override
    public void mapModified() {
        try {
            this.store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    /**
     * A notification from the definitions map removes that name and closes its open handle. A
     * notification from any other map only rewrites the file.
     */
    @Override
    public void mapModified(ConfigMap map, Object key) {
        if (map == datasourcesDefs) {
            try {
                removeDatasource(key.toString());
            } catch (Exception sqle) {
                throw new ServiceRuntimeException(sqle);
            }
        }

        try {
            this.store();
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

	/**
	 * Name and type are read from the config itself; a non-String value fails the cast.
	 */
	public void setDataSource(Map<?, ?> config) {
		setDataSource((String) config.get("name"), (String) config.get("type"), config);
	}
    
	public void setDataSource(String dsn, Map<?, ?> config) {
		String dbType = (String)config.get("type");
		setDataSource(dsn, dbType, config);
	}

    /**
     * Puts the config under dsn and replaces any earlier definition with that name.
     */
    public void setDataSource(String dsn, String dbType, Map<?, ?> config) {

        datasourcesDefs.put(dsn, config);
    }

	public Map getDatasource(String dsn) {
		return (Map) datasourcesDefs.get(dsn);
	}

    /**
     * Returns the removed definition, or null if the name was absent. An IOException from closing
     * the handle is rethrown as ServiceRuntimeException after the definition has already been
     * removed.
     */
    public Object removeDatasource(String dsn) {
        Object removed = datasourcesDefs.remove(dsn);
        Closeable removedDataSource = dataSources.remove(dsn);
        if (removedDataSource != null) {
            try {
                removedDataSource.close();
            } catch (IOException e) {
                throw new ServiceRuntimeException(e);
            }
        }
        return removed;
    }

    /**
     * The first non-empty seed is only recorded. Each later one triggers re-encryption from the
     * previous seed. Example: null then "s1" stores "s1"; "s1" then "s2" re-encrypts with "s1" as
     * the old seed.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Captured before the field is overwritten so reEncryptPassword receives the previous
        // seed.
        String oldSeed = seed;
        if (o instanceof PasswordUtils && (arg != null) && arg instanceof String) {
            String seedVal = (String) arg;
            if (seedVal != null && seedVal.length() > 0) {
                seed = seedVal;
                if (oldSeed == null) {
                    // will be only here if its created for the first time.
                    return;
                }
                reEncryptPassword(oldSeed);
            }
        }
    }

    /**
     * Re-encrypts each password and writes a snapshot of all definitions straight to the file. If
     * one password fails, the error is logged and the definition is still written with its old
     * value. If a whole entry fails, only that entry is left out of the file.
     */
    private void reEncryptPassword(String oldSeed) {
        Vector vDatasources = new Vector();
        synchronized (datasourcesDefs) {
            ConfigMap copy = new ConfigMap(this, "nosql-datasources");
            Iterator<String> i = datasourcesDefs.keySet().iterator();
            while (i.hasNext()) {
                String dsn = null;
                try {
                    dsn = i.next();
                    // Cast to Map so a datasource stored as a plain Map is handled as well.
                    Map ds = (Map) datasourcesDefs.get(dsn);
                    try {
                        String oldPass = (String) ds.get(PASSWORD);
                        // The put changes the live definition map, so the in-memory definition
                        // also holds the newly encrypted value.
                        ds.put(PASSWORD, PasswordUtils.reEncryptWithNewSeed(oldPass, oldSeed, seed));
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                    // Each definition is copied into its own ConfigMap for the file, apart from
                    // the live map.
                    ConfigMap clon = new ConfigMap(this, "nosql-datasource");
                    clon.putAll(ds);
                    copy.put(dsn, clon);
                } catch (Exception se) {
                    // continue for other datasources
                    logger.warn("Datasource Exception in Encryption with new Seed: " + dsn, se);
                }
            }

            vDatasources.addElement(copy);
        }
        // Writes directly and does not call store(), so the migrate-mode copy is neither used nor
        // updated here.
        serialize(vDatasources, this.datasourcefile);
    }

    /**
     * Prefers the seed from the last notification and otherwise asks PasswordUtils for its current
     * value.
     */
    String getSeed() {
        if (null != seed) {
            return seed;
        }
        return PasswordUtils.getInstance().getSeedValue();
    }
    
    public boolean isValidNoSQLDBType(String name) {
    	return dbServiceFactories.containsKey(name);
    }
    
    /**
     * Replaces every definition with the given entries and then writes them. If store() fails it
     * returns false, but the in-memory map has already been replaced.
     */
    public boolean saveDatasource(ConfigMap configMap) {
        datasourcesDefs.clear();
        datasourcesDefs.putAll(configMap);
        try {
            store();
            return true;
        } catch (ServiceException e) {
            logger.error("Exception while storing nosql datasource", e);
        }
        return false;
    }

    /**
     * A non-String value fails the cast and becomes an error that names the key; a missing key
     * returns null.
     */
    private static String getStringProperty(String key, Map<?, ?> configMap) {
        try {
            return (String) configMap.get(key);
        } catch (ClassCastException e) {
            throw new ServiceRuntimeException("The datasource configuration contains an invalid value for " + key
                    + ". Given value is not a valid string.");
        }
    }

    /**
     * The config first passes through ValidatorFiller with a NoSQLDataSourceConsumer, and then the
     * mechanism rules apply. Example: mechanism "scram-sha-256" with username "u" and no password
     * passes the first two checks, fails the third, shows passwordRequired and returns false.
     */
    public boolean validateDataSource(Map<?, ?> config) {
        this.filler.fillObject(null, config, new NoSQLDataSourceConsumer(), true);
        String userName = getStringProperty(USERNAME, config);
        String mechanism = getStringProperty(AUTH_MECHANISM, config);
        String password = getStringProperty(PASSWORD, config);          

        // A null mechanism or "none" skips every check. Among the named mechanisms only
        // MONGODB-X509 needs no username, and both it and GSSAPI reject a password.
        if (mechanism != null && !mechanism.equalsIgnoreCase(NONE)) {
            if (!mechanism.equalsIgnoreCase(MONGODB_X509) && userName == null ) {
                MessageHandler.getInstance().showError(Messages.getString("NOSQL.usernameRequired"));
                return false;
            }
            if ((mechanism.equalsIgnoreCase(GSSAPI) || mechanism.equalsIgnoreCase(MONGODB_X509)) && password != null) {
                MessageHandler.getInstance().showError(Messages.getString("NOSQL.passwordNotRequired"));
                return false;
            }
            if ((mechanism.equalsIgnoreCase(USERNAME_PASSWORD) 
                                || mechanism.equalsIgnoreCase(PLAIN) 
                                || mechanism.equalsIgnoreCase(SCRAM_SHA_1) 
                                || mechanism.equalsIgnoreCase(SCRAM_SHA_256)) && password == null) {
                MessageHandler.getInstance().showError(Messages.getString("NOSQL.passwordRequired"));
                return false;
            }
        }
        return true;
    }

}
