// Stand-in for the vendor framework's miui.text.ExtraTextUtils: bytes as lower-case hex text.
package miui.text;

public class ExtraTextUtils {

    public static String toHexReadable(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
