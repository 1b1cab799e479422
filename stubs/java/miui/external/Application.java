// Stand-in for the vendor framework's miui.external.Application, which no registry serves: when the
// host creates the application it asks the subclass for its delegate and runs the delegate's onCreate.
package miui.external;

public abstract class Application extends android.app.Application {

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationDelegate delegate = onCreateApplicationDelegate();
        if (delegate != null) {
            delegate.onCreate();
        }
    }
}
