// Small stand-in for appcompat's activity recreation helper: removes the lifecycle callbacks after a relaunch.
package compat;

import android.app.Application;

public final class ActivityRecreateCallback implements Runnable {

    public final Application application;
    public final ActivityRecreateHelper.LifecycleCallback callback;

    public ActivityRecreateCallback(Application application, ActivityRecreateHelper.LifecycleCallback callback) {
        this.application = application;
        this.callback = callback;
    }

    @Override
    public void run() {
        application.unregisterActivityLifecycleCallbacks(callback);
    }
}
