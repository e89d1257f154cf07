package app.ui;

import android.content.DialogInterface;

/**
 * Dialog button listener that takes no action.
 */
public final class EmptyClickListener implements DialogInterface.OnClickListener {
    /**
     * The id is stored but never read; all ids behave the same.
     */
    public final int id;

    public EmptyClickListener(int id) {
        this.id = id;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Every variant only lets the dialog close.
    }
}
