/*
 * Paints a touched view with the pressed background color when a press starts.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

public final class PressedBackgroundListener implements View.OnTouchListener {

    public final MainActivity activity;

    public PressedBackgroundListener(MainActivity activity) {

        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        MainActivity mainActivity = this.activity;

        if (view != null && event.getAction() == MotionEvent.ACTION_DOWN) {

            view.setBackgroundColor(mainActivity.getResources().getColor(R.color.colorButtonBackgroundPressed, mainActivity.getTheme()));
            view.invalidate();
        }
        // Returning false leaves the event unconsumed, so the view's own click and press handling
        // still runs; nothing here restores the color on release.
        return false;
    }
}
