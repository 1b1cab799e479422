// Stand-in for the vendor framework's miui.security.DigestUtils: the digest of a text's UTF-8
// bytes, from the JDK's MessageDigest.
package miui.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    public static byte[] get(CharSequence text, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm)
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
