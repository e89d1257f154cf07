/*
 * Enables or disables one view of the activity by id, packaged as a Runnable for posting.
 */
package app.ui;

import android.view.View;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class EnableViewTask implements Runnable {

    public final MainActivity activity;
    public final int viewId;
    public final boolean enabled;

    public EnableViewTask(MainActivity activity, int viewId, boolean enabled) {

        this.activity = activity;
        this.viewId = viewId;
        this.enabled = enabled;
    }

    @Override
    public final void run() {

        MainActivity mainActivity = this.activity;
        int viewId = this.viewId;
        boolean enabled = this.enabled;

        // A missing id leaves nothing to do, and setEnabled is called only when the state actually
        // changes.
        View view = mainActivity.findViewById(viewId);

        if (view != null && view.isEnabled() != enabled)
            view.setEnabled(enabled);
    }
}
