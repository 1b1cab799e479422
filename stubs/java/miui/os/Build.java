// Stand-in for the vendor framework's miui.os.Build: the device's build values, read from Android's
// own build fields and system properties when the class loads.
package miui.os;

public class Build extends android.os.Build {

    public static boolean IS_MIFOUR = android.os.Build.MODEL.startsWith("MI 4");

    public static boolean IS_ALPHA_BUILD = android.os.Build.VERSION.INCREMENTAL.contains("alpha");

    public static boolean IS_STABLE_VERSION = "user".equals(android.os.Build.TYPE);

    public static String getRegion() {
        return SystemProperties.get("ro.miui.region", "");
    }
}
