/*
 * Fills in a datasource description, held as a nested raw Map, with per-driver defaults and then
 * derives its connection URL and related entries. appendDefaultSettings is the entry point. It
 * reads the DRIVER entry and resolves it through DRIVERS.getDriverFormName. It then merges the
 * matching, freshly built default map into the caller's map with mergeMaps and calls
 * fillCommonSettings. During the merge, caller values win over defaults. fillCommonSettings then
 * overwrites url and the CONNECTIONPROPS HOST and PORT (and, for most drivers, urlmap _port) from
 * the merged values. The caller's map is changed in place and nothing is returned, so that same
 * map object carries the result.
 */
package com.adobe.cfsetup;

import com.adobe.cfsetup.constants.CFVersions;

import java.util.HashMap;
import java.util.Map;

/**
 * The static String keys are public and not final, so assigning a new value to one changes which
 * map entry every method here reads or writes.
 */
public class DatasourceUtil {

	/**
	 * Top-level key holding the driver display name; its value is matched case-insensitively
	 * against the DRIVERS names to pick both the defaults and the URL format.
	 */
	static public String DRIVER = "DRIVER";
	/**
	 * Top-level key of the nested Map with connection details; fillCommonSettings casts its value
	 * to Map, and mergeMaps recurses into it because every default builder stores a HashMap here.
	 */
	static public String URLMAP = "urlmap";
	/**
	 * Lower-case keys such as this one, URLMAP_HOST and URLMAP_DATABASE are read from inside
	 * urlmap, while the upper-case HOST and PORT are written into CONNECTIONPROPS.
	 */
	static public String URLMAP_PORT = "port";
	/**
	 * Key inside urlmap for a Double copy of the port, for example the text "1433" is stored as
	 * 1433.0.
	 */
	static public String _PORT = "_port";
	/**
	 * Key of a Map nested inside urlmap; fillCommonSettings writes host, port and SID into it, and
	 * each default builder here creates it as an empty or pre-filled HashMap so it exists after
	 * merging.
	 */
	static public String CONNECTIONPROPS = "CONNECTIONPROPS";
	static public String HOST = "HOST";
	static public String URLMAP_HOST = "host";
	static public String PORT = "PORT";
	static public String DATABASE = "DATABASE";
	static public String URLMAP_DATABASE = "database";
	static public String QTIMEOUT = "qTimeout";
	static public String URL = "url";
	static public String MAXPOOLEDSTATEMENTS = "MaxPooledStatements";
	static public String SENDSTRINGPARAMETERASUNICODE = "sendStringParametersAsUnicode";
	static public String SELECTMETHOD = "selectMethod";
	static public String SID = "SID";
	static public String ISNEWDB = "urlmap/isnewdb";
	/**
	 * Top-level key whose value the MSAccess and ODBCSocket builders store as the DATASOURCE
	 * connection property and whose text is appended as serverDatasource in their URLs.
	 */
	static public String NAME = "NAME";

    /**
     * Known driver names; the string given to each constant is exactly the DRIVER value its
     * default builder writes, and it is what getDriverFormName compares against.
     */
    public enum DRIVERS {
		DB2("DB2"),
		MSSQLSERVER("MSSQLServer"),
		MYSQL5("MySQL5"),
		POSTGRESQL("PostgreSQL"),
		MYSQL_DD("MySQL_DD"),
		APACHE_DERBY_CLIENT("Apache Derby Client"),
		ORACLE("Oracle"),
		APACHE_DERBY_EMBEDDED("Apache Derby Embedded"),
		MSACCESS("MSAccess"),
		ODBCSOCKET("ODBCSocket");
		
		String name;
		DRIVERS(String name){
			this.name = name;
		}

        public String getName(){
            return name;
        }
        /**
         * Scans values() in declaration order and returns the first constant whose name equals
         * driverName ignoring case, so "mysql5" gives MYSQL5. A null or unmatched argument leaves
         * driver null, since equalsIgnoreCase returns false for null, and callers that switch on
         * the result then throw NullPointerException.
         */
        public static DRIVERS getDriverFormName(String driverName){
            DRIVERS driver = null;
            for(DRIVERS d : DRIVERS.values())
                if(d.getName().equalsIgnoreCase(driverName)){
                    driver = d;
                    break;
                }
            return driver;
        }
	}

