/* Stand-in for a class of androidx.test:monitor, which no reachable registry serves: only what Robolectric's runner calls. */
package androidx.test.runner.intent;

import android.app.Instrumentation;
import android.content.Intent;

public interface IntentStubber {
    Instrumentation.ActivityResult getActivityResultForIntent(Intent intent);
}
