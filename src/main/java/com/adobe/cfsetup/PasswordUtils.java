/*
 * Keeps one process-wide seed, read from a properties file in the root directory's lib folder, and
 * uses it to encrypt and decrypt password strings with AES/CBC/PKCS5Padding through the runtime
 * Encryptor. getInstance(rootDir) must run first: it fixes the seed file path and builds the
 * singleton, whose constructor loads the seed. When the file names both a seed and an algorithm,
 * any algorithm other than the current one is refused. The static helpers take the seed as an
 * argument, turn it into a 16-byte AES key, and produce Base64 text unless another encoding is
 * given. Seed changes are written back to the file and sent to Observers, and the re-encryption
 * helpers move stored values from an old seed, or from triple DES for earlier version numbers, to
 * a new seed.
 */
package com.adobe.cfsetup;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Encryptor;
import coldfusion.runtime.Struct;
import coldfusion.security.SecurityUtils;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FileUtils;
import coldfusion.wddx.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordUtils extends Observable{
	
	
	
	
	
	
	/**
	 * Filler byte that generateAesKey uses to extend a short seed to 16 bytes.
	 */
	private static final char PADCHAR = '#';
	
	
	private static final String DESALGORITHM =  "DESede";
	private static final String AES_CBC_PKCS5_ALGORITHM = "AES/CBC/PKCS5Padding";
	public static final String SEEDFILE = "seed.properties";
	private static final String BASEENCODING = "Base64";
	private static final String DEFAULT_ENCODING = "UU";
	public static final String SEED = "seed";
	public static final String ALGORITHM = "algorithm";
	public static final String SEEDINFO = "seedInfo";
	public static final String CURRENT_ALGORITHM = AES_CBC_PKCS5_ALGORITHM;
	/**
	 * Read by isAESS, which splits version numbers between AES-stored values and earlier
	 * triple-DES ones.
	 */
	public static final int FORAES_START_MAJOR_VERSION = 9;
	public static final int FORAES_START_MINOR_VERSION = 5;
	
	
	/**
	 * ROOTDIR and SEEDFILEPATH are set only by the first successful getInstance(rootDir); later
	 * calls with another directory leave them unchanged.
	 */
	private static String ROOTDIR;
	private static String SEEDFILEPATH;
	private static PasswordUtils instance = null;
	private String seedValue;
	private Properties seedProperties =  new Properties();
	/**
	 * Static and set by the instance loadSeed, so it stays null until the singleton exists;
	 * loadSeedForMigration compares paths against it.
	 */
	private static File seedFileObj ;
	private static Logger logger = LoggerFactory.getLogger(PasswordUtils.class);

	
	/**
	 * The class lock makes concurrent first calls build a single instance. If the constructor
	 * throws ServiceException, instance stays null and a later call tries again with its own
	 * rootDir.
	 */
	public static PasswordUtils getInstance(final String rootDir) throws ServiceException{
		synchronized(PasswordUtils.class){
			if(PasswordUtils.instance == null){
					PasswordUtils.ROOTDIR = rootDir; 
					PasswordUtils.SEEDFILEPATH = ROOTDIR + File.separatorChar + "lib" + File.separatorChar + SEEDFILE;
					PasswordUtils.instance = new PasswordUtils();
			}
		}
		return PasswordUtils.instance;
	}
	
	/**
	 * Returns null until the overload with a root directory has succeeded; decryptPassword depends
	 * on it to build UnknownAlgorithmException.
	 */
	public static PasswordUtils getInstance(){
		return PasswordUtils.instance;
	}
	
	
		
	private PasswordUtils() throws ServiceException{
		
		loadSeed();
		
		
	}

	
	/**
	 * Load seed 
	 * @param seedPath
	 * @return
	 * @throws ServiceException
	 */
	public static Properties loadSeed(	String seedPath) throws ServiceException{
		
		// Reads the file without touching the singleton. A read failure is rethrown only if the
		// file exists, so a missing file yields empty Properties.
		final File seedFileObj = new File(seedPath);
		FileInputStream finput = null;
		Properties seedProperties = new Properties();
		try{
			finput = new FileInputStream ( seedFileObj ) ;
			seedProperties.load( finput);
		}
		catch ( Throwable e ) {
			if (seedFileObj.exists()){
				throw  new ServiceException ( e ) ;
			}
		}
		
		finally {
			
			try{
				finput.close();
			}
			
			catch (Throwable e) {
					//IGNORE
			}
			
		}
		String seed = seedProperties.getProperty(SEED);
		String algoValue = seedProperties.getProperty(ALGORITHM);
		
		// The algorithm check applies only when both keys are non-empty, and it ignores case.
		if(seed != null && algoValue!= null && seed.length()>0 && algoValue.length() > 0) {
			String seedValue = seed;
			if(!algoValue.equalsIgnoreCase(CURRENT_ALGORITHM)){
				throw new SeedException();
			}
		}
		return seedProperties;
		
	}
	
	/**
	 * Fills the shared seedProperties and seedValue. If the file is absent or has no seed,
	 * seedValue stays null.
	 */
	private void loadSeed() throws ServiceException{
		
		seedFileObj = new File(SEEDFILEPATH);
		FileInputStream finput = null;
		try{
			finput = new FileInputStream ( seedFileObj ) ;
			seedProperties.load( finput);
		}
		catch ( Throwable e ) {
			if (seedFileObj.exists()){
				throw  new ServiceException ( e ) ;
			}
		}
		
		finally {
			
			try{
				finput.close();
			}
			
			catch (Throwable e) {
					//IGNORE
			}
			
		}
		String seed = seedProperties.getProperty(SEED);
		String algoValue = seedProperties.getProperty(ALGORITHM);
		
		if(seed != null && algoValue!= null && seed.length()>0 && algoValue.length() > 0) {
			this.seedValue = seed;
			if(!algoValue.equalsIgnoreCase(CURRENT_ALGORITHM)){
				throw new SeedException();
			}
		}
		
	}
	
	
	/**
	 * The stored seed is the first 16 characters of the SHA-256 digest string of seedVal. If they
	 * equal the current seed, nothing is written and no observer is told. Otherwise the file is
	 * rewritten before observers get the new value.
	 */
	public void setSeed(final String seedVal ) throws Exception{
		
		if(seedVal == null){
			throw new RuntimeException("Seed cannot be null");
		} 
		
		final String digest = SecurityUtils.hash(seedVal, "SHA-256", "", "");
		String digestedSeed = digest.substring(0,16);
		/** code to check if the new seed passed is equal to the seed in property file after digesting
		 */
		if(digestedSeed.equals(this.seedValue))
				return;
		this.seedValue = digestedSeed;
		
		/** code to update the seed property file **/
		this.seedProperties.setProperty(SEED, this.seedValue);
		storeSeedProperties();
		// Observable ignores notifyObservers unless setChanged was called first.
		this.setChanged();
		this.notifyObservers(seedValue);
		
		
		
	}
	
	/**
	 * Null when the seed file was missing or held no seed.
	 */
	public String getSeedValue(){
		return this.seedValue;
		
	}

	/**
	 * Sets the seed in memory only: no digest, no file write and no notice to observers. A seed
	 * change uses it to read stored values under the old seed and write them under the new one.
	 */
	public void setSeedValue(final String seedValue){
		this.seedValue = seedValue;
	}
	
	
	
	 /**
	  * Sets noEncodingForDecryption to false, so the triple-DES path reads Base64 ciphertext.
	  */
	 public static String reEncryptWithNewSeed(final String encryptedStr,final String oldSeed, final String newSeed, String oldAlgoValue, int majorVersion, int minorVersion){
		return reEncryptWithNewSeed(encryptedStr, oldSeed, newSeed, false,  oldAlgoValue, majorVersion, minorVersion);
	 }
	 
	 /**
	  * Null or empty input is returned as is. For version 9.5 and later, AES text under the same
	  * seed comes back unchanged, AES text under another seed is decrypted and re-encrypted, and
	  * any other named algorithm returns the text untouched. Earlier versions, such as 9.4, are
	  * decrypted with triple DES and re-encrypted with AES.
	  */
	 public static String reEncryptWithNewSeed(final String encryptedStr,final String oldSeed, final String newSeed, boolean noEncodingForDecryption,  
			  String oldAlgoValue, int majorVersion, int minorVersion){
			if(encryptedStr == null || encryptedStr!=null && encryptedStr.equals("")){
				return encryptedStr;
			}
			// A major version of zero is refused with SeedException before any decryption.
			if(majorVersion == 0){
				throw new SeedException();
			}
		 if(isAESS(majorVersion, minorVersion)){
			 if (oldAlgoValue != null && oldAlgoValue.length()>0){
					if(oldAlgoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM) && oldSeed.equals(newSeed)){
						return encryptedStr;
					}
					else if(oldAlgoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM)){
						return encryptWithAES_CBC_PKCS5(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);
					} else {
						return encryptedStr;
					}
					
				} else {
					// On the AES path an absent or empty old algorithm is an error.
					throw new SeedException();
				}
		} else {
				return encryptWithAES_CBC_PKCS5(decryptWith3DES(encryptedStr,oldSeed,noEncodingForDecryption),newSeed);
		}
	 }

	 /**
	  * Converts in the other direction, decrypting AES under the old seed and encrypting with
	  * triple DES under the new one. Equal seeds skip the work.
	  */
	 public static String reEncryptForSM(final String encryptedStr,final String oldSeed, final String newSeed){
			if(encryptedStr == null || encryptedStr!=null && encryptedStr.equals("")){
				return encryptedStr;
			}
			
			if(oldSeed!=null && oldSeed.equals(newSeed)){
				return encryptedStr;
			}
			return encryptWith3DES(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);
	}
	

	 
	 /**
	  * With a null or empty algoValue, pwd stays null and null is returned. An algorithm other
	  * than AES is logged and thrown.
	  */
	 public static String decryptPassword(final String encryptedPassword , final String seedval,
			 String algoValue){
			if(encryptedPassword == null || encryptedPassword!=null && encryptedPassword.equals("")){
				return encryptedPassword;
			}
			if ( seedval == null ) {
				throw new RuntimeException("Seed passed for encryption in null.");
			}
			String pwd =  null;
			
			if (algoValue != null && algoValue.length()>0){

				if(algoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM)){
						pwd = PasswordUtils.decryptWithAES_CBC_PKCS5(encryptedPassword,seedval);
				} else {
						logger.error("Unknown Algorithm Specified.");
						// UnknownAlgorithmException is an inner class, so it has to be created
						// through the singleton instance.
						throw instance.new UnknownAlgorithmException("Unknown Algorithm Specified.");
				}
				
				
			} 
			
			
		
		return pwd;
		
	 }
	 
	 /**
	  * Assumes AES/CBC/PKCS5Padding and Base64 ciphertext.
	  */
	 public static String decryptPassword(final String encryptedPassword , final String seedval){
			if(encryptedPassword == null || encryptedPassword!=null && encryptedPassword.equals("")){
				return encryptedPassword;
			}
			if ( seedval == null ) {
				throw new RuntimeException("Seed passed for encryption in null.");
			}
			String pwd =  null;
			
			pwd = PasswordUtils.decryptWithAES_CBC_PKCS5(encryptedPassword,seedval);
					
		return pwd;
		
	 }
	 
	 /**
	  * Null and empty passwords are returned unchanged rather than encrypted.
	  */
	 public static String encryptPassword(final String p ,final String seedval){
			 if(p == null || p!=null && p.equals("")){
				 return p;
			 }
			 if ( seedval == null ) {
				  	throw new RuntimeException("Seed passed for encryption in null.");
			 }
			 return   encryptWithAES_CBC_PKCS5(p,seedval);
		 }



		  
		
		/**
		 * The key comes from Encryptor.generate3DesKey(seedval), not from generateAesKey, and the
		 * output is Base64.
		 */
		public static String encryptWith3DES(final String p ,final String seedval){
			final String secKey = Encryptor.generate3DesKey ( seedval );
			return Encryptor.encrypt(p, secKey, DESALGORITHM, BASEENCODING, null, 0);
		}
		
		private static String decryptWith3DES( final String encryptedPassword ,final String seedval, boolean noEncodingForDecryption ) {
			final String secKey = Encryptor.generate3DesKey ( seedval );
			String pwd ;
			// The flag picks which text form the ciphertext is read in: DEFAULT_ENCODING instead
			// of Base64.
			if(noEncodingForDecryption) {
				pwd =  Encryptor.decrypt( encryptedPassword, secKey,DESALGORITHM,DEFAULT_ENCODING,null,0);
			} else{
				pwd =   Encryptor.decrypt( encryptedPassword, secKey,
				DESALGORITHM, BASEENCODING, null, 0);
			}
			return pwd;
		}
		
		private static String decryptWithAES_CBC_PKCS5( final String encryptedPassword ,final String seedval ) {
			final String secKey = generateAesKey ( seedval );
			return Encryptor.decrypt(encryptedPassword,secKey,AES_CBC_PKCS5_ALGORITHM,BASEENCODING,null,0);
		}

