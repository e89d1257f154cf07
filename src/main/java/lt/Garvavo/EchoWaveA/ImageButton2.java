/*
 * Image button that calls an optional listener only when its pressed state actually flips, so
 * repeated setPressed calls with the same value stay silent.
 */
package lt.Garvavo.EchoWaveA;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that reports each change of its pressed state, so a hold can start and a release
 * can stop an action (hold-to-record, pausing the idle timer while a control is held).
 */
public class ImageButton2 extends ImageButton {

    public interface OnPressedChangeListener {
        void onPressedChanged(ImageButton2 button);
    }

    private OnPressedChangeListener pressedChangeListener;

    public ImageButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressedChangeListener(OnPressedChangeListener listener) {
        pressedChangeListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // The comparison must come before the super call, because isPressed already returns the
        // new state afterwards; with no listener set the change is simply not reported.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && pressedChangeListener != null) {
            pressedChangeListener.onPressedChanged(this);
        }
    }
}
