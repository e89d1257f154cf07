/*
 * A posted work item whose integer selects an action on the object it carries. Only selector 4
 * does anything: it checks two views of the static activity instance and writes the answer into
 * the caller's array. All other selectors return at once.
 */
package androidx.activity;

import android.view.View;

import app.ui.AppLog;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

/**
 * Runnable posted to the UI thread; the task id picks what it does with target.
 */
public final class UiQueryTask implements Runnable {

    public final int taskId;
    public final Object target;

    public UiQueryTask(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Unknown ids fall through to default and do nothing, so target is left untouched.
        switch (this.taskId) {
            case 4: {
                // The answer is returned through result[0]: true when either M panel is VISIBLE,
                // false on any error (the M twin of DispatchTask case 10).
                boolean[] result = (boolean[]) this.target;
                // If instance is null, the findViewById call below throws inside the try, so the
                // answer becomes false.
                MainActivity mainActivity = MainActivity.instance;
                // Starts true and is cleared only when both panels fail the check.
                boolean visible = true;
                try {
                    View view = mainActivity.findViewById(R.id.m_controls_panel);
                    // INVISIBLE and GONE both fail. The basic panel is looked up only when the
                    // first panel fails.
                    if (view == null || view.getVisibility() != View.VISIBLE) {
                        View basicView = mainActivity.findViewById(R.id.m_controls_panel_basic);
                        if (basicView == null || basicView.getVisibility() != View.VISIBLE) {
                            visible = false;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError("MainActivity.MScanningControlsVisible:", e, true);
                    visible = false;
                }
                // target must be a boolean[] with at least one element. The cast above sits
                // outside the try, so a wrong type throws to the caller instead of yielding false.
                result[0] = visible;
                return;
            }
            default:
                return;
        }
    }
}
