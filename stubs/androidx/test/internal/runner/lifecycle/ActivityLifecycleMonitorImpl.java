/* Stand-in for a class of androidx.test:monitor, which no reachable registry serves: only what Robolectric's runner calls. */
package androidx.test.internal.runner.lifecycle;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.Stage;

import java.util.IdentityHashMap;
import java.util.Map;

/** Keeps the last stage signalled for each activity. */
public final class ActivityLifecycleMonitorImpl implements ActivityLifecycleMonitor {
    private final Map<Activity, Stage> stages = new IdentityHashMap<>();

    /**
     * No callbacks run here, unlike androidx.
     */
    public void signalLifecycleChange(Stage stage, Activity activity) {
        stages.put(activity, stage);
    }
}
