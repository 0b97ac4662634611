/* Stand-in for a class of androidx.test:monitor, which no reachable registry serves: only what Robolectric's runner calls. */
package androidx.test.internal.runner.intent;

import android.content.Intent;

import androidx.test.runner.intent.IntentMonitor;

/** Keeps the last intent signalled; no listener API is called here. */
public final class IntentMonitorImpl implements IntentMonitor {
    private Intent lastIntent;

    /**
     * Only stores it, while androidx also notifies registered callbacks.
     */
    public void signalIntent(Intent intent) {
        lastIntent = intent;
    }
}
