// Stand-in for the vendor framework's miui.os.SystemProperties: hands on to Android's own
// system properties.
package miui.os;

public class SystemProperties {

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
