// Small stand-in for appcompat's activity recreation helper: no reflected handles, so DispatchTask case 2 falls back to recreate().
package compat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ActivityRecreateHelper {

    // All null: the manual relaunch path below API 28 is never taken.
    public static Method relaunchMethod;
    public static Method legacyStopMethod;
    public static Method stopMethod;
    public static Field tokenField;
    public static Field threadField;
    public static Handler handler;

    /** Lifecycle callbacks registered for one activity while it is relaunched. */
    public static final class LifecycleCallback implements Application.ActivityLifecycleCallbacks {

        public final Activity activity;

        public LifecycleCallback(Activity activity) {
            this.activity = activity;
        }

        /**
         * Every callback is empty here, while appcompat's recreation callbacks record when this
         * activity starts, pauses, saves its state and is destroyed.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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
}
