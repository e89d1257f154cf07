/*
 * Runs one of many activity chores chosen by the mode passed in. Most of them are UI updates that
 * touch views: hiding or showing wait images, refreshing captions and icons, restoring settings
 * and drawing cine save progress. Modes 4 and 7 instead loop until their thread is interrupted or
 * their running flag clears. Mode 4 watches for an idle timeout and mode 7 measures frame rate,
 * and both post UiTask work back through runOnUiThread. Every case reads and writes shared
 * MainActivity fields directly, so the view modes belong on the UI thread and the loop modes need
 * a thread of their own.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;
import lt.Garvavo.EchoWaveA.UsgSurfaceView;
import lt.Garvavo.UsgfA.UsgProcPWImp;

/**
 * Each instance does one job: mode picks the branch, and all the state it touches lives on the
 * activity.
 */
public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Any mode without its own case, such as 14 or a negative value, falls to default, the
        // cine progress update.
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                View wiget = activity.findViewById(R.id.wait_image_id);
                if (wiget != null && wiget.getVisibility() != View.INVISIBLE)
                    wiget.setVisibility(View.INVISIBLE);
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Toolbar and button sets are refreshed first. Then either the no-device view is
                // shown, or, with a device, a pending restart is finished, a pending preset
                // applied and the display redrawn.
                activity.refreshToolbar();
                activity.refreshParamButtons();
                activity.refreshModeButtons();
                if (activity.noDevice) {
                    activity.showNoDeviceView(true);
                    activity.updateStatusBar();
                    activity.updateControlsLayout();
                } else {
                    // The restart happens only when both restartPending and frozen are set. It
                    // unfreezes the probe, reapplies its current mode, resets tone and PW
                    // processing, and clears both flags, so it runs once.
                    if (activity.restartPending && activity.frozen) {
                        activity.restartPending = false;
                        if (activity.probeDevice != null) {
                            // pendingValue holds the probe code only while freezeRun and setMode
                            // run, then goes back to -1.
                            activity.pendingValue = activity.probeDevice.getProbeCode(false);
                            activity.probeDevice.freezeRun(false);
                            activity.probeDevice.setMode(activity.probeDevice.getMode());
                            activity.pendingValue = -1;
                        }
                        if (activity.toneProcessor != null)
                            activity.toneProcessor.resetFrameData();
                        UsgProcPWImp pwProc = activity.usgProcPW;
                        if (pwProc != null)
                            pwProc.reset();
                        activity.frozen = false;
                    }
                    int preset = activity.pendingPreset;
                    // -1 means no preset is pending; this case does not clear pendingPreset, so
                    // every mode 1 run while it holds a preset applies it again.
                    if (preset != -1) {
                        activity.selectPreset(preset);
                        UsgSurfaceView view = activity.surfaceView;
                        if (view != null)
                            view.setPreset(preset);
                        activity.applyPreset(true);
                    }
                    activity.updateTitle();
                    activity.updateStatusBar();
                    activity.updateControlsLayout();
                    activity.refreshDisplay();
                }
                break;
            }
            case 3:
                // Mode 3 hands off entirely to the static onDeviceStateChanged.
                MainActivity.onDeviceStateChanged(this.activity);
                break;
            case 2: {
                MainActivity activity = this.activity;
                UsgSurfaceView view = activity.surfaceView;
                if (view != null) {
                    try {
                        // A failure here is logged, and the caption update and redraw below still
                        // run.
                        view.setPwBaseline();
                    } catch (Exception e) {
                        AppLog.logError("UsgSurfaceView.SetPWBaseline:", e, true);
                    }
                }

                // The caption passed to formatPwBaseline is a space, the text for parameter 35,
                // then CRLF.
                activity.setParamButtonText(35, activity.formatPwBaseline(new StringBuilder(" ").append(activity.paramValueText(35)).append("\r\n").toString()));
                activity.refreshDisplay();
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                activity.getClass();
                try {
                    // This loop blocks, sleeping between passes, so running it on the UI thread
                    // would stall the UI.
                    while (!activity.idleThread.isInterrupted() && activity.idleThreadRunning) {
                        long curTime = MainActivity.nowMillis();
                        long dTime = curTime - MainActivity.lastActivityTime;
                        // Timeout in ms: 5 minutes gives 5*60*1000 = 300000; the cast to long
                        // comes before the multiplications, so large minute counts do not overflow
                        // int.
                        long dBow = (long) activity.idleTimeoutMinutes * 60 * 1000;
                        // Fires only when the timeout is positive, autoFreeze is 1 and the scan is
                        // not already frozen.
                        if (dTime > dBow && activity.idleTimeoutMinutes > 0 && activity.autoFreeze == 1 && !activity.frozen) {
                            MainActivity.noteIdleTimeout();
                            activity.runOnUiThread(new UiTask(activity, 12));
                            MainActivity.noteIdleTimeout();
                        }
                        try {
                            // Checks run every 10 s, so a timeout is noticed up to about 10 s
                            // late. An interrupt during sleep is caught, which clears the
                            // interrupted status, so the loop then stops only through
                            // idleThreadRunning.
                            Thread.sleep(10000L);
                        } catch (Exception ignored) {
                        }
                    }
                    // The field is cleared only when the loop exits normally; an escaping
                    // exception skips this line and leaves idleThread set.
                    activity.idleThread = null;
                } catch (Exception ignored) {
                }
                break;
            }
            case 5: {
                MainActivity activity = this.activity;

                activity.getClass();
                String pw_prf = activity.formatPwPrf((" " + activity.paramValueText(30)) + "\r\n");
                TextView view = (Button) activity.findViewById(R.id.pw_prf_button_id);
                if (view != null) {
                    view.setText(pw_prf);
                }
                view = (Button) activity.findViewById(R.id.pw_prf_button2_id);
                if (view != null) {
                    view.setText(pw_prf);
                }
                break;
            }
            case 6: {
                MainActivity activity = this.activity;

                // Only CRLF is passed, so the caption consists of whatever formatScanDirection
                // adds to it.
                String speedText = "\r\n";
                TextView btnView = (Button) activity.findViewById(R.id.change_scan_direction_button_id);
                if (btnView != null)
                    btnView.setText(activity.formatScanDirection(speedText));
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                activity.getClass();
                try {
                    // Both timestamps start at now, and the frame counts start at the current
                    // renderedFrames when usgProcB exists, so the first rate covers a full
                    // interval.
                    activity.fpsLastTime = activity.fpsCurrentTime = MainActivity.nowMillis();
                    if (activity.usgProcB != null)
                        activity.fpsLastFrames = activity.fpsCurrentFrames = (activity.usgProcB.beamData != null) ? activity.usgProcB.beamData.renderedFrames.get() : 0;
                    while (!activity.fpsThread.isInterrupted() && activity.fpsThreadRunning) {
                        // While frozen or without usgProcB nothing is measured and fpsLastTime is
                        // not moved, so the first interval after unfreezing spans the whole pause.
                        if (activity.usgProcB != null && !activity.frozen) {
                            activity.fpsCurrentTime = MainActivity.nowMillis();
                            // The rate is recomputed at most once per interval: frames 1200 to
                            // 1230 over 1000 ms give round(30*1000.0/1000) = 30 fps.
                            if ((activity.fpsCurrentTime - activity.fpsLastTime) >= 1000) {
                                activity.fpsCurrentFrames = (activity.usgProcB.beamData != null) ? activity.usgProcB.beamData.renderedFrames.get() : 0;
                                // While either count is 0 the rate is skipped and currentFps keeps
                                // its old value.
                                if (activity.fpsLastFrames > 0 && activity.fpsCurrentFrames > 0)
                                    activity.currentFps = (int) Math.round(((activity.fpsCurrentFrames - activity.fpsLastFrames) * 1000.0) / (activity.fpsCurrentTime - activity.fpsLastTime));
                                activity.fpsLastFrames = activity.fpsCurrentFrames;
                                activity.fpsLastTime = activity.fpsCurrentTime;
                                activity.runOnUiThread(new UiTask(activity, 14));
                            }
                        }

                        try {
                            // Polling every 200 ms makes the measured interval anywhere from 1000
                            // to about 1200 ms, which dividing by the real elapsed time accounts
                            // for.
                            Thread.sleep(200L);
                        } catch (final Exception ignored) {
                        }
                    }
                    // As with idleThread, this is cleared only when the loop exits without an
                    // exception.
                    activity.fpsThread = null;
                } catch (Exception ignored) {
                }
                break;
            }
            case 8: {
                final MainActivity activity = this.activity;

                activity.getClass();
                try {
                    // The cast to ImageButton throws if the id belongs to another view type; the
                    // catch logs that and leaves the remaining icons unchanged.
                    ImageView view_b = (ImageButton) activity.findViewById(R.id.bm_mode_button_id);

                    if (view_b != null) {
                        if (activity.currentMode == 3 || activity.currentMode == 4)
                            view_b.setImageResource(R.drawable.ic_bm_mode);
                        else
                            view_b.setImageResource(R.drawable.ic_bm_b);
                    }

                    view_b = (ImageButton) activity.findViewById(R.id.m_mode_button_id);
                    if (view_b != null) {
                        // currentMode 5 shows ic_m_mode in both branches, while currentMode 0
                        // shows ic_bm_b if the probe supports mode 4 and ic_bm_mode if it does
                        // not.
                        if ((activity.probeDevice != null) && activity.probeDevice.supportsMode(4)) {
                            if (activity.currentMode != 3 && activity.currentMode != 4 && activity.currentMode != 5 && activity.currentMode != 6)
                                view_b.setImageResource(R.drawable.ic_bm_b);
                            else
                                view_b.setImageResource(R.drawable.ic_m_mode);
                        } else if (activity.currentMode == 5 || activity.currentMode == 6 || activity.currentMode == 3 || activity.currentMode == 4)
                            view_b.setImageResource(R.drawable.ic_m_mode);
                        else
                            view_b.setImageResource(R.drawable.ic_bm_mode);
                    }

                    view_b = (ImageButton) activity.findViewById(R.id.m_mode_button_id2);

                    if (view_b != null) {
                        if (activity.currentMode == 3 || activity.currentMode == 4 || activity.currentMode == 5 || activity.currentMode == 6)
                            view_b.setImageResource(R.drawable.ic_m_mode);
                        else
                            view_b.setImageResource(R.drawable.ic_bm_b);
                    }

                    view_b = (ImageButton) activity.findViewById(R.id.bpw_mode_button_id);
                    if (view_b != null)
                        view_b.setImageResource(R.drawable.ic_bpw_mode);

                    view_b = (ImageButton) activity.findViewById(R.id.pw_mode_button_id);

                    if (view_b != null) {
                        // The PW button shows ic_pw_mode only for modes 9 to 12;
                        // bpw_mode_button_id above always gets ic_bpw_mode.
                        if (activity.currentMode != 9 && activity.currentMode != 10 && activity.currentMode != 11 && activity.currentMode != 12)
                            view_b.setImageResource(R.drawable.ic_bpw_b);
                        else
                            view_b.setImageResource(R.drawable.ic_pw_mode);
                    }
                } catch (final Exception e) {
                    AppLog.logError("MainActivity.AdjustImagesOfModeButtons:", e, true);
                }
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                // Modes 9 and 13 hide and show the options dialog's wait image; with no dialog
                // they do nothing.
                if (activity.optionsDialog != null) { // Options dialog
                    View ptView = activity.optionsDialog.findViewById(R.id.options_wait_image_id);
                    if (ptView != null && ptView.getVisibility() != View.INVISIBLE) {
                        ptView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            }
            case 13: {
                MainActivity activity = this.activity;
                if (activity.optionsDialog != null) { // Options dialog
                    View ptView = activity.optionsDialog.findViewById(R.id.options_wait_image_id);
                    if (ptView != null && ptView.getVisibility() != View.VISIBLE) {
                        ptView.setVisibility(View.VISIBLE);
                        ptView.invalidate();
                        ptView.requestLayout();
                        try {
                            // The 100 ms sleep blocks whichever thread runs this task, after the
                            // view is made visible and layout is requested.
                            Thread.sleep(100L);
                        } catch (final Exception ignored) {
                        }
                    }
                }
                break;
            }
            case 10: {
                MainActivity activity = this.activity;
                TextView view = (Button) activity.findViewById(R.id.pw_sweep_speed_button_id);
                if (view != null) {
                    // The text is a space, the value text of parameter 37, then CRLF, passed
                    // through formatPwSweepSpeed, and it is built only when the button exists.
                    String pwSweepSpeed = new StringBuilder(" ").append(activity.paramValueText(37)).append("\r\n").toString();

                    view.setText(activity.formatPwSweepSpeed(pwSweepSpeed));
                }

                break;
            }
            case 11: {
                MainActivity activity = this.activity;
                activity.getClass();
                // The same caption goes on both M sweep buttons; each is set only if findViewById
                // finds it.
                String mSweepSpeed = activity.formatMSweepSpeed((" " + activity.paramValueText(22)) + "\r\n");
                TextView view = (Button) activity.findViewById(R.id.m_sweep_speed_button_id);
                if (view != null)
                    view.setText(mSweepSpeed);
                view = (Button) activity.findViewById(R.id.m_sweep_speed_button2_id);
                if (view != null)
                    view.setText(mSweepSpeed);
                break;
            }
            case 12: {
                MainActivity activity = this.activity;

                // After savedSettings are restored, the frequency and depth indexes are worked out
                // again from the usgProcB values, and the matching probe values are sent back, so
                // the probe and the buttons agree.
                activity.restoreSettings(activity.savedSettings);
                activity.updateSettingsButtons();
                int val = activity.usgProcB.frequency;
                if (activity.probeDevice != null) {
                    activity.frequencyIndex = MainActivity.findIndex(activity.probeDevice.getFrequencyValues(), val);
                    // The index from findIndex is used directly on the same array, so it has to be
                    // a valid position in it.
                    activity.probeDevice.setFrequency(activity.probeDevice.getFrequencyValues()[activity.frequencyIndex]);
                }
                activity.updateFrequencyButton();
                val = activity.usgProcB.depth;
                if (activity.probeDevice != null) {
                    activity.depthIndex = MainActivity.findIndex(activity.probeDevice.getDepthValues(), val);
                    activity.probeDevice.setDepth(activity.probeDevice.getDepthValues()[activity.depthIndex]);
                }

                activity.updateDepthButton();
                activity.setGain(activity.usgProcB.gain);
                activity.updateGainButton();
                // Zoom and pan are reset before redrawImage, so the restored image is shown
                // unzoomed.
                activity.zoomLevel = 1;
                activity.zoomed = false;
                activity.panned = false;
                activity.redrawImage();
                break;
            }
            default: {
                MainActivity activity = this.activity;
                if (activity.cineProgressView != null) {
                    activity.cineProgressView.indeterminate = false;
                    activity.cineProgressView.label = activity.framesSaved + "/" + activity.framesToSave;
                    // Saving 15 of 60 frames shows the label 15/60 and 15*100.0f/60 = 25.0
                    // percent; with framesToSave 0 the float division gives infinity or NaN
                    // instead of throwing.
                    activity.cineProgressView.percent = (activity.framesSaved * 100.0f) / activity.framesToSave;
                    activity.cineProgressView.invalidate();
                }
                break;
            }
        }
    }
}
