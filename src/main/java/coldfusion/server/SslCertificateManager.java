/*
 * Creates a self-signed keystore next to a server configuration file and points that file's SSL
 * settings at it. The constructor fixes the configuration path and a ServerConfigParser for it.
 * generateKeyAndCertificate hands key creation to KeytoolUtils in the same directory and then, if
 * asked, calls updateSslConfig. Failures are shown through MessageHandler rather than thrown.
 */
package coldfusion.server;

import com.adobe.cfsetup.KeytoolUtils;
import com.adobe.cfsetup.MessageHandler;
import com.adobe.cfsetup.constants.Messages;
import com.adobe.coldfusion.launcher.ServerConfigParser;

import java.io.File;
import java.io.IOException;

public class SslCertificateManager {
	private File configFile;
	private static final String RSA = "RSA";
	private ServerConfigParser serverConfigParser;
	
	public SslCertificateManager(String configFileName){
		this.configFile = new File(configFileName);
		serverConfigParser = new ServerConfigParser(configFileName);
	}
	
	
	/**
	 * Calls keytooutils class to generate self signedcertificate and update configuration files accordingly.   
	 * 
	 * @param dname
	 * @param keystoreFileName
	 * @param password
	 * @param setInServerXml
	 * @return
	 */
	public boolean generateKeyAndCertificate(String dname, String keystoreFileName, String password, boolean setInServerXml){
		String parentDir = this.configFile.getParent();
		// For a config at /opt/app/conf/server.xml and keystore name app.keystore this gives
		// /opt/app/conf/app.keystore.
		String selfSignedCertPath = parentDir + File.separator + keystoreFileName; 
		KeytoolUtils keytoolUtils = new KeytoolUtils(parentDir);
		 
		try {
			boolean retVal = keytoolUtils.generateKeyAndCertificate(dname, keystoreFileName, password);
			if(retVal && setInServerXml){
				// Because this runs only when setInServerXml is true, HTTPS is always enabled
				// here, along with HTTP, using the RSA algorithm.
				updateSslConfig(selfSignedCertPath, password, RSA, setInServerXml, true);
			}
			return retVal;
		} catch (Exception e) {
			// Any exception from key generation or the config update ends here, and the method
			// returns false.
			MessageHandler.getInstance().showError(Messages.getString("ssl.exceptionForCreatingConfigFiles", e.getMessage()));
		}

		
		return false;
		
	}
	
	/**
	 * 
	 * Update the server.xml configuration file.
	 * @param certificatePath
	 * @param certificatePassword
	 * @param certificateAlgorithm
	 * @param enableHttps
	 * @param enableHttp
	 */
	public void updateSslConfig(String certificatePath, String certificatePassword, String certificateAlgorithm, boolean enableHttps, boolean enableHttp){
		String serverXmlPath = this.configFile.getAbsolutePath();
		try {
			this.serverConfigParser.updateServerSslFile(serverXmlPath, certificatePath, certificatePassword, certificateAlgorithm, enableHttps, enableHttp);
		} catch (IOException e) {
			MessageHandler.getInstance().showError(Messages.getString("ssl.updateSSlconfigFail", e.getMessage()));
			e.printStackTrace();
		}
	}

}
