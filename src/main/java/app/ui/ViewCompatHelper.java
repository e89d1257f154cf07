/*
 * Thin wrappers over two platform calls: one sets an editor's initial surrounding text from offset
 * 0, the other sets a surface's frame rate with fixed-source compatibility. Both methods exist
 * only on newer platform levels, so callers need their own SDK check.
 */
package app.ui;

import android.view.Surface;
import android.view.SurfaceControl;
import android.view.inputmethod.EditorInfo;

public final class ViewCompatHelper {

    public static void setSurroundingText(EditorInfo info, CharSequence text) {
        info.setInitialSurroundingSubText(text, 0);
    }

    public static void setFrameRate(SurfaceControl.Transaction transaction, SurfaceControl control, float frameRate) {
        transaction.setFrameRate(control, frameRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
    }
}
