package app.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;

/** Media scan callback that takes no action on completion. */
public final class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    /**
     * Stored but never read; every kind behaves the same.
     */
    public final int kind;

    public ScanCompletedListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onScanCompleted(String str, Uri uri) {
        // Nothing to do once the scan has completed.
    }
}