	/**
	 * Selects one of the ten default builders by driver, merges its map into map, then derives the
	 * computed entries. The DRIVER value must be a String matching one of the DRIVERS names;
	 * otherwise the cast fails or the switch on a null enum throws NullPointerException before
	 * anything changes. The merge must come before fillCommonSettings, because that step reads
	 * urlmap entries such as CONNECTIONPROPS, qTimeout and MaxPooledStatements that may be
	 * supplied only by the defaults.
	 */
	public static void appendDefaultSettings(Map map, CFVersions cfVersionFromJar) {
		switch(DRIVERS.getDriverFormName((String)map.get(DRIVER))){
		case DB2:
			mergeMaps(map, DatasourceUtil.getDb2Map());
			break;
		case MSSQLSERVER:
			mergeMaps(map, DatasourceUtil.getMSSQLServerMap());
			break;
		case MYSQL5:
			mergeMaps(map, DatasourceUtil.getMySQL5Map());
			break;
		case POSTGRESQL:
			mergeMaps(map, DatasourceUtil.getPostgreSQLMap());
			break;
		case MYSQL_DD:
			mergeMaps(map, DatasourceUtil.getMysqlddMap());
			break;
		case APACHE_DERBY_CLIENT:
			mergeMaps(map, DatasourceUtil.getApacheDerbyClientMap());
			break;
		case ORACLE:
			mergeMaps(map, DatasourceUtil.getOracleMap());
			break;
		case APACHE_DERBY_EMBEDDED:
			mergeMaps(map, DatasourceUtil.getApacheDerbyEmbedded());
			break;
		case MSACCESS:
			// The MSAccess and ODBCSocket builders also take the version, which picks the local
			// port, and the datasource NAME, which they store as the DATASOURCE connection
			// property; a missing NAME is stored as null.
			mergeMaps(map, DatasourceUtil.getMsaccessMap(cfVersionFromJar,(String) map.get(DatasourceUtil.NAME)));
			break;
		case ODBCSOCKET:
			mergeMaps(map, DatasourceUtil.getOdbcSocketMap(cfVersionFromJar,(String) map.get(DatasourceUtil.NAME)));
			break;
        default:
            break;

        }

		// Runs for every resolved driver after the merge, so url and the derived entries reflect
		// the merged values, and any url the caller supplied is replaced.
		fillCommonSettings(map, cfVersionFromJar);
	}

