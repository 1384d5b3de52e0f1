package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string (UTF-8) or of bytes, and the uppercase hex form used for digests.
 */
public final class MD5 {
    private final byte[] input;
    private byte[] digest;

    public MD5(byte[] input) {
        this.input = input;
    }

    public MD5(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getDigest() {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5").digest(input);
            } catch (NoSuchAlgorithmException e) {
                throw new ApplicationException(e);
            }
        }
        return digest;
    }

    public String getStringDigest() {
        return stringify(getDigest());
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first.
     */
    public static String stringify(byte[] buf) {
        StringBuilder sb = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
        return sb.toString();
    }
}
