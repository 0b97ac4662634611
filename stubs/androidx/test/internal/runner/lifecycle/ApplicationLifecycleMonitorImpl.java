/* Stand-in for a class of androidx.test:monitor, which no reachable registry serves: only what Robolectric's runner calls. */
package androidx.test.internal.runner.lifecycle;

import android.app.Application;

import androidx.test.runner.lifecycle.ApplicationLifecycleMonitor;
import androidx.test.runner.lifecycle.ApplicationStage;

import java.util.IdentityHashMap;
import java.util.Map;

/** Keeps the last stage signalled for each application. */
public final class ApplicationLifecycleMonitorImpl implements ApplicationLifecycleMonitor {
    private final Map<Application, ApplicationStage> stages = new IdentityHashMap<>();

    /**
     * No callbacks run here, unlike androidx.
     */
    public void signalLifecycleChange(Application application, ApplicationStage stage) {
        stages.put(application, stage);
    }
}
