package startup;

/** Runs the main screen's start-up callback once its views and game list are set up. */
public final class StartupHook {
    public interface Callback {
        void onStartup();
    }

    private StartupHook() {}

    public static void run(Callback callback) {
        callback.onStartup();
    }
}
