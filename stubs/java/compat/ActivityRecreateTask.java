// Small stand-in for appcompat's activity recreation helper: the task DispatchTask case 2 posts before a relaunch.
package compat;

public final class ActivityRecreateTask implements Runnable {

    public final ActivityRecreateHelper.LifecycleCallback callback;
    public final Object token;

    public ActivityRecreateTask(ActivityRecreateHelper.LifecycleCallback callback, Object token) {
        this.callback = callback;
        this.token = token;
    }

    @Override
    public void run() {
        // Nothing to do: the relaunch path it belongs to is off (ActivityRecreateHelper's Methods are null).
    }
}
