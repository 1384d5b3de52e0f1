package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 text of binary data, as WDDX binary elements hold it.
 */
public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other whitespace in the text are skipped.
     */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
