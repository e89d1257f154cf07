/*
 * Handles a preset dialog button press using the activity, preset name and row position captured
 * at construction. Kind 0 deletes the named preset, drops it from presetNames, saves activity
 * state and removes the matching tagged row from the presets layout. Any other kind first saves
 * under the given name; only if that succeeds does it delete the preset at the stored position,
 * put the new name in that slot, close the presets dialog and refresh the views.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

/**
 * Preset dialog button listener.
 *
 * Kind 0 deletes a preset and removes its row from the presets list.
 * Any other kind saves the preset under a new name, replaces the old one and closes the dialog.
 */
public final class PresetDialogClick implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final String presetName;
    public final int index;

    public PresetDialogClick(final MainActivity activity, final String presetName, final int index, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.presetName = presetName;
        this.index = index;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (kind) {
            case 0: {
                MainActivity currentActivity = activity;
                String name = presetName;
                int position = index;

                // Any exception in these steps is caught and dropped, so the remaining steps are
                // skipped without notice; for example, if deletePreset throws, the name stays in
                // presetNames.
                try {
                    MainActivity.deletePreset(name);
                    currentActivity.presetNames.remove(name);
                    currentActivity.saveState();

                    // Rows are tagged "row_" plus their position, so index 3 finds the view tagged
                    // row_3; the index must match the tag given when the row was built.
                    View preset_layout = currentActivity.presetsView.findViewWithTag("row_" + position);
                    LinearLayout ll_pprl = (LinearLayout) currentActivity.presetsView.findViewById(R.id.presets_layout_id);

                    ll_pprl.removeView(preset_layout);
                    ll_pprl.requestLayout();
                } catch (Exception e) {
                }
                return;
            }
            default: {
                MainActivity currentActivity = activity;
                String presetName = this.presetName;
                int position = index;

                // An empty result from savePreset signals failure, in which case an error dialog
                // is shown and the list and old preset are left as they were.
                String newPresetName = currentActivity.savePreset(presetName);

                if (newPresetName.isEmpty()) {
                    String str = currentActivity.getResources().getString(R.string.error_cannot_save_preset);
                    AlertDialog.Builder tAlertDialog = new AlertDialog.Builder(MainActivity.instance);
                    tAlertDialog.setTitle(R.string.save_preset_error_dlg_caption);
                    tAlertDialog.setMessage(str);
                    Dialog dialog = tAlertDialog.create();
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    // The old entry is removed only after the new one has been saved, so a failed
                    // save never loses it; position must be a valid index into presetNames.
                    MainActivity.deletePreset(
                            currentActivity.presetNames.get(position)
                    );
                    currentActivity.presetNames.set(
                            position,
                            newPresetName
                    );

                    currentActivity.presetsDialog.dismiss();
                    currentActivity.refreshViews();
                    currentActivity.showToast(currentActivity, R.string.preset_saved);
                }
            }
        }
    }
}