	/**
	 * Derives entries from the merged urlmap. It first copies the urlmap port and host into
	 * CONNECTIONPROPS as PORT and HOST, replacing earlier values there. It then picks the
	 * driver-specific JDBC URL string and writes it to the top-level url entry. Both urlmap and
	 * its CONNECTIONPROPS must be Maps or the casts fail, and a missing urlmap raises
	 * NullPointerException.
	 */
	private static void fillCommonSettings(Map map, CFVersions cfVersionFromJar){
		((Map) ((Map)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put(DatasourceUtil.PORT, ((Map)map.get(URLMAP)).get(URLMAP_PORT));
		((Map) ((Map)map.get(URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put(DatasourceUtil.HOST, ((Map)map.get(URLMAP)).get(URLMAP_HOST));
		// Every default builder here puts a SID entry in urlmap, so after merging this copy
		// happens for each driver, carrying the caller's SID or the empty default.
		if (((Map)map.get(URLMAP)).containsKey(SID))
			((Map) ((Map)map.get(URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put(DatasourceUtil.SID, ((Map)map.get(URLMAP)).get(DatasourceUtil.SID));

		// Second lookup of the same DRIVER value; it resolves to the same constant as in
		// appendDefaultSettings because mergeMaps never replaces an existing DRIVER entry.
		switch(DRIVERS.getDriverFormName((String)map.get(DRIVER))){
		// Each driver except the two Derby ones, MSAccess and ODBCSocket first stores the port as
		// a Double in _port by parsing its text form, so "50000", 50000 and 50000.0 all become
		// 50000.0; a missing port throws NullPointerException and non-numeric text throws
		// NumberFormatException.
		case DB2:
			((Map)map.get(URLMAP)).put(_PORT, new Double( ((Map)map.get(URLMAP)).get(URLMAP_PORT).toString()));
			map.put(URL, "jdbc:macromedia:db2://" + ((Map)map.get(URLMAP)).get(URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(URLMAP_PORT)) + ";DatabaseName="  + ((Map)map.get(URLMAP)).get(URLMAP_DATABASE) + ";"+  DatasourceUtil.SENDSTRINGPARAMETERASUNICODE + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.SENDSTRINGPARAMETERASUNICODE) + ";StripNewLines=true;querytimeout=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.QTIMEOUT) + ";" +   DatasourceUtil.MAXPOOLEDSTATEMENTS + "=" +  ((Map)map.get(URLMAP)).get(DatasourceUtil.MAXPOOLEDSTATEMENTS) + ";jdbcbehavior=0");
			break;
		case MSSQLSERVER:
			((Map)map.get(URLMAP)).put(_PORT, new Double( ((Map)map.get(URLMAP)).get(URLMAP_PORT).toString()));
			// Adds selectMethod ahead of sendStringParametersAsUnicode and spells databaseName
			// with a lower-case d, unlike DB2; with the defaults the tail reads
			// ;selectMethod=direct;sendStringParametersAsUnicode=false;querytimeout=0;MaxPooledStatements=100;jdbcbehavior=0.
			map.put(URL, "jdbc:macromedia:sqlserver://" + ((Map)map.get(URLMAP)).get(URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(URLMAP_PORT)) + ";databaseName="  + ((Map)map.get(URLMAP)).get(URLMAP_DATABASE) + ";"+  DatasourceUtil.SELECTMETHOD + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.SELECTMETHOD) + ";" + DatasourceUtil.SENDSTRINGPARAMETERASUNICODE + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.SENDSTRINGPARAMETERASUNICODE) + ";querytimeout=" +((Map)map.get(URLMAP)).get(DatasourceUtil.QTIMEOUT) + ";" +DatasourceUtil.MAXPOOLEDSTATEMENTS  + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.MAXPOOLEDSTATEMENTS)  + ";jdbcbehavior=0");
			break;
		case MYSQL5:
			((Map)map.get(URLMAP)).put(DatasourceUtil._PORT, new Double( ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT).toString()));
			// Uses the slash form host:port/database followed only by the fixed query text
			// tinyInt1isBit=false and a trailing ampersand; qTimeout, selectMethod and
			// MaxPooledStatements are not placed in this URL.
			map.put(URL, "jdbc:mysql://" + ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT)) + "/" +  ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_DATABASE) + "?tinyInt1isBit=false&");
			break;
		case POSTGRESQL:
			((Map)map.get(URLMAP)).put(DatasourceUtil._PORT, new Double( ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT).toString()));
			// Puts host:port/database in the path, then "?" directly followed by
			// semicolon-separated pairs that repeat the database, selectMethod,
			// sendStringParametersAsUnicode, host and port, e.g.
			// ...:P/SALES?;database=SALES;selectMethod=direct;sendStringParametersAsUnicode=false;host=dbhost;port=P.
			map.put(URL, "jdbc:postgresql://" + ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT)) + "/" +  ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_DATABASE) + "?" + ";database=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_DATABASE) +  ";"+  DatasourceUtil.SELECTMETHOD + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.SELECTMETHOD) + ";" + DatasourceUtil.SENDSTRINGPARAMETERASUNICODE + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.SENDSTRINGPARAMETERASUNICODE) + ";host=" +  ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_HOST)  +";port=" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT)));
			break;
		case MYSQL_DD:
			((Map)map.get(URLMAP)).put(DatasourceUtil._PORT, new Double( ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT).toString()));
			// Uses semicolon pairs like DB2 but without sendStringParametersAsUnicode or
			// StripNewLines:
			// host:port;databaseName=...;querytimeout=...;MaxPooledStatements=...;jdbcbehavior=0.
			map.put(URL, "jdbc:macromedia:mysql://" + ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_PORT)) + ";databaseName="  +  ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_DATABASE)  + ";querytimeout=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.QTIMEOUT) +  ";" + DatasourceUtil.MAXPOOLEDSTATEMENTS  + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.MAXPOOLEDSTATEMENTS) + ";jdbcbehavior=0");
			break;
		case APACHE_DERBY_CLIENT:
			// Derby Client skips the _port step, so _port stays as the caller gave it or absent;
			// the URL is host:port/database with no options.
			map.put(URL, "jdbc:derby://" + ((Map)map.get(URLMAP)).get(URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(URLMAP_PORT)) + "/" +  ((Map)map.get(URLMAP)).get(URLMAP_DATABASE));
			break;
			case ORACLE:
			((Map)map.get(URLMAP)).put(_PORT, new Double( ((Map)map.get(URLMAP)).get(URLMAP_PORT).toString()));
			// Places the urlmap SID after ;SID= and fixes AuthenticationMethod=userIDPassword. The
			// Oracle defaults add no host or port, so the caller must supply the port or the _port
			// parse above throws NullPointerException, and a missing host reads null. The
			// serviceName default plays no part in this URL.
			map.put(URL, "jdbc:macromedia:oracle://" + ((Map)map.get(URLMAP)).get(URLMAP_HOST)  + ":" + Util.getValueByType("int",((Map)map.get(URLMAP)).get(URLMAP_PORT)) + ";SID="  +  ((Map)map.get(URLMAP)).get(SID) + ";AuthenticationMethod=userIDPassword;" + DatasourceUtil.SENDSTRINGPARAMETERASUNICODE  + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.SENDSTRINGPARAMETERASUNICODE) + ";querytimeout="  + ((Map)map.get(URLMAP)).get(DatasourceUtil.QTIMEOUT) + ";" + DatasourceUtil.MAXPOOLEDSTATEMENTS  + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.MAXPOOLEDSTATEMENTS) + ";jdbcbehavior=0");
			break;
			// Uses only the database entry as the path after the derby: prefix, so host and port
			// play no part and _port is not computed. With the default MaxPooledStatements, the
			// Double 300.0, the option renders as MaxPooledStatements=300.0, and the default
			// isnewdb "true" yields create=true.
			case APACHE_DERBY_EMBEDDED:
			// create= uses the isnewdb entry of urlmap and falls back to false when it is null.
			map.put(URL, "jdbc:derby:" + ((Map)map.get(URLMAP)).get(DatasourceUtil.URLMAP_DATABASE)  + ";create=" + (((Map)map.get(URLMAP)).get("isnewdb") == null ? false : ((Map)map.get(URLMAP)).get("isnewdb")) + ";" + DatasourceUtil.MAXPOOLEDSTATEMENTS  + "=" + ((Map)map.get(URLMAP)).get(DatasourceUtil.MAXPOOLEDSTATEMENTS));
			break;
			case MSACCESS:
				map.put(URL, "jdbc:sequelink:msaccess://localhost:" + getODBCSocketPort(cfVersionFromJar)+ ";serverDatasource=" + map.get(DatasourceUtil.NAME)+ ";jdbcbehavior=0");
				break;
			case ODBCSOCKET:
				// Same shape as the MSAccess URL with odbcsocket as the subprotocol; a missing
				// NAME shows as serverDatasource=null.
				map.put(URL, "jdbc:sequelink:odbcsocket://localhost:" + getODBCSocketPort(cfVersionFromJar)+ ";serverDatasource=" + map.get(DatasourceUtil.NAME)+ ";jdbcbehavior=0");
                break;
            default:
                break;
        }
	}

	/**
	 * Adds defaults to map without replacing anything. Each default key absent from map is copied
	 * across with its value object. A key already present is kept, and when the default value is a
	 * HashMap the two values are merged recursively, so nested urlmap, CONNECTIONPROPS and
	 * clientinfo maps also gain missing keys. Example: a caller urlmap {port:"5432"} merged with a
	 * default urlmap {port:"", qTimeout:"0"} keeps port "5432" and gains qTimeout "0". A key
	 * mapped to null counts as present.
	 */
	public static void mergeMaps(Map map, Map defaultMap){
		defaultMap.forEach((k, v) -> {
		    if (!map.containsKey(k)){
		    	map.put(k, v);
		    }else{
		    	// Only HashMap defaults trigger recursion; the caller's value under that key is
		    	// cast to HashMap too, so another type there throws ClassCastException. Non-map
		    	// defaults such as Boolean or Double are left out when the key exists.
		    	if (v instanceof HashMap){
					mergeMaps((HashMap)map.get(k),(HashMap)defaultMap.get(k));
		    	}
		    }
		});
	}

	/**
	 * Builds the ODBCSocket defaults: the common flags and sizes shared with the other builders,
	 * urlmap host fixed to localhost, and both urlmap port and CONNECTIONPROPS PORT set to the
	 * version-derived port text. name becomes the DATASOURCE connection property. Each call
	 * returns a new map tree, so the nested maps mergeMaps hands to the caller are not shared
	 * between datasources.
	 */
	private static Map getOdbcSocketMap(CFVersions cfVersionFromJar, String name) {
		Map map = new HashMap();
		// The permission-style booleans drop, storedproc, select, update, revoke, insert, delete,
		// create, alter and grant are true here and in every builder below.
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		// Every builder creates this same four-entry clientinfo map; mergeMaps recurses into it,
		// so a caller's partial clientinfo gains only the missing entries.
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "ODBCSocket");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "macromedia.jdbc.MacromediaDriver");
		map.put("delete", true);
		// Numeric defaults are Doubles: timeout 1200.0, blob_buffer and buffer 64000.0,
		// login_timeout 30.0, and interval 420.0 further down, with the same values in every
		// builder.
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("password", "");
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		// Here urlmap starts with _port already as a Double, built by appending ".0" to the port
		// text, so "20010" becomes "20010.0" and then 20010.0; fillCommonSettings does not
		// recompute _port for this driver.
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode","false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil._PORT,new Double(getODBCSocketPort(cfVersionFromJar).concat(".0")));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.URLMAP_DATABASE, "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("DATASOURCE", name);
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("PORT" , getODBCSocketPort(cfVersionFromJar));
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("HOST" , "localhost");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("host","localhost");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("MaxPooledStatements","100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection",false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.URLMAP_PORT, getODBCSocketPort(cfVersionFromJar));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout","0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout",new Double("30.0"));
		// The empty url is a placeholder; fillCommonSettings replaces it for this driver.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double("420.0"));
		map.put("grant", true);
		// Unlike the MSAccess builder, this one keeps pooling true, UseTrustedConnection false and
		// a non-empty username.
		map.put("username", "system");

		
		return map;
	}

	/**
	 * Maps the version to the local port text. CF2016 gives "20006", CF2018 "20008" and CF2021
	 * "20010"; any other constant falls to "20012", and a null version throws NullPointerException
	 * at the switch. The result is used as text in URLs and CONNECTIONPROPS and, with ".0"
	 * appended, as the parsed _port Double.
	 */
	private static String getODBCSocketPort(CFVersions cfVersionFromJar) {
		switch (cfVersionFromJar){
		case CF2016: return "20006";
		case CF2018: return "20008";
		case CF2021: return "20010";
		default: return "20012";
		}
	}

	/**
	 * Shaped like the ODBCSocket defaults, but with pooling false, UseTrustedConnection as Boolean
	 * true, an empty username, pageTimeout 600.0 and an extra empty urlmap datasource entry. It
	 * has no databaseFile entry. The CONNECTIONPROPS PORT and HOST it sets are overwritten by
	 * fillCommonSettings from urlmap port and host, which here default to the same port text and
	 * localhost.
	 */
	private static Map getMsaccessMap(CFVersions cfVersionFromJar, String name){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "MSAccess");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "macromedia.jdbc.MacromediaDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		// urlmap again carries a precomputed _port Double from the port text plus ".0", since
		// fillCommonSettings does not set _port for MSAccess.
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode","false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil._PORT,new Double(getODBCSocketPort(cfVersionFromJar).concat(".0")));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.URLMAP_DATABASE, "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("PORT" , getODBCSocketPort(cfVersionFromJar));
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("DATASOURCE", name);
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("HOST" , "localhost");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("host","localhost");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("MaxPooledStatements","100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection",true);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.URLMAP_PORT, getODBCSocketPort(cfVersionFromJar));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout", new Double(600.0));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout","0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout",new Double("30.0"));
		// Placeholder only; fillCommonSettings writes the MSAccess URL over it.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		// The only builder here with pooling turned off.
		map.put("pooling", false);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double("420.0"));
		map.put("grant", true);
		map.put("username", "");
		map.put("password", "");



		return map;
	}
	/**
	 * Derby Embedded defaults, with the EmbeddedDriver class and a TYPE entry. urlmap gets an
	 * empty host and port, isnewdb "true", VENDOR, and MaxPooledStatements as the Double 300.0 in
	 * both urlmap and CONNECTIONPROPS. No database default is set, so the caller's urlmap database
	 * entry decides the path in the URL, and an absent one shows as null.
	 */
	private static Map getApacheDerbyEmbedded(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "Apache Derby Embedded");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "org.apache.derby.jdbc.EmbeddedDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("password", "");
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("TYPE", "ddtek");
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode","false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("MAXPOOLEDSTATEMENTS", new Double(300.0));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("host","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("MaxPooledStatements",new Double(300.0));
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection","false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.URLMAP_PORT, "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("VENDOR", "Apache Derby");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Replaced by fillCommonSettings, which rebuilds the URL from urlmap database, isnewdb and
		// MaxPooledStatements.
		map.put(DatasourceUtil.URL, "jdbc:derby:C:/Work/;create=true;MaxPooledStatements=300");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);
		map.put("username", "");


		return map;
	}
	/**
	 * Oracle defaults: urlmap carries empty SID and serviceName and VENDOR "oracle" but no host or
	 * port. sendStringParametersAsUnicode is Boolean false, while MaxPooledStatements and qTimeout
	 * are text. CONNECTIONPROPS starts with upper-case SENDSTRINGPARAMETERSASUNICODE,
	 * MAXPOOLEDSTATEMENTS and QTIMEOUT entries, which fillCommonSettings leaves as they are. No
	 * username default is set.
	 */
	private static Map getOracleMap(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "Oracle");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "macromedia.jdbc.MacromediaDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("password", "");
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("TYPE", "ddtek");
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode",false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.URLMAP_DATABASE, "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("SENDSTRINGPARAMETERSASUNICODE", false);
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("MAXPOOLEDSTATEMENTS" , "100");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("QTIMEOUT" , "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.MAXPOOLEDSTATEMENTS,"100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("VENDOR", "oracle");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("serviceName","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Placeholder url; the Oracle branch of fillCommonSettings replaces it.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);

		return map;
	}
	/**
	 * Derby Client defaults with the ClientDriver class. CONNECTIONPROPS starts empty, and urlmap
	 * has no host, port or database, so all three come from the caller; fillCommonSettings copies
	 * a missing host or port as null into CONNECTIONPROPS and shows it as null in the URL.
	 */
	private static Map getApacheDerbyClientMap(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "Apache Derby Client");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "org.apache.derby.jdbc.ClientDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("password", "");
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode","false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.MAXPOOLEDSTATEMENTS,"100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// A fixed sample URL that fillCommonSettings overwrites with one built from the caller's
		// host, port and database.
		map.put(DatasourceUtil.URL, "jdbc:derby://localhost:1234/ex6");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);

		return map;
	}
	/**
	 * MySQL_DD defaults: the same driver class text as DB2 and MSSQL, Boolean false for
	 * sendStringParametersAsUnicode, and upper-case CONNECTIONPROPS entries like the Oracle ones.
	 * There are no host, port or database defaults, so the caller must supply the port for the
	 * _port parse.
	 */
	private static Map getMysqlddMap(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "MySQL_DD");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "macromedia.jdbc.MacromediaDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("password", "password");
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode",false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("SENDSTRINGPARAMETERSASUNICODE", false);
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("MAXPOOLEDSTATEMENTS" , "100");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("QTIMEOUT" , "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.MAXPOOLEDSTATEMENTS, "100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Placeholder url; fillCommonSettings builds the real one.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);


		return map;
	}
	/**
	 * PostgreSQL defaults with their own driver class and the text "false" for
	 * sendStringParametersAsUnicode. CONNECTIONPROPS starts empty, and there is no password or
	 * username entry, so those stay absent unless the caller gives them.
	 */
	private static Map getPostgreSQLMap(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "PostgreSQL");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "org.postgresql.Driver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.MAXPOOLEDSTATEMENTS,"100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Placeholder url, replaced by the PostgreSQL branch of fillCommonSettings.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);

		return map;
	}
	/**
	 * MySQL5 defaults with their own driver class. As with PostgreSQL, there is no password entry
	 * and CONNECTIONPROPS starts empty; the caller supplies host, port and database.
	 */
	private static Map getMySQL5Map(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "MySQL5");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "com.mysql.jdbc.Driver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("MaxPooledStatements","100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Written with the literal "url", which equals the URL constant, so fillCommonSettings
		// overwrites the same entry.
		map.put("url", "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);

		return map;
	}
	/**
	 * MSSQL defaults: CONNECTIONPROPS is pre-filled with upper-case SELECTMETHOD,
	 * SENDSTRINGPARAMETERSASUNICODE, MAXPOOLEDSTATEMENTS, QTIMEOUT and APPLICATIONINTENT entries,
	 * and urlmap adds VENDOR "sqlserver" and a Boolean CF_POOLED. The urlmap selectMethod "direct"
	 * is what the built URL's selectMethod option reads. There is no password default.
	 */
	private static Map getMSSQLServerMap(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "MSSQLServer");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "macromedia.jdbc.MacromediaDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("TYPE", "ddtek");
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("SELECTMETHOD", "direct");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("SENDSTRINGPARAMETERSASUNICODE", "false");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("MAXPOOLEDSTATEMENTS" , "100");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("QTIMEOUT" , "0");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("APPLICATIONINTENT" , "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("MaxPooledStatements","100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("VENDOR", "sqlserver");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("CF_POOLED", true);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Placeholder url, replaced by the MSSQL branch of fillCommonSettings.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);


		return map;
	}
	/**
	 * DB2 defaults: CONNECTIONPROPS content like MySQL_DD, with VENDOR "db2", TYPE "ddtek", an
	 * empty password and Boolean false for sendStringParametersAsUnicode, which renders as false
	 * in the URL. There are no host, port or database defaults, so the caller must supply the port
	 * for the _port parse.
	 */
	private static Map getDb2Map(){
		Map map = new HashMap();
		map.put("drop", true);
		map.put("storedproc", true);
		map.put("validationQuery", "");
		map.put("select", true);
		map.put("clientinfo",new HashMap());
		((HashMap)map.get("clientinfo")).put("ApplicationName",false);
		((HashMap)map.get("clientinfo")).put("ApplicationNamePrefix","");
		((HashMap)map.get("clientinfo")).put("ClientHostName", false);
		((HashMap)map.get("clientinfo")).put("ClientUser",false);
		map.put("disable_clob", true);
		map.put(DatasourceUtil.DRIVER, "DB2");
		map.put("description", "");
		map.put("update", true);
		map.put("revoke", true);
		map.put("insert", true);
		map.put("CLASS", "macromedia.jdbc.MacromediaDriver");
		map.put("delete", true);
		map.put("timeout", new Double("1200.0"));
		map.put("blob_buffer", new Double("64000.0"));
		map.put("password", "");
		map.put("create", true);
		map.put("buffer", new Double("64000.0"));
		map.put("login_timeout", new Double("30.0"));
		map.put("TYPE", "ddtek");
		map.put("alter", true);
		map.put("disable_autogenkeys", false);
		map.put("disable_blob", true);
		map.put(DatasourceUtil.URLMAP,new HashMap());
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("informixServer","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("applicationintent","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("useSpyLog", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("databaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("supportLinks","true");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("sendStringParametersAsUnicode", false);
		((HashMap)map.get(DatasourceUtil.URLMAP)).put(DatasourceUtil.CONNECTIONPROPS, new HashMap());
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("SENDSTRINGPARAMETERSASUNICODE", false);
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("MAXPOOLEDSTATEMENTS" , "100");
		((HashMap)((HashMap)map.get(DatasourceUtil.URLMAP)).get(DatasourceUtil.CONNECTIONPROPS)).put("QTIMEOUT" , "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("MaxPooledStatements","100");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("maxBufferSize", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultpassword","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("systemDatabaseFile","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("isnewdb", "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("UseTrustedConnection",  "false");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("selectMethod","direct");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("spyLogFile", "");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("SID","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("args","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("defaultusername","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("TimeStampAsString","no");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("datasource","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("VENDOR", "db2");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("pageTimeout","");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("qTimeout", "0");
		((HashMap)map.get(DatasourceUtil.URLMAP)).put("_logintimeout", new Double(30.0));
		// Placeholder url, replaced by the DB2 branch of fillCommonSettings.
		map.put(DatasourceUtil.URL, "");
		map.put("validateConnection", false);
		map.put("pooling", true);
		map.put("disable", false);
		map.put("ISJ2EE", false);
		map.put("interval", new Double(420.0));
		map.put("grant", true);


		return map;
	}
    
}
