/*
 * Forwards the MIDlet lifecycle to one AppHost, which the constructor creates and keeps with this
 * instance in static fields; startApp yields until that host exists.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public CMIDlet() {
        instance = this;
        core = new AppHost();
    }

    public final void startApp() {
        while (core == null) {
            Thread.yield();
        }

        core.resume();
    }

    public final void pauseApp() {
        core.pause();
    }

    public final void destroyApp(boolean unconditional) {
        AppHost.shutdown();
        notifyDestroyed();
    }

    public static CMIDlet instance;
    public static AppHost core;

}
