/*
 * Loads an event-gateway configuration file into a static settings map and pulls out its GLOBAL
 * map, its GATEWAYS type list and its INSTANCES list. It then indexes the type entries by TYPE and
 * the instance entries by GATEWAYID in two per-object lookup maps. The register, remove and update
 * methods change a vector and its lookup map together, then call mapModified. store() re-runs
 * setSettings, which re-applies the thread limit, and writes the settings back to the same file.
 * The save*Map methods replace a lookup map wholesale, rebuild its vector from the map's values
 * and store at once. Settings, the vectors, global and the limits are static, so every
 * EventService object shares the most recently loaded file's contents.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventService extends ServiceBase
{
	private static final String GLOBAL = "GLOBAL";
	
	/**
	 * File read by load and overwritten by every store call.
	 */
	private File _configFile = null;
	private static Logger logger = LoggerFactory.getLogger(EventService.class);
	private static boolean bEventService = false;
	
	// The configurationfile's local information structures.
	private static ConfigMap	settings;
	/**
	 * Gateway type entries; the same ConfigMap objects are values in gatewayType_map, so a removal
	 * must hit both or they drift apart.
	 */
	private static Vector	    gateways;
	/**
	 * Gateway instance entries, shared by object with instance_map in the same way gateways is
	 * with gatewayType_map.
	 */
	private static Vector	    instances;
	private static ConfigMap    global;
	private static int		    threadpoolsize = 5;		// This one is the number of Threads we want to make
	/**
	 * Caps applied by setThreadpoolsize and setMaxqueuesize when bDeveloperEdition is set.
	 */
	private static int		    devloperThreadLimit = 1;
    private static int      standardThreadLimit = 1;
	private static int			maxqueuesize = 25000;	// This is maximum number of events that may be in the queue.
	private static int			devloperQueueLimit = 10;	// This is the maximum number of queued events in developer mode.
	
	private static String jigid = null;
	
	private static boolean bJigid = false;
	
	private static final long cert_checksum= 1445857997L;
	private static final String trustedSubject="Zion Software, LLC";
	// The following flag is used to determine if we're in Developer Edition.
	private static boolean bDeveloperEdition = false;
	private static boolean bStandardEdition = false;

        /**
         * Gateway type entries keyed by their TYPE value, filled by setSettings and
         * registerGatewayType.
         */
        private ConfigMap gatewayType_map = new ConfigMap();
        /**
         * Gateway instance entries keyed by their GATEWAYID value.
         */
        private ConfigMap instance_map = new ConfigMap();
        private ConfigMap gwinfo_map = new ConfigMap();
        private final String rootDirPattern = "{cf.rootdir}";
        /**
         * Length of "{cf.rootdir}", 12, used to cut the marker off CFC paths in registerGateway.
         */
        private final int rootDirLen = rootDirPattern.length();
        private String rootdir = null;
        
        private int status = 1;
        private static final String signature="[B@cbf92";
        
        private boolean jbuddyIMGatewayInitialized;
        
        public static final String ENABLEEVENTGATEWAYSERVICE = "ENABLEEVENTGATEWAYSERVICE";
        public static final String THREADPOOLSIZE = "THREADPOOLSIZE";
        public static final String MAXQUEUESIZE = "MAXQUEUESIZE";
        
        public static final String JIGID = "JIGID";
        private static final String GATEWAYS = "GATEWAYS";
        private static final String INSTANCES = "INSTANCES";
        public static final String TYPE = "TYPE";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String CLASS = "CLASS";
        public static final String STARTTIMEOUT = "STARTTIMEOUT";
        public static final String KILLONTIMEOUT = "KILLONTIMEOUT";
        public static final String GATEWAYID = "GATEWAYID";
        public static final String CONFIGURATIONPATH = "CONFIGURATIONPATH";
        public static final String CFCPATHS = "CFCPATHS";
        public static final String MODE = "MODE";
	
	/**
	 * The private constructor loads the file first; the root directory is only read later by
	 * registerGateway, so setting it afterwards is enough.
	 */
	public EventService( 
            File configFile,
            String rootDirectory ){
	
		this(configFile);
                this.rootdir = rootDirectory;
	}
	
	/**
	 * Load failures are logged rather than thrown, so the object is still built with whatever
	 * static state load reached.
	 */
	private EventService(File eventConfigXmlFile) {
	
		this._configFile = eventConfigXmlFile;
		try {
                    load();
		}
		catch( ServiceException e ) {
			logger.error("Error initializing EventService", e);
		}
	}

	// Load the configuration file into the settings map.
	public void load() throws ServiceException
	{
		try {
                    settings = (ConfigMap)deserialize( this._configFile );
                    // init must run on the freshly deserialized map before its entries are read.
                    settings.init( this, "configuration" );
					
                    // setSettings returns true only when it lowered the thread pool size, so the
                    // clamped value is written back to the file immediately.
                    if( setSettings( settings ) ) this.store();
                    settings.setConfigMapListener( this );
                    global.setConfigMapListener( this );
            }
            catch ( Throwable ex ) { throw new ServiceException( ex ); }
	}
	
	public void store() throws ServiceException
	{
	
            // Re-indexes and re-clamps from the current settings so that the statics match what is
            // written.
            this.setSettings( settings );
            serialize( settings, this._configFile );
            // Runs only after serialize succeeds, so a failed write leaves the map marked as
            // changed.
            settings.setUnchanged();
	}
	
	/**
	 * Returns the live static map, not a copy; edits to it go straight into the next store.
	 */
	public Map getSettings() {
		return(settings);
	}
	
	/**
	 * Returns the instance list, while getGatewayTypes returns the type list.
	 */
	public Vector getGateways() {
		return(instances);
	}
	
	/**
	 * Returns null for an unknown gateway ID.
	 */
	public Map getGatewayInfo(String gwID) {
		return((Map)(this.instance_map.get(gwID)));
	}
	
	public Vector getGatewayTypes() {
		return(gateways);
	}
	
	public Map getGatewayTypeInfo(String type) {
		return((Map)(this.gatewayType_map.get(type)));
	}

	public ConfigMap getGlobals() {
		return(global);
	}

  /**
   * The flag is put into global before stop or start runs; nothing here writes the file.
   */
  public synchronized void setEnable( boolean bEnable ) throws ServiceException
	{
		global.put(ENABLEEVENTGATEWAYSERVICE, (bEnable) ? Boolean.TRUE : Boolean.FALSE );
		if( !bEnable )
		{
			// If this service has been started, then stop it.
			this.stop();
		}
		else
		{
			// If this service has been stopped, then start it.
			this.start();
		}
	}
	
	/**
	 * Example: with bStandardEdition set by setSettings, a request for 4 becomes
	 * standardThreadLimit, 1. The Integer put into global is what store persists.
	 */
	public synchronized void setThreadpoolsize(int size) {
		// make sure that the thread pool size is not over the edition limits.
		if( bDeveloperEdition && size > devloperThreadLimit )
		{
			size = devloperThreadLimit;
		}
		if( bStandardEdition && size > standardThreadLimit )
		{
			size = standardThreadLimit;
		}
		threadpoolsize = size;
                global.put(THREADPOOLSIZE,new Integer(threadpoolsize));
	}
	
	public synchronized void setMaxqueuesize(int size) {
		// make sure that the max queue size is not over the Developer Edition.
		if( bDeveloperEdition && size > devloperQueueLimit )
		{
			size = devloperQueueLimit;
		}
		maxqueuesize = size;
                global.put(MAXQUEUESIZE,new Integer(maxqueuesize));
	}
	
	/**
	 * Input is upper-cased, so "auto" is stored as "AUTO"; a null mode throws
	 * NullPointerException. An unknown ID is silently ignored, but mapModified still runs.
	 */
	public synchronized void updateGatewayMode(String gwID, String startup) {
		startup = startup.toUpperCase();
		if ( ( ! startup.equals("AUTO") ) && 
		     ( ! startup.equals("MANUAL") ) &&
		     ( ! startup.equals("DISABLED") )) {
			throw new ServiceRuntimeException( Messages.getString("EventService.BadMode") );
		}
		Object entry = instance_map.get(gwID);
		if ( entry != null) {
			((ConfigMap)entry).put(MODE,startup);
		}
		this.mapModified();
		return;
	}
	
	public synchronized void registerGatewayType(String typeName, String description,
											String javaClass, int timeout, boolean kill)
			throws ServiceRuntimeException {
                ConfigMap gw;
                Object entry = gatewayType_map.get(typeName);
                // Replacing a type first drops the old entry from both structures so the vector
                // holds no duplicate; instances of that type are left as they are.
                if ( entry != null ) {
                    gatewayType_map.remove(typeName);
                    gateways.remove(entry);
                }
                gw = new ConfigMap();
                gw.put(TYPE,typeName);
                gw.put(DESCRIPTION,description);
                gw.put(CLASS,javaClass);
                // Timeout and kill flag are stored boxed as Integer and Boolean.
                gw.put(STARTTIMEOUT,timeout);
                gw.put(KILLONTIMEOUT,kill);
                gatewayType_map.put( typeName, gw );
                gateways.add( gw );
                this.mapModified();
                return;
	}
	
	// Accepted startup modes (case-insensitive): "AUTO", "MANUAL", "DISABLED".
	// Config and CFC paths may start with {cf.rootdir}, which is replaced by the root directory.
	public synchronized void registerGateway(String gwID, String type, String config,
			String[] cfcpaths, String startup) throws ServiceRuntimeException {
		String expandedConfig = "";
		Vector cfcs = null;
		ConfigMap gw = null;
		Object entry = null;
		
		startup = startup.toUpperCase();
		if ( ( ! startup.equals("AUTO") ) && 
		     ( ! startup.equals("MANUAL") ) &&
		     ( ! startup.equals("DISABLED") ) ) {
                        // The error is shown to the user before the exception is thrown.
                        MessageHandler.getInstance().showError(Messages.getString("EventService.BadMode"));
			throw new ServiceRuntimeException( Messages.getString("EventService.BadMode") );
		}
		// A blank config path is stored as the empty string; otherwise every "{cf.rootdir}" in it
		// is replaced.
		if ( StringUtils.isNotBlank(config) ) {
			expandedConfig = config.replace(rootDirPattern, rootdir);
			File configFile = new File (expandedConfig);
			// While the running command is IMPORT the existence check is skipped, so paths to
			// absent files are accepted.
			if (!CommandName.IMPORT.equals(AbstractCommand.commandName)){
                            if ((!configFile.exists())||(!configFile.isFile())) {
                                String err=Messages.getString("missingFile","Event Configuration",configFile.getAbsolutePath());
                                MessageHandler.getInstance().showError(err);
                                throw new ServiceRuntimeException(Messages.getString("missingFile", "Event Configuration", configFile.getName()));
                            }
                        }
		}
		// A null cfcpaths array throws NullPointerException; an empty array yields an empty CFC
		// list.
		cfcs = new Vector(cfcpaths.length);
		for (int i=0; i<cfcpaths.length; i+=1) {
			String path = cfcpaths[i];
			// Unlike the config path, everything up to and including the first marker is replaced;
			// example: "x/{cf.rootdir}/gw/a.cfc" with rootdir "/opt/cf" gives index 2, substring
			// from 14, so "/opt/cf/gw/a.cfc".
			if ( path.indexOf(rootDirPattern) != -1 ) {
				path = rootdir + path.substring(path.indexOf(rootDirPattern)+rootDirLen);
			}
			File cfcFile = new File(path);
			if(!CommandName.IMPORT.equals(AbstractCommand.commandName)){
                            if ( (!cfcFile.exists()) || (!cfcFile.isFile()) ) {
                                    String msg = Messages.getString("missingCFC",cfcFile.getName());
                                    MessageHandler.getInstance().showError(msg);
                                    throw new ServiceRuntimeException(Messages.getString("missingCFC", cfcFile.getAbsolutePath()));
                            }
                        }
			cfcs.add(cfcFile.getAbsolutePath());
		}
		// The old entry is removed only after every path has passed its check, so a failed
		// registration leaves it intact.
		entry = instance_map.get(gwID);
		if ( entry != null ) {
			removeGateway(gwID);
		}
		gw = new ConfigMap();
		gw.put( GATEWAYID, gwID );
		gw.put( TYPE, type );
		gw.put( CONFIGURATIONPATH, expandedConfig );
		gw.put( CFCPATHS, cfcs );
		gw.put( MODE, startup );
		instance_map.put( gwID, gw );
		instances.add( gw );
		this.mapModified();
		return;
	}
	
	// Remove a registered gateway type, and delete all of the gateway
        // instances of that type.
        public synchronized void removeGatewayType(String type)
			throws ServiceRuntimeException {
		ConfigMap typeInfo = null;
		// Make sure this is a registered type.
		typeInfo = (ConfigMap)gatewayType_map.get(type);
		if ( typeInfo == null )
			throw new ServiceRuntimeException(Messages.getString("serviceDoesNotExist",type, Category.EVENTGATEWAYTYPE.name()));
		
		//Search instances for matching gateway types and delete those entries.
		for ( Enumeration e = instance_map.elements(); e.hasMoreElements(); ) {
			ConfigMap configMap = (ConfigMap) e.nextElement();
			if ( type.equals( configMap.get(TYPE)) ) {
				// removeGateway also calls mapModified, so a type with many instances fires it
				// once per instance plus once at the end.
				this.removeGateway( (String)configMap.get(GATEWAYID) );
			}
		}
		gatewayType_map.remove(type);
		gateways.remove( typeInfo );
		this.mapModified();
	}
	
	// Removes a gateway from the instances array.
	public synchronized void removeGateway(String gwID)
			throws ServiceRuntimeException {
		// Unknown IDs throw instead of being ignored, unlike updateGatewayMode.
		Map gwConfig = (Map)instance_map.get(gwID);
		if ( gwConfig == null )
			throw new ServiceRuntimeException(Messages.getString("EventService.UnknownGateway"));
		instance_map.remove(gwID);
		instances.remove( gwConfig );
		gwinfo_map.remove(gwID);
		this.mapModified();
	}

	
 
	/**
	 * Rebinds the statics to the given map's entries. When THREADPOOLSIZE or MAXQUEUESIZE is
	 * absent, the previous static value is kept, 5 or 25000 at first. The lookup maps are added
	 * to, not cleared, so keys from earlier loads stay.
	 */
	private boolean setSettings( Map settings ) {
	
		boolean dosave = false;
                gateways = (Vector)(settings.get( GATEWAYS ));
                global = (ConfigMap)(settings.get( GLOBAL ));
                instances = (Vector)(settings.get( INSTANCES ));
	
		// Turn the event gateway service on or off.
                bEventService = ( global.get( ENABLEEVENTGATEWAYSERVICE ) != null && ( (Boolean)(global.get( ENABLEEVENTGATEWAYSERVICE ))).booleanValue() );
		// Get the threadpool size
                threadpoolsize = ( global.get( THREADPOOLSIZE ) != null) ? (int)((Number)(global.get( THREADPOOLSIZE ))).intValue() : threadpoolsize;
		// Get the maxqueuesize
		maxqueuesize = ( global.get( MAXQUEUESIZE ) != null ) ? (int)((Number)(global.get( MAXQUEUESIZE ))).intValue() : maxqueuesize;
		// Get the Jig ID.
		jigid = ( global.get( JIGID ) != null ) ? (String)(global.get( JIGID )) : null;
		
		// Get all of the gateways.
		for( Enumeration e = gateways.elements(); e.hasMoreElements(); ) {
			ConfigMap gateway = (ConfigMap)(e.nextElement() );
            gatewayType_map.put( gateway.get(TYPE), gateway );
		}
		// Get all of the instances.
		for( Enumeration e = instances.elements(); e.hasMoreElements(); ){	
			ConfigMap instance = (ConfigMap )(e.nextElement() ); 
			instance_map.put( instance.get(GATEWAYID),  instance);
		}
		// Example: a stored THREADPOOLSIZE of 5 is cut to 1, written into global, and dosave
		// becomes true, so load stores the file.
		int tl = threadpoolsize;
		int ql = maxqueuesize;
		// The Standard Edition thread limit always applies.
		bStandardEdition = true;
		tl = standardThreadLimit;
		
		// Override the maximums if necessary.
		if( threadpoolsize > tl ) {
			threadpoolsize = tl;
			global.put(THREADPOOLSIZE,new Integer(threadpoolsize));
			dosave = true;
		}
		if( maxqueuesize > ql ) {
			maxqueuesize = ql;
			global.put(MAXQUEUESIZE,new Integer(maxqueuesize));
			dosave = true;
		}
		return( dosave );
	}

    public ConfigMap getGatewayTypeMap() {
        return gatewayType_map;
    }
    
    /**
     * The vector's order follows the map's iteration order. store re-runs setSettings, which puts
     * the same entries back into the new map. A false return still leaves memory updated.
     */
    public boolean saveGatewayTypeMap(ConfigMap configMap){
        gatewayType_map = configMap;
        Vector vector = new Vector();
        for(Object configmap : configMap.values()){
            vector.add(configmap);
        }
         settings.put(GATEWAYS,vector);
         gateways = vector;
         try{
            store();
            return true;
        }catch(ServiceException e){
            logger.error("Exception while storing event", e);
            return false;
        }
    }
    /**
     * Same steps as saveGatewayTypeMap, for the instance list.
     */
    public boolean saveGatewayInstanceMap(ConfigMap configMap){
        instance_map = configMap;
        Vector vector = new Vector();
        for(Object configmap : configMap.values()){
            vector.add(configmap);
        }
         settings.put(INSTANCES,vector);
         instances = vector;
         try{
            store();
            return true;
        }catch(ServiceException e){
            logger.error("Exception while storing event", e);
            return false;
        }
        
    }
    public ConfigMap getEventGatewayInstances(){
        return instance_map;
    }
    public ConfigMap getEventGatewaySetting(){
        return getGlobals();
    }
    
    /**
     * setSettings re-reads and clamps the new globals before store runs it again and writes them.
     */
    public boolean saveGatewaySettingMap(ConfigMap configMap){
        settings.put(GLOBAL,configMap);
        setSettings(settings);
        try{
            store();
            return true;
        }catch(ServiceException e){
            logger.error("Exception while storing event", e);
            return false;
        }
    }
}
