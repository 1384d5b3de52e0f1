/*
 * Manages the datasource settings of a server instance. It loads the datasource definitions
 * through DatasourceService from an XML file in the instance's lib directory and keeps them in a
 * case-insensitive map keyed by datasource name. It also builds a flattened view of that map for
 * getMap and getInternalMap. Add, set and delete change the nested map, write it back through the
 * service, and then rebuild the flat view. Adding an Access or ODBC socket datasource also
 * registers it in the instance registry and with the bundled ODBC server by running that server's
 * command-line tool.
 */
package com.adobe.cfsetup.settings;

import coldfusion.tagext.language.RegistryServiceImpl;
import coldfusion.util.IniUtils;

import com.adobe.cfsetup.DatasourceUtil;
import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.Util;
import com.adobe.cfsetup.base.MultiConfigurationBase;
import com.adobe.cfsetup.base.MultilevelSetting;
import com.adobe.cfsetup.base.ProposedSetting;
import com.adobe.cfsetup.commands.AbstractCommand;
import com.adobe.cfsetup.commands.CommandName;
import com.adobe.cfsetup.constants.Category;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;
import com.adobe.cfsetup.external.RegisterInstanceImpl;
import com.adobe.cfsetup.settings.service.DatasourceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceSettings extends MultiConfigurationBase implements MultilevelSetting {


	private static final Logger logger = LoggerFactory.getLogger(DatasourceSettings.class);
	/**
	 * Nested settings per datasource name. Case-insensitive ordering lets containsKey(service) and
	 * get(service) match a name whatever its letter case.
	 */
	private Map<String, Map<String, Object>> datasourceConfigMap;

	private final File datasourceConfigXmlFile;
	private DatasourceService datasourceService;

	/**
	 * Flattened view built by Util.createFlatMap from datasourceConfigMap. Each rebuild assigns a
	 * new map to this field instead of editing the old one.
	 */
	Map<String, Object> flatMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);



	public DatasourceSettings(String instancePath) {
		super(instancePath);
		this.datasourceConfigMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// The file name comes from the category, giving <instance>/lib/<category file>.
		datasourceConfigXmlFile = new File(selectedPath + File.separator + "lib" + File.separator + getCategory().getFileName());
		datasourceService = new DatasourceService(datasourceConfigXmlFile);
		// Must run after the service is created, because populateMap reads from it.
		populateMap();

	}

	@Override
	public void populateMap() {
		// putAll merges into the existing map. Names returned by the service overwrite same-named
		// entries, and nothing already held here is removed.
		this.datasourceConfigMap.putAll(new HashMap<>(datasourceService.getMap()));
		this.flatMap = Util.createFlatMap(getCategory(), this.datasourceConfigMap);
	}

	/**
	 * Validate datasource settings
	 * <p> 1) Oracle: exactly one of SID and serviceName must be present. </p>
	 * <p> 2) MsAccess: the database file must exist (not checked on import). </p>
	 * <p> 3) ODBC and MsAccess are supported only on Windows. </p>
	 * 
	 * @param ketValue settings of the datasource
	 * @param service name of the datasource
	 * @return boolean return true if there is no error
	 */
	@Override
	public boolean validate(Map<String, Object> ketValue, String service) {
		// Driver names are compared case-insensitively. String.valueOf turns a missing DRIVER into
		// "null", which matches none of the drivers.
		if (DatasourceUtil.DRIVERS.ORACLE.getName().equalsIgnoreCase(String.valueOf(ketValue.get(DatasourceUtil.DRIVER)))) {
			Object SID = ketValue.get("urlmap/SID");
			Object serviceName = ketValue.get("urlmap/serviceName");
			// For an existing datasource, a value missing from this update falls back to the
			// stored one. For example, setting only serviceName on a datasource that already has a
			// SID is rejected as having both.
			if (StringUtils.isNoneEmpty(service) && this.datasourceConfigMap.containsKey(service)) {
				Map<String, Object> oldMap = this.datasourceConfigMap.get(service);
				if (null == SID) {
					SID = oldMap.get("urlmap/SID");
				}
				if (null == serviceName) {
					serviceName = oldMap.get("urlmap/serviceName");
				}
			}
			// Exclusive-or rule: SID alone or serviceName alone passes, while neither or both
			// fails.
			if ((null == SID && null == serviceName) || (null != SID && null != serviceName)) {
				MessageHandler.getInstance().showError(Messages.getString("ORACLE.sidOrServiceNameShouldBePresent",
						ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "urlmap/SID"),
						ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "urlmap/serviceName")));
				return false;
			}
		} 
		// Access and ODBC socket drivers are rejected when os.name does not start with WINDOWS,
		// and in that case the file check below never runs.
		if ((DatasourceUtil.DRIVERS.MSACCESS.getName().equalsIgnoreCase(String.valueOf(ketValue.get(DatasourceUtil.DRIVER)))
				|| DatasourceUtil.DRIVERS.ODBCSOCKET.getName().equalsIgnoreCase(String.valueOf(ketValue.get(DatasourceUtil.DRIVER))))
				&& !System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
			MessageHandler.getInstance().showError(Messages.getString("odbcAndMsaccessNotSupported",
					String.valueOf(ketValue.get(DatasourceUtil.DRIVER))));
			return false;
		} else if (DatasourceUtil.DRIVERS.MSACCESS.getName().equalsIgnoreCase(String.valueOf(ketValue.get(DatasourceUtil.DRIVER)))) {
			final File databaseFile = new File((String) ketValue.get("urlmap/databaseFile"));
			// The check runs for every command except IMPORT. A path that exists but is a
			// directory also fails.
			if (AbstractCommand.commandName != CommandName.IMPORT && !(databaseFile.exists() && databaseFile.isFile())) {
				MessageHandler.getInstance()
						.showError(Messages.getString("missingFile",
								ProposedSetting.getInstance().getUserDefinedValue(getCategory(), "urlmap/databaseFile"),
								databaseFile.getAbsolutePath()));
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addService(Object val) {
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String, Object>) val;
			// Outside import, a string port is converted to a Double for every driver except the
			// embedded Derby one, so "1521" becomes 1521.0. The lookup uses the flat key
			// urlmap/port, which is why it happens before field expansion.
			if (!CommandName.IMPORT.equals(AbstractCommand.commandName)
					&& map.containsKey("urlmap/port")
					&& isTypeCastingRequired((String) map.get("DRIVER"))) {
				map.put("urlmap/port",  Double.valueOf((String) map.get("urlmap/port")));
			}
			map = Util.expandNestedFields(map);
			String name = (String) map.get("NAME");
			// A datasource with the same name is replaced as a whole. This same map object is then
			// passed to appendDefaultSettings and to the service.
			this.datasourceConfigMap.put(name, map);
			if(!CommandName.IMPORT.equals(AbstractCommand.commandName)) {
				// Defaults depend on the server version read from the instance's jars, and import
				// does not add them.
				DatasourceUtil.appendDefaultSettings(map, RegisterInstanceImpl.getInstance().getCFVersionFromJar(selectedPath));
			}
			this.datasourceService.addService(name, map);
			if ("MSAccess".equalsIgnoreCase((String) map.get("DRIVER"))
					|| "ODBCSocket".equalsIgnoreCase((String) map.get("DRIVER"))) {
				// Runs after the service has stored the datasource. Registry errors and I/O errors
				// are reported inside the helpers and do not make addService return false.
				setupMsaccessAndodbc(map);
			}
			// Rebuilds both views from the service after the write.
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e );
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteService(String service) {
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name().toLowerCase()));
			return false;
		}
		if (!this.datasourceConfigMap.containsKey(service)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name() ));
			return false;
		}
		// The whole remaining map is written through store. The flat view is then rebuilt from
		// this map directly, not reread from the service.
		this.datasourceConfigMap.remove(service);
		try {
			this.datasourceService.store(this.datasourceConfigMap);
			this.flatMap = Util.createFlatMap(getCategory(), this.datasourceConfigMap);
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public boolean setSetting(String name, Object value, String service) {
		// datasource name can not be changed
		if (name.equalsIgnoreCase("NAME")) {
			MessageHandler.getInstance().showError(Messages.getString("cantChangeThisSetting", ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name), getCategory().name().toLowerCase()));
			return false;
		}
		// An unknown datasource both shows an error and throws, while the other failure paths here
		// return false.
		if (!this.datasourceConfigMap.containsKey(service)) {
			MessageHandler.getInstance().showError(Messages.getString("serviceDoesNotExist", service, getCategory().name() ));
			throw new CFSetupException(Messages.getString("serviceDoesNotExist", service, getCategory().name() ));
		}

		try {
			Map<String, Object> dsConfig = this.datasourceConfigMap.get(service);
			// Same port conversion as addService, but it applies whatever the current command is.
			if ("urlmap/port".equalsIgnoreCase(name) && isTypeCastingRequired((String) dsConfig.get("DRIVER"))) {
				value=Double.valueOf((String) value);
			}
			// Walks the slash-separated path and creates missing intermediate maps. For example,
			// urlmap/port reaches dsConfig["urlmap"] and sets its "port" key, and a name without a
			// slash sets a top-level key.
			String[] order = name.split("/");
			Map<String, Object> settingMap = dsConfig;
			for (int index = 0; index < (order.length - 1); index++) {
				Object settingValue;
				if (settingMap.containsKey(order[index])) {
					settingValue = settingMap.get(order[index]);
				} else {
					settingValue = new HashMap<String, Object>();
					settingMap.put(order[index], settingValue);
				}
				// A non-map value on the path raises ClassCastException, which the catch below
				// reports by returning false.
				settingMap = (Map<String, Object>) settingValue;
			}
			String settingKey = order[order.length - 1];
			settingMap.put(settingKey, value);
			// The edited map is written back whole under the same datasource name.
			this.datasourceService.addService(service, dsConfig);
			populateMap();
		} catch (Exception e) {
			MessageHandler.getInstance().showError(e.getMessage());
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public String getSetting(String name, String service) {
		String setting = null;
		// Both a blank name and a missing key show an error and return null.
		if (StringUtils.isBlank(service)) {
			MessageHandler.getInstance().showError(Messages.getString("blankServiceName", getCategory().name()));
			return setting;
		}
		Object value = Util.getSettingValue(name, service, this.datasourceConfigMap);
		if(Objects.nonNull(value)) {
			setting = String.valueOf(value);
		}else {
			MessageHandler.getInstance().showError(Messages.getString("SettingKeyNotPresentInTargetFile",
					ProposedSetting.getInstance().getUserDefinedValue(getCategory(), name)));
		}
		return setting;
	}

	@Override
	public File getXMLFileObject() {
		return datasourceConfigXmlFile;
	}

	@Override
	public Category getCategory() {
		return Category.DATASOURCE;
	}



	@Override
	public Map<String, ?> getMap() {
		return flatMap;
	}

	@Override
	public Map<String, Object> getInternalMap() {
		return Util.getInternalMap(flatMap, getCategory());
	}


	private boolean isTypeCastingRequired(String driver) {
		// Only the embedded Derby driver keeps its port as given. Any other name, including null,
		// gets the Double conversion, because equalsIgnoreCase(null) is false.
		return !"Apache Derby Embedded".equalsIgnoreCase(driver);
	}

	/**
	 * setup msaccess and odbc datasource
	 */
	private void setupMsaccessAndodbc(Map<String, Object> map) {
		String driver =  (String) map.get("DRIVER");
		// Only Access datasources are written to the registry, but both drivers are then
		// registered with the ODBC server.
		if ("MSAccess".equalsIgnoreCase(driver)) {
			updateRegistry(map);
		}
		Map urlMap = (Map) map.get("urlmap");
		String connectstring = "";
		String timeStampAsString = "No"; // default
		String logonMethod = "DBMSLogon(UID,PWD)"; // default
		if(urlMap.containsKey("args")) {
			connectstring = (String) urlMap.get("args");    
		}
		if(urlMap.containsKey("TimeStampAsString")) {
			timeStampAsString = (String) urlMap.get("TimeStampAsString");
		}

		// UseTrustedConnection must hold a Boolean. When it is true, the logon method becomes
		// OSIntegrated instead of the default.
		if(urlMap.containsKey("UseTrustedConnection") &&  (Boolean) urlMap.get("UseTrustedConnection")) {
			logonMethod = "OSIntegrated";
		}
		String dsn = (String) map.get(DatasourceUtil.NAME);
		String odbcdsn = dsn;
		
		// For an ODBC socket the server-side DSN is the urlmap datasource value, or empty if that
		// is absent. For Access it is the datasource name itself.
		if ("ODBCSocket".equalsIgnoreCase(driver)) {
			odbcdsn =   urlMap.containsKey("datasource")? (String) urlMap.get("datasource"):"";
		}
		updateODBCServerDSN(dsn, odbcdsn, connectstring, timeStampAsString, logonMethod);
	}


	private void updateRegistry(Map<String, Object> map) {
		String Branch_ODBCINI = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI";
		String Branch_ODBCDS = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources";
		String Branch_ODBCINST =  "HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBCINST.INI";
		String RegEntry = "Microsoft Access Driver (*.mdb)";
		String EnvName = System.getProperty("os.arch");
		// On an amd64 JVM the alternate driver entry name is used. That choice also selects the
		// ODBCINST key read for the driver path at the end.
		if ("amd64".equalsIgnoreCase(EnvName)){
			RegEntry = "Microsoft Access Driver (*.mdb, *.accdb)";
		}

		try
		{
			File rfile = new File(selectedPath+ File.separator+"registry"+ File.separator+"cf.registry");
			File rconffile = new File(selectedPath+ File.separator+"lib"+ File.separator+"neo-registry.xml");
			RegistryServiceImpl rs = new RegistryServiceImpl(rfile, rconffile, selectedPath+ File.separator+"lib");
			// The registry service is started before any get or set call.
			rs.start();
			String dsn = (String) map.get(DatasourceUtil.NAME);
			String description = (String) (map.containsKey("description")?map.get("description"):null);
			Map urlMap = (Map) map.get("urlmap");
			String databaseFile = (String) (urlMap.containsKey("databaseFile")?urlMap.get("databaseFile"):null);
			String systemDatabaseFile = (String) (urlMap.containsKey("systemDatabaseFile")?urlMap.get("systemDatabaseFile"):null);
			String uid = (String) (urlMap.containsKey("defaultUserName")? urlMap.get("defaultUserName"):null);
			String pwd = (String) (urlMap.containsKey("defaultPassword")?urlMap.get("defaultPassword"):null);	
			// The DSN is listed under the data-sources key before its own key is created and
			// filled. Blank optional values are skipped rather than written empty.
			rs.set(Branch_ODBCDS,dsn, RegEntry , "STRING");
			
			rs.set(Branch_ODBCINI,dsn, null, "KEY");
			String dsnKey = Branch_ODBCINI+"\\"+dsn;
			if (StringUtils.isNotBlank(description)) {
				rs.set(dsnKey , "Description" ,description , "STRING");
			}
			if (StringUtils.isNotBlank(databaseFile)) {
				rs.set(dsnKey , "DBQ" ,databaseFile , "STRING");
			}
			if (StringUtils.isNotBlank(systemDatabaseFile)) {
				rs.set(dsnKey , "SystemDB" ,systemDatabaseFile, "STRING");	
			}
			if (StringUtils.isNotBlank(uid)) {
				rs.set(dsnKey , "UID" ,uid, "STRING");	
			}
			if (StringUtils.isNotBlank(pwd)) {
				rs.set(dsnKey , "PWD" ,pwd, "STRING");
			}
			rs.set(dsnKey , "Engines" , null, "KEY");
			String engineKey = dsnKey+"\\Engines";
			rs.set(engineKey , "Jet 2.x" , null, "KEY");
			rs.set(engineKey , "Jet" , null, "KEY");
			// pageTimeout is parsed through its string form and truncated, so 5.0 or "5" both
			// become "5". buffer must already be a Double. The defaults are 1 and 0.
			String pgTimeOut = urlMap.containsKey("pageTimeout")? String.valueOf(Double.valueOf(String.valueOf(urlMap.get("pageTimeout"))).intValue()):"1";
			String maxBufferSize  = map.containsKey("buffer")? String.valueOf(((Double)map.get("buffer")).intValue()):"0";
			rs.set(engineKey+"\\Jet 2.x", "PageTimeout" , pgTimeOut, "DWORD");
			rs.set(engineKey+"\\Jet", "PageTimeout" , pgTimeOut, "DWORD");
			rs.set(engineKey+"\\Jet 2.x", "MaxBufferSize" , maxBufferSize, "DWORD");
			rs.set(engineKey+"\\Jet", "MaxBufferSize" , maxBufferSize, "DWORD");
			rs.set(dsnKey , "DriverId" , "25", "DWORD");
			rs.set(dsnKey , "FIL" , "MS Access", "STRING");
			rs.set(dsnKey , "DefaultDir" , getDirectoryFromPath(databaseFile), "STRING");
			// Reads the driver path from the installed driver's ODBCINST entry, matching the
			// RegEntry chosen above.
			String driverPath = (String) rs.get(Branch_ODBCINST+ "\\" +RegEntry,"Driver","STRING");
			rs.set(dsnKey , "Driver" , driverPath, "STRING");	
		}
		catch(Exception e)
		{
			// Any failure shows one generic message, and the method then returns normally.
			MessageHandler.getInstance().showError(Messages.getString("errorUpdatingRegistry"));
		}
	}

	private void updateODBCServerDSN(String dsn, String odbcdsn, String connString,
			String timeStampAsString, String logonMethod) {
		// Normalised to exactly Yes or No. Anything other than a case-insensitive yes becomes No.
		timeStampAsString = StringUtils.isNotBlank(timeStampAsString) && "YES".equalsIgnoreCase(timeStampAsString)?"Yes":"No";
		String iniPath = selectedPath + File.separator+"db"+ File.separator+ "slserver54"+ File.separator+"cfg"+ File.separator+"swandm.ini";
		File file = new File(iniPath);
		// Without the ODBC server's ini file, no script is written and no tool is run.
		if (!file.exists()) {
			MessageHandler.getInstance().showError(Messages.getString("errorSettingupDs"));
			return;
		}
		IniUtils ini = new IniUtils(iniPath,"");
		// The service name comes from the Service_1 section, with a fixed default when it is
		// blank.
		String SLServiceName = ini.getProfileString("Service_1", "ServiceName");
		if(StringUtils.isBlank(SLServiceName)) {
			SLServiceName = "Adobe ColdFusion ODBC Server";
		}
		String prefix = "'"+SLServiceName+"' '" +dsn+"'";
		// The connection-string line holds dsn='<odbcdsn>' and then ;<args> when args is not
		// blank. For example, odbcdsn sales with args UID=x gives dsn='sales;UID=x'.
		String inpFileContent = "alc" + "\n"+
				"dsd " + prefix +"\n"+
				"dsc "+ prefix +"\n"+
				"dsad "+ prefix +" DataSourceSOCODBCConnStr" +"\n"+
				"dsaa "+ prefix +" DataSourceSOCODBCConnStr dsn='"+odbcdsn+ (StringUtils.isNotBlank(connString)?";"+connString:"") +"'"+"\n"+
				"dsaa "+ prefix +" DataSourceFetchTimeStampAsString " + timeStampAsString + "\n"+
				"dsar "+ prefix +" DataSourceLogonMethod " + logonMethod+ "\n"+
				"dsi "+ prefix + "\n"+
				"cc";

		String inpFilePath = selectedPath + File.separator+"db"+ File.separator+"slserver54"+File.separator+"admin";
		String swclaPath =  selectedPath + File.separator+"db"+ File.separator+"slserver54"+File.separator+"admin"+ File.separator+"swcla.exe";
		FileOutputStream fout = null;
		try {
			// The script is written to admin/<dsn>.inp and passed with -i to swcla.exe in the same
			// directory.
			fout = new FileOutputStream(String.valueOf(inpFilePath+ File.separator+dsn+".inp"));
			fout.write(inpFileContent.getBytes());
			String inputFile = String.valueOf(inpFilePath+ File.separator+dsn+".inp");
			String[] cmdArray = {swclaPath, "-i", inputFile};
			execute(cmdArray);
		} catch (IOException | InterruptedException e) {
			MessageHandler.getInstance().showError(Messages.getString("errorSettingupDs"));
		}
		try {
			if (fout != null) {
				fout.close();
			}
		} catch (IOException e) {
		}

	}

	public void execute (String[] cmdArray) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(cmdArray);
		// waitFor returns false after 60 seconds, and the process is then destroyed. Its exit code
		// and output are not read.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroy();
		}
	}
	/**
	 * Returns the path up to and including the last / or \, whichever comes later. For example,
	 * C:\data\db.mdb gives C:\data\. With no separator it returns File.separator.
	 */
	public static String getDirectoryFromPath(String path){
		int separatorPos = path.lastIndexOf("/");
		int indexOfBackSlash = path.lastIndexOf("\\");
		if(indexOfBackSlash > separatorPos)
			separatorPos = indexOfBackSlash;
		return (separatorPos != -1) ? path.substring(0, separatorPos + 1) : File.separator;
	}

}
