/*
 * Handles a dialog button press for the main activity, with the action chosen by the code fixed at
 * construction. Code 0 shuts the program down: it marks the app as quitting, saves state, freezes,
 * stops scanning, stops the probe connection, releases the probe device and then closes the
 * program. Any other code opens the system folder-tree picker.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int code;
    public final lt.Garvavo.EchoWaveA.MainActivity activity;

    public DialogClickHandler(lt.Garvavo.EchoWaveA.MainActivity activity, int code) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (code) {
            case 0: {
                try {
                    MainActivity.quitting = true;
                    activity.saveState();
                    activity.setFrozen(true);
                    activity.stopScanning();
                    if (activity.probeDevice != null) {
                        if (activity.probeConnection != null) {
                            activity.probeConnection.stop();
                        }

                        activity.probeDevice.releaseDevice();
                    }

                    activity.probeDevice = null;
                } catch (Exception e) {
                    try {
                        AppLog.logError("MainActivity.OnProgramQuit", e, true);
                    } catch (Exception logError) {
                        // If even logging throws, the method returns here and closeProgram is
                        // never called.
                        return;
                    }
                }

                // Errors from closing are swallowed, because shutdown has already been attempted.
                try {
                    activity.closeProgram();
                } catch (Exception e) {
                }
                break;
            }
            default: {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // Three flag bits are added to the picker intent before launch so that they apply
                // to the returned tree.
                intent.addFlags(1);
                intent.addFlags(2);
                intent.addFlags(64);
                // When no launcher is registered, the press does nothing.
                if (activity.folderPickerLauncher != null) {
                    activity.folderPickerLauncher.launch(intent);
                }
            }
        }
    }
}
