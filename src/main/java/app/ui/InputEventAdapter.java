/*
 * One adapter serves three callbacks and casts target differently for each. Button press changes
 * drive the MainActivity idle timer according to kind. Activity results are forwarded to
 * handleResult. Committed input content is turned into ClipData and inserted into the editor view.
 * kind only matters for press changes; the other two callbacks ignore it.
 */
package app.ui;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import lt.Garvavo.EchoWaveA.ImageButton2;
import lt.Garvavo.EchoWaveA.MainActivity;

/**
 * Shared callback for button presses, activity results and committed input content.
 * The target is a MainActivity, except for committed content where it is the editor view.
 */
public final class InputEventAdapter implements
        ImageButton2.OnPressedChangeListener,
        androidx.activity.result.ActivityResultCallback,
        j0.d_2 {
    public final int kind;
    public final KeyEvent.Callback target;

    public InputEventAdapter(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPressedChanged(ImageButton2 v) {
        MainActivity mainActivity = (MainActivity) target;
        // Kind 0 stops the idle timer on any press. Kind 2 stops it while pressed and restarts it
        // on release. Kind 3 only stops it. Kinds 2 and 3 act only when freezePowerSaving is 1 and
        // scanning is active. Every other kind, 1 included, stops it on press only when controls
        // are enabled and scanning is off.
        switch (kind) {
            case 0:
                if (v.isPressed()) {
                    mainActivity.stopIdleTimer();
                }
                return;
            case 2:
                if (mainActivity.freezePowerSaving == 1 && mainActivity.scanningActive) {
                    if (v.isPressed()) {
                        mainActivity.stopIdleTimer();
                    } else {
                        mainActivity.startIdleTimer();
                    }
                }
                return;
            case 3:
                if (v.isPressed() && mainActivity.freezePowerSaving == 1 && mainActivity.scanningActive) {
                    mainActivity.stopIdleTimer();
                }
                return;
            default:
                if (v.isPressed() && mainActivity.controlsEnabled && !mainActivity.scanningActive) {
                    mainActivity.stopIdleTimer();
                }
                return;
        }
    }

    @Override
    public final void onActivityResult(Object event) {
        MainActivity mainActivity = (MainActivity) target;
        androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult) event;
        // Request code 4 is passed to handleResult along with the result code and the data intent.
        mainActivity.handleResult(4, activityResult.getResultCode(), activityResult.getData());
    }

    public final boolean c(j0.e_2 inputContentInfo, int flags, Bundle opts) {
        View editorView = (View) target;
        boolean success;
        int sdkInt = Build.VERSION.SDK_INT;
        // Flag 1 asks for read permission on the content before it is handed over
        if (sdkInt >= 25 && (flags & 1) != 0) {
            // A failure here is logged and returns false before any content reaches the view.
            try {
                inputContentInfo.a.d();
            } catch (Exception ex) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", ex);
                return false;
            }
            android.view.inputmethod.InputContentInfo info =
                    (android.view.inputmethod.InputContentInfo) inputContentInfo.a.b();
            // Copies opts, or starts an empty Bundle when it is null, so the caller's bundle is
            // not altered by the added extra.
            Bundle extras = (opts == null) ? new Bundle() : new Bundle(opts);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info);
            opts = extras;
        }
        ClipData clip = new ClipData(inputContentInfo.a.a(), new ClipData.Item(inputContentInfo.a.c()));
        g0.c.b_2 builder;
        if (sdkInt >= 31) {
            builder = new g0.c.a_2(clip, 2);
        } else {
            builder = new g0.c.c_2(clip, 2);
        }
        builder.a(inputContentInfo.a.e());
        builder.setExtras(opts);
        // Success is reported only when the call on the editor view returns null; any non-null
        // result yields false.
        success = g0.x_2.g(editorView, builder.build()) == null;
        return success;
    }
}
