package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of strings with javax.crypto. Keys are passed Base64-encoded; the
 * algorithm is a Cipher transformation such as "DESede" or "AES/CBC/PKCS5Padding"; the
 * cipher text is written in the "Base64" or "UU" encoding. Text is UTF-8.
 * For a mode with an IV, encrypt uses a random IV and puts it before the cipher text, where
 * decrypt reads it back (callers pass no IV).
 */
public final class Encryptor {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Encryptor() {
    }

    /**
     * A DESede key (24 bytes, Base64) that the same seed always gives: the start of the seed's
     * SHA-256 digest.
     */
    public static String generate3DesKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 24));
        } catch (GeneralSecurityException e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * iterations is not used: none of the algorithms taken here is password based.
     */
    public static String encrypt(String text, String key, String algorithm, String encoding, byte[] iv, int iterations) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeySpec keySpec = keySpec(key, algorithm);
            byte[] prefix = new byte[0];
            if (usesIv(algorithm)) {
                prefix = iv = new byte[cipher.getBlockSize()];
                RANDOM.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            }
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(prefix, prefix.length + body.length);
            System.arraycopy(body, 0, out, prefix.length, body.length);
            return encode(out, encoding);
        } catch (GeneralSecurityException e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * Reverses encrypt; a wrong key or damaged input raises ApplicationException.
     */
    public static String decrypt(String encrypted, String key, String algorithm, String encoding, byte[] iv, int iterations) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeySpec keySpec = keySpec(key, algorithm);
            byte[] in = decode(encrypted, encoding);
            int offset = 0;
            if (usesIv(algorithm)) {
                offset = cipher.getBlockSize();
                if (in.length < offset) {
                    throw new ApplicationException("Encrypted value is too short.");
                }
                iv = Arrays.copyOf(in, offset);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
            return new String(cipher.doFinal(in, offset, in.length - offset), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ApplicationException(e);
        }
    }

    private static SecretKeySpec keySpec(String key, String algorithm) {
        int slash = algorithm.indexOf('/');
        return new SecretKeySpec(Base64.getMimeDecoder().decode(key),
                slash < 0 ? algorithm : algorithm.substring(0, slash));
    }

    private static boolean usesIv(String algorithm) {
        String[] parts = algorithm.split("/");
        return parts.length > 1 && !parts[1].equalsIgnoreCase("ECB");
    }

    private static String encode(byte[] bytes, String encoding) {
        if ("UU".equalsIgnoreCase(encoding)) {
            return UUEncDec.encode(bytes);
        }
        if ("Base64".equalsIgnoreCase(encoding)) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        throw new ApplicationException("Unknown encoding: " + encoding);
    }

    private static byte[] decode(String text, String encoding) {
        if ("UU".equalsIgnoreCase(encoding)) {
            return UUEncDec.decode(text);
        }
        if ("Base64".equalsIgnoreCase(encoding)) {
            return Base64.getMimeDecoder().decode(text);
        }
        throw new ApplicationException("Unknown encoding: " + encoding);
    }
}
