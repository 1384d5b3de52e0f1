/*
 * Computes message digests and random salts. hash runs a value through either the runtime MD5
 * class or a JCA MessageDigest, can salt and re-hash it, and turns the resulting bytes into a
 * string with MD5.stringify. getNewSalt draws its bytes from generateRandom, which shares the
 * single SecureRandom built in the static block. isPolicyFilesInstalled reports whether the JVM
 * allows AES keys of unlimited length.
 */
package coldfusion.security;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.MD5;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtils {

	private static Logger logger = LoggerFactory.getLogger(SecurityUtils.class);
	// Single instance of secure random
	private static Random secRandom;
	
	static
	{
		secRandom = new SecureRandom();
	}

	public static boolean isPolicyFilesInstalled(){
	
		try {
			// The JCE reports Integer.MAX_VALUE when AES key length is unrestricted, so any
			// smaller limit, or no AES at all, yields false.
			int keyLength = Cipher.getMaxAllowedKeyLength("AES");
			if ( keyLength != Integer.MAX_VALUE )
			{
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
		
		return true;
	}
	
	public static String hash(Object string, String algorithm, String encoding, String salt)
			throws IOException {
		return hash(string, algorithm, encoding, salt, 0);
	}

	public static String hash(Object string, String algorithm, String encoding, String salt, int numIter ) throws IOException
	{
		
		if (string == null)
			return null;

		// A null algorithm or the AES transformation name selects the MD5 class, and encoding,
		// salt and numIter play no part on that path.
		if (algorithm == null || algorithm.equalsIgnoreCase(DEFAULT_ENC_ALGO))
		{
			MD5 md5 = null;
			if ( string instanceof byte[] )
				md5 = new MD5((byte[]) string);
			else
				md5 = new MD5(Cast._String(string));
			md5.getDigest();
			return md5.getStringDigest();
		}

		if (encoding == null || encoding.isEmpty() )
			encoding = "UTF-8";
		
		byte [] input = null;
		
		if ( string instanceof byte[])
			input = ((byte[])string);
		else
			input = Cast._String(string).getBytes(encoding);
		
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e)
		{
			logger.error(e.getMessage(), e );
			throw new InvalidAlgoException(algorithm);
		}
		
		digest.reset();
		
		// With a salt the digest covers the salt bytes followed by the input bytes, both encoded
		// with the same charset.
		if (salt != null && salt.length() > 0) {
			digest.update(salt.getBytes(encoding));
			input = digest.digest(input);
		} else {
			digest.update(input);
			input = digest.digest();
		}

		// Each round hashes the previous digest, so numIter 2 gives three digests in all, while
		// zero or a negative count leaves the single digest.
		if ( numIter > 0 )
		{
			for (int i = 0 ; i < numIter ; i++ )
			{
			 digest.reset();
			 input = digest.digest(input);
			}
		}
		
		return MD5.stringify(input);

	}

	public static class InvalidAlgoException extends ExpressionException{

	private static final long serialVersionUID = 1L;
		public String algorithm = "AES/CBC/PKCS5Padding or null";
		public String function;

		InvalidAlgoException(){
			
		}

		InvalidAlgoException(String algorithm){
			this.algorithm = algorithm;
		}
	
	}

	private static final String DEFAULT_ENC_ALGO = "AES/CBC/PKCS5Padding";
	
	public static final String SHA_1 = "SHA-1";
	public static final String SHA_256 = "SHA-256";
	private static final int USER_SALT_SIZE = 16;

	public static String getNewSalt() {
		return MD5.stringify(SecurityUtils.generateRandom(USER_SALT_SIZE));
	}

	public static byte[] generateRandom(int numBytes) {
		// Zero or negative requests fall back to 20 bytes, so the returned array is never empty.
		if (numBytes <= 0)
			numBytes = 20; // set default random length
		byte[] salt = new byte[numBytes];
		secRandom.nextBytes(salt);
		return salt;
	}

}
