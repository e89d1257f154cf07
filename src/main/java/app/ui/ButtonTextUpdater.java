/*
 * Runnable that carries a target, text and kind into run(), where the kind decides how the target
 * is cast: as a single Button that gets the text, or as MainActivity, whose two frequency buttons
 * are looked up by id and each given the same text.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

/**
 * Sets button text: kind 0 updates the given button, any other kind updates
 * both frequency buttons of the main activity.
 */
public final class ButtonTextUpdater implements Runnable {

    public final int kind;
    /**
     * Typed as KeyEvent.Callback so that both a Button and an activity fit; a target of the wrong
     * type for the kind throws ClassCastException in run.
     */
    public final KeyEvent.Callback target;
    public final String text;

    public ButtonTextUpdater(final KeyEvent.Callback target, final String text, final int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Button) target).setText(text);
                return;
            default:
                final MainActivity activity = (MainActivity) target;
                final String freq = text;

                final TextView textView = (Button) activity.findViewById(R.id.frequency_button_id);
                // findViewById returns null when the id is not in the current layout, so each
                // frequency button is set only if it was found.
                if (textView != null) {
                    textView.setText(freq);
                }

                final TextView textView2 = (Button) activity.findViewById(R.id.frequency_button2_id);
                if (textView2 != null) {
                    textView2.setText(freq);
                }
        }
    }
}
