/* Stand-in for a class of androidx.test:monitor, which no reachable registry serves: only what Robolectric's runner calls. */
package androidx.test.runner.intent;

/** Nothing here loads a stubber, so isLoaded stays false. */
public final class IntentStubberRegistry {
    private static IntentStubber instance;

    private IntentStubberRegistry() {
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    public static IntentStubber getInstance() {
        return instance;
    }
}
