/*
 * Adapts MainActivity to a button press listener and an activity result callback, with kind
 * choosing which code is reported with a result.
 */
package app.ui;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import lt.Garvavo.EchoWaveA.ImageButton2;
import lt.Garvavo.EchoWaveA.MainActivity;

public final class ResultCallbackAdapter implements ImageButton2.OnPressedChangeListener, ActivityResultCallback, h0.d_2 {

    public final int kind;
    /**
     * Always cast to MainActivity, so it must be one for either callback to work.
     */
    public final Object target;

    public ResultCallbackAdapter(int kind, Object target) {

        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPressedChanged(ImageButton2 imageButton2) {

        MainActivity activity = (MainActivity)this.target;
        ImageButton2 button = imageButton2;
        // Hold to record: with recordButtonMode 1 during scanning, pressing starts capture and
        // releasing stops it; otherwise press changes are ignored.
        if (activity.recordButtonMode == 1 && activity.scanningActive)
        {
            if (button.isPressed())
                activity.startCapture();
            else
                activity.stopCapture();
        }
    }

    @Override
    public final void onActivityResult(Object result) {

        // Kind 1 reports with code 3 and any other kind with code 2, each passing on the result
        // code and data intent.
        switch (this.kind) {
            case 1:
            {
                MainActivity activity = (MainActivity)this.target;
                int resultCode = ((ActivityResult)result).getResultCode();
                Intent data = ((ActivityResult)result).getData();

                activity.handleResult(3, resultCode, data);
                break;
            }
            default:
            {
                MainActivity activity = (MainActivity)this.target;
                int resultCode = ((ActivityResult)result).getResultCode();
                Intent data = ((ActivityResult)result).getData();

                activity.handleResult(2, resultCode, data);
                break;
            }
        }
    }
}
