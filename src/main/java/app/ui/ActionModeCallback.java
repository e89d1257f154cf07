/*
 * Trims the text-selection action mode menu down to the copy entry alone, keeping that entry's
 * original title. Creation always proceeds, and item clicks return false so the default handling
 * applies.
 */
package app.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public final class ActionModeCallback implements ActionMode.Callback {

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        try {
            // If the menu has no copy item, findItem returns null and getTitle throws; the catch
            // then leaves the menu as it was.
            MenuItem item = menu.findItem(android.R.id.copy);
            CharSequence title = item.getTitle();
            menu.clear();
            menu.add(0, android.R.id.copy, 0, title);
        } catch (final Exception ignored) {
        }
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }
}
