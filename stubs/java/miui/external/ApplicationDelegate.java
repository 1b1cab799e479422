// Stand-in for the vendor framework's miui.external.ApplicationDelegate: the application's startup
// work, run by miui.external.Application when the application is created.
package miui.external;

public abstract class ApplicationDelegate {

    public void onCreate() {
    }
}
