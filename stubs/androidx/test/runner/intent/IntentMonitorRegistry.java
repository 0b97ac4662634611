/* Stand-in for a class of androidx.test:monitor, which no reachable registry serves: only what Robolectric's runner calls. */
package androidx.test.runner.intent;

public final class IntentMonitorRegistry {
    private static IntentMonitor instance;

    private IntentMonitorRegistry() {
    }

    public static void registerInstance(IntentMonitor monitor) {
        instance = monitor;
    }
}