/**
 * A null or empty enc falls back to Base64.
 */
private static String decryptWithAES_CBC_PKCS5( final String encryptedPassword ,final String seedval, final String enc ) {
			final String secKey = generateAesKey ( seedval );
			if (enc != null && enc.length() > 0){
				return Encryptor.decrypt(encryptedPassword,secKey,AES_CBC_PKCS5_ALGORITHM, enc ,null,0);
			}else {
				return Encryptor.decrypt(encryptedPassword,secKey,AES_CBC_PKCS5_ALGORITHM,BASEENCODING,null,0);
			}
		}		
		private static String encryptWithAES_CBC_PKCS5(final String p,final String seedval){
			
			final String secKey = generateAesKey( seedval );
			return  Encryptor.encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM,BASEENCODING, null,0);
			
			
		}
		
		/**
		 * Same fallback as the decrypt overload, so text written here can be read back with the
		 * same enc.
		 */
		private static String encryptWithAES_CBC_PKCS5(final String p,final String seedval, final String enc){
			
			final String secKey = generateAesKey( seedval );
			if (enc != null && enc.length() > 0){
				return  Encryptor.encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM,enc, null,0);
			} else{
				return  Encryptor.encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM,BASEENCODING, null,0);
			}
			
			
			
		}
		
		/**
		 * Gives the AES key as Base64 text, because Encryptor takes keys as strings. A null or
		 * empty seed raises SeedException.
		 */
		private static String generateAesKey(String seed){
			if (seed == null || (seed != null && seed.length()==0)){
				throw new SeedException();
			}
			
			byte[] seedBytes= null;
			try{
				seedBytes = seed.getBytes("UTF-8");
			} catch(UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this fallback is not expected to run.
				seedBytes = seed.getBytes();
			}
			
			// pad the key to 16 bytes
			int seedLen = seedBytes.length;
			// copyOf truncates to 16 bytes or zero-fills the tail, and the loop then swaps the
			// zeros for PADCHAR. For example, "abc" becomes a, b, c plus 13 '#' bytes, and a
			// 20-byte seed keeps only its first 16 bytes.
			seedBytes = Arrays.copyOf(seedBytes, 16);
			if (seedLen < 16){
				for (int i=seedLen ; i<16; i++){
					seedBytes[i] = PADCHAR;
				}
			}
			SecretKey secretKey = new SecretKeySpec( seedBytes, "AES");
			return Base64Encoder.encode( secretKey.getEncoded() );

		}
		
		
		/**
		 * Writes the whole shared Properties, including the algorithm loaded earlier. A write
		 * failure becomes ServiceRuntimeException, while errors from the mode change are only
		 * logged.
		 */
		private final void storeSeedProperties(){
			FileOutputStream foutput = null;
			try{
				foutput = new FileOutputStream(SEEDFILEPATH);
				this.seedProperties.store(foutput, null)	;
			} 
			catch 
			( Exception ex){
				throw new  ServiceRuntimeException(ex);
				
		
			}
			finally{
				if(foutput != null) {
					try{

						foutput.close() ;
					} 
					catch (Exception e) {
						
						logger.error(e.getMessage(),e);
						
					}
				}
				
			}
			try{
				FileUtils.setUnixModes( SEEDFILEPATH, 600 ) ;
			} catch (Exception e){
				logger.error(e.getMessage(),e);
			}
		}
		
		
	/**
	 * Returns a Struct with the seed and algorithm entries for the file at filePath. The
	 * singleton's own file is checked strictly, while any other file is read leniently.
	 */
	public static Map loadSeedForMigration(final String filePath) throws ServiceException{
		Map struct = new Struct();
		Properties props = new Properties();
		FileInputStream finput = null;
		File seedPropertiesFile = new File(filePath);
		
		if(filePath == null){
			return struct;
		} 
		
		if(seedPropertiesFile!= null && !seedPropertiesFile.exists()){
			// create a missing seed file with a random seed
			String digest = hash();
			if(digest!=null){
				digest = digest.substring(0,16);
				FileWriter writer  = null;
				try {
					writer = new FileWriter(seedPropertiesFile);
					// Read and write rights are cleared for everyone and then granted to the owner
					// only, and no one may execute the file. Any failure here is ignored.
					seedPropertiesFile.setExecutable(false,false);
					seedPropertiesFile.setReadable(false,false);
					seedPropertiesFile.setReadable(true,true);
					seedPropertiesFile.setWritable(false,false);
					seedPropertiesFile.setWritable(true,true);
					writer.write("seed="+digest+"\n");
					writer.write("algorithm="+AES_CBC_PKCS5_ALGORITHM);
				} catch (Exception e){
					
				} finally {
					if(writer !=null){
						try{
							writer.close();
						}
						catch (IOException e){
						}		
					}
			
				}
			}
		}
		try{
			// seedFileObj is null before the singleton exists, which skips this strict branch.
			if(seedFileObj !=null && seedPropertiesFile!=null){
				// Paths are compared after canonicalizing and ignoring case. A match must have
				// both entries and the AES algorithm, or SeedException is thrown.
				if(seedFileObj.getCanonicalPath().equalsIgnoreCase(seedPropertiesFile.getCanonicalPath())){
							
							finput = new FileInputStream ( seedFileObj ) ;
							props.load(finput);
							String 	seed = props.getProperty(SEED);
							String algoValue = props.getProperty(ALGORITHM);
						
							if(seed == null || algoValue == null || seed.length() <=0 || algoValue.length() <= 0){
								throw new SeedException();
								
							} 
							if (algoValue != null && algoValue.length()>0)
							{
								if(!algoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM)){
									throw new SeedException();
								} 
							} 
							
							struct.put(SEED, seed);
							struct.put(ALGORITHM, algoValue);
							return struct;
							
					}
			}
			
		} catch(IOException e){
			logger.error(e.getMessage(),e);
		}
	
		// Read errors are ignored here, so an unreadable file gives an empty or partial map.
		try{
			finput = new FileInputStream ( seedPropertiesFile ) ;
			props.load( finput);
		}
		
		catch ( Throwable e ) {
			
		}
		
			
		finally {
			
			try {
			
				finput.close();
				}
			catch (Throwable t){
				logger.error(t.getMessage(),t);
			}
		
		}
		
		if(props!=null){
			String seed = props.getProperty(SEED);
			String algoValue = props.getProperty(ALGORITHM);
			
			// Only non-empty values are copied, so a missing key is absent from the map rather
			// than present as null or empty.
			if(seed !=null && seed.length()>0){
				struct.put(SEED, seed);
			} 
			
			if(algoValue != null && algoValue.length()>0){
				struct.put(ALGORITHM, algoValue);	
			}
		}
		
		
		return struct;
	}
	
	 
	
	/**
	 * Hashes 20 SecureRandom bytes with SHA-256 and returns 64 uppercase hex characters. It
	 * returns null if SHA-256 or UTF-8 is unavailable.
	 */
	public static String hash() {
		// The random bytes are decoded with the platform charset before being encoded as UTF-8, so
		// the hashed input is that decoded text rather than the raw bytes.
		final String randomText = new String( generateRandom() );
		final String encoding = "UTF-8";
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		digest.reset();
		byte[] input;
		try {
			input = randomText.getBytes(encoding);
			digest.update( input ) ;
			input = digest.digest() ;
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		return stringify(input);
	}
	 
	public static byte[] generateRandom() {
        int numBytes = 20;
        Random random = new SecureRandom();
        byte salt[] = new byte[numBytes];
        random.nextBytes(salt);

        return salt;
    }
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first: 0x3F gives "3F".
	 */
	public static String stringify(byte[] buf) {
		StringBuffer sb = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			// Masking stops sign extension of negative bytes. For example, (byte)0xA5 is -91 as an
			// int, -91 & 0xf0 is 0xA0, and shifting right by 4 gives 10, which prints as 'A'.
			int h = ((int) buf[i] & 0xf0) >> 4;
			int l = ((int) buf[i] & 0xf);

			sb.append((char) ((h > 9) ? ('A' + h - 10) : ('0' + h)));
			sb.append((char) ((l > 9) ? ('A' + l - 10) : ('0' + l)));

		}
		return sb.toString();
	}
 	/**
 	 * Traced results: (9,5) and (10,0) give true, while (9,0), (9,6) and (8,5) give false. Any
 	 * major version above 9 gives true whatever the minor version.
 	 */
 	public static boolean isAESS(int majorVersion, int minorVersion){
 		if(majorVersion <= FORAES_START_MAJOR_VERSION) {
 			if(majorVersion != FORAES_START_MAJOR_VERSION || minorVersion != FORAES_START_MINOR_VERSION) {
 			return false;
 			}
 		}
 		return true;
 	}
 	
 	/**
 	 * Works like encryptPassword, but the caller picks the ciphertext encoding, with Base64 used
 	 * when enc is empty.
 	 */
 	public static String encryptWithEncoding(final String p ,final String seedval, final String enc){
		 if(p == null || p!=null && p.equals("")){
			 return p;
		 }
		 if ( seedval == null ) {
			  	throw new RuntimeException("Seed passed for encryption in null.");
		 }
		 return   encryptWithAES_CBC_PKCS5(p,seedval, enc);
	 }
 	
 	/**
 	 * Must be given the same enc that was used to encrypt, or Base64 when enc is empty.
 	 */
 	public static String decryptWithEncoding(final String encryptedPassword , final String seedval, final String enc){
		if(encryptedPassword == null || encryptedPassword!=null && encryptedPassword.equals("")){
			return encryptedPassword;
		}
		if ( seedval == null ) {
			throw new RuntimeException("Seed passed for encryption in null.");
		}
		String pwd =  null;
		
		pwd = PasswordUtils.decryptWithAES_CBC_PKCS5(encryptedPassword,seedval, enc);
				
	return pwd;
	
 	}
	 
	/**
	 * Not static, so each instance is tied to an enclosing PasswordUtils object.
	 */
	public class UnknownAlgorithmException extends ApplicationException{
		 	/** explicit serial Version UID */
			private static final long serialVersionUID = 1L;

		 public UnknownAlgorithmException(final String msg){
			super(msg);
		}
	 }
	
	/**
	 * Thrown with no message for a missing or empty seed, a different algorithm, or a zero major
	 * version.
	 */
	public static class SeedException extends ApplicationException{
		/** explicit serial Version UID */
		private static final long serialVersionUID = 1L;
		
	}
	/**
	 * Re-encrypts AES text only, with no version or algorithm check. It returns null, empty and
	 * same-seed input unchanged.
	 */
	public static String reEncryptWithNewSeed(final String encryptedStr,final String oldSeed, final String newSeed) {
		
		if(encryptedStr == null || encryptedStr!=null && encryptedStr.equals("")){
			return encryptedStr;
		}
			
		if(oldSeed!=null && oldSeed.equals(newSeed)){
			return encryptedStr;
		}
		return encryptWithAES_CBC_PKCS5(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);
	}
	
}
