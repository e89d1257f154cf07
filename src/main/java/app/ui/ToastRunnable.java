/*
 * Wraps showing a toast for a string resource id in a Runnable, so it can be posted to a thread
 * with a Looper such as the UI thread. Every instance uses the same fixed duration.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final int duration;
    public final int messageId;

    public final Context context;

    public ToastRunnable(Context ctx, int id) {
        this.context = ctx;
        this.messageId = id;
        this.duration = 1;
    }

    @Override
    public final void run() {
        Toast.makeText(this.context, this.messageId, this.duration).show();
    }
}
