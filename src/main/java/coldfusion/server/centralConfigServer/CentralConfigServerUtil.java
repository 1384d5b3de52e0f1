/*
 * Decides whether a central configuration server is enabled and answering. initCCSSettings reads
 * lib/ccs/ccs.properties under a given directory into the instance fields. Those fields then build
 * the health URL, its hostname, hostport and context query, and the secret key parameter.
 * isCCSAvailaible runs the HTTP check at most once per instance and caches the outcome in
 * isCCSRunning and ccsCheckDone. isCCSEnabledButNotRunning ties both together and throws when the
 * server is enabled yet the check fails.
 */
package coldfusion.server.centralConfigServer;

import coldfusion.server.ServiceRuntimeException;

import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.constants.Messages;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class CentralConfigServerUtil {
	
	public boolean isCCSRunning()
	{
		String url = getHealthURL();
		url = appendMetadata(url);
		HttpGet get = new HttpGet(url);
	    String content="";
	    boolean retVal = false;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
		    try (CloseableHttpResponse response = httpClient.execute(get)) {
		        content = EntityUtils.toString(response.getEntity());
		        // Only a body exactly equal to OK counts as running; any other body or any
		        // exception leaves retVal false.
		        if(content.equals("OK"))
		        {
		        	isCCSRunning = true;
		        	retVal = true;
		        }
		    }  
	    }catch(Exception e){
	    }finally {
	    	// This is set whether the request succeeded or not, so isCCSAvailaible does not repeat
	    	// a failed check.
	    	ccsCheckDone = true;
	    }
	    
	    return retVal;
			
	}
	

	private String appendMetadata(String url) {
		url = appendHostnamePort(url);
		url = appendSecretKey(url, true);
		return url;
	}


	private String appendHostnamePort(String url) {
		url = url + "?hostname=" + hostname + "&hostport=" + hostport + "&context=" + context;
		return url;
	}


	private String appendSecretKey(String url, boolean notFirstQueryParam) {
		if (notFirstQueryParam)
			url = url + "&secretkey=" + ccsSecretKey;
		else
			url = url + "?secretkey=" + ccsSecretKey;
		return url;
	}


	private boolean isCCSEnabled  = false;
	private String ccsServerIP = "localhost";
	private int ccsServerPort = 7071;
	private String ccsSecretKey = "";
	private String hostname = "localhost";
	private String hostport = "hostport";
	private String context= "context";


	private String  getHealthURL()
	{	
		return "http://"+ccsServerIP+":"+ccsServerPort+"/health/";
	}
	
	private void initCCSSettings(File file) {
		String ccsinfo = file.getAbsolutePath() + File.separator + "lib" + File.separator + "ccs" + File.separator + "ccs.properties";
		Properties _props = new Properties();
		// If the file is missing or unreadable, the stack trace is printed and every field keeps
		// its default.
		try (DataInputStream ds = new DataInputStream(new FileInputStream(ccsinfo))) {
			_props.load( ds );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		String ccsEnabledKey = "enabled";
		String ccsPortKey = "port";
		String ccsIPKey = "server";
		String secretKeyKey = "ccssecretkey";
		String hostnameyKey = "hostname";
		String hostportKey = "hostport";
		String contextKey = "context";

		if (_props.getProperty(ccsEnabledKey) != null) {
			isCCSEnabled = Boolean.valueOf(_props.getProperty(ccsEnabledKey));
		}
		if (_props.getProperty(ccsIPKey) != null) {
			ccsServerIP = _props.getProperty(ccsIPKey);
		}

		if (_props.getProperty(ccsPortKey) != null) {
			// A non-numeric port throws NumberFormatException out of this method and out of its
			// caller.
			ccsServerPort = Integer.valueOf(_props.getProperty(ccsPortKey));
		}
		if (_props.getProperty(secretKeyKey) != null) {
			ccsSecretKey = _props.getProperty(secretKeyKey);
		}

		if (_props.getProperty(hostnameyKey) != null) {
			hostname= _props.getProperty(hostnameyKey);;
		}

		if (_props.getProperty(hostportKey) != null) {
			hostport= _props.getProperty(hostportKey);;
		}

		if (_props.getProperty(contextKey) != null) {
			context= _props.getProperty(contextKey);;
		}
	}


	public void isCCSEnabledButNotRunning(File file) {
		if(null == file)
			return;
		
		initCCSSettings(file);
		
		boolean isCCSEnbledButNotRunning = false;
		// When CCS is disabled, no HTTP request is made and nothing is thrown.
		if(isCCSEnabled){
			boolean isCCSRunning = isCCSAvailaible();
			isCCSEnbledButNotRunning = !isCCSRunning;
		}

		if(isCCSEnbledButNotRunning){
			String errMsg = Messages.getString("CCS.ccsEnabledButNotRunning");
			MessageHandler.getInstance().showError(errMsg);
			throw new ServiceRuntimeException(errMsg);
		}
	}
	
	private  boolean isCCSRunning = false;
	private boolean ccsCheckDone = false;
	
	public boolean isCCSAvailaible() {
		
		// Until initCCSSettings has set isCCSEnabled, this returns false without contacting the
		// server.
		if(!isCCSEnabled)
			return false;
		
		if(isCCSRunning)
			return true;
		
		if(ccsCheckDone)
			return false;
		
		isCCSRunning = isCCSRunning();
		
		return isCCSRunning;
	}
}
