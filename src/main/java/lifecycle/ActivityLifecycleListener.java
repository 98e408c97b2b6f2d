package lifecycle;

import adblock.AdBlockManager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Finishes each created activity whose class name contains an entry of the block list.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String name = activity.getClass().getName();
        // This is a substring test on the full class name. An entry therefore finishes every
        // activity whose name merely contains it, in any package.
        for (String url : AdBlockManager.getInstance().urls) {
            if (name.contains(url)) {
                // Finishing in onActivityCreated stops the activity before it starts or resumes.
                // One match is enough, so the loop ends here.
                activity.finish();
                return;
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
