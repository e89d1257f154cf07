/*
 * Runs one of five actions on a MainActivity, picked by kind, with mode as that action's argument.
 * Kind 0 rebuilds a video from PNG chunks held in the activity's recording buffer: it orders the
 * chunks oldest to newest, drops overlapping ones, derives a frame rate and timestamps from the
 * chunk times, then decodes and encodes each frame. It then posts a kind-2 task to the UI thread,
 * which ends the save and resets state. Kind 1 refreshes buttons, kind 3 applies one setting read
 * back from the probe or PW device, and any other kind applies PW gain and level or refreshes
 * buttons.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;

import java.util.Arrays;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

public final class ActivityTask implements Runnable {

    /**
     * Selects the switch branch: 0 saves the recording, 1 refreshes buttons, 2 tears down a save,
     * 3 updates one setting; any other value falls to the default branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Meaning depends on kind: a holder number passed on to setRegion(101, ...) for kinds 0 and 2,
     * a list entry code for kind 3, and a selector compared with 1 (or 2 in the default branch)
     * otherwise.
     */
    public final int mode;

    public ActivityTask(MainActivity activity, int mode, int kind) {

        this.kind = kind;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {

        switch (this.kind) {

            case 0: {

                MainActivity mainActivity = this.activity;
                int holderNo = this.mode;

                try {

                    MainActivity.throttle();

                    // Nothing is saved unless there is a buffer, a chunk table and recorded data;
                    // the kind-2 teardown at the end of this case is still posted either way.
                    if (mainActivity.recordingBuffer != null && mainActivity.chunkNumbers != null && mainActivity.recordingLength > 0 && mainActivity.chunkNumbers.length > 0) {

                        mainActivity.saveCancelled = false;

                        // Progress counters start at zero; framesToSave is set only once the
                        // number of active-type frames is known.
                        mainActivity.framesToSave = 0;
                        mainActivity.framesSaved = 0;

                        mainActivity.runOnUiThread(new UiTask(mainActivity, 7));

                        if (mainActivity.toneProcessor != null)
                            mainActivity.toneProcessor.resetFrameData();
                        if (mainActivity.usgProcPW != null)
                            mainActivity.usgProcPW.reset();

                        // Slots marked -1 in chunkNumbers are empty; chunkCount is the number of
                        // used slots, and the code below treats slots 0 to chunkCount-1 as the
                        // used ones.
                        mainActivity.chunkCount = 0;

                        for (int i = 0; i < mainActivity.chunkNumbers.length; i++)
                            if (mainActivity.chunkNumbers[i] != -1)
                                mainActivity.chunkCount++;

                        if (mainActivity.chunkCount > 0) {

                            // orderedSlots maps output order to the original slot index;
                            // orderedNumbers holds the chunk numbers in that same order.
                            int[] orderedSlots              = new int[mainActivity.chunkCount];
                            // The copy only sizes the array; the two reorder loops together
                            // overwrite every entry.
                            int[] orderedNumbers = Arrays.copyOf(mainActivity.chunkNumbers, mainActivity.chunkCount);

                            // reorder chunks so that the one with the highest number comes last
                            {

                                // Finds the slot with the highest chunk number, the newest one; on
                                // ties the first slot wins, and if no number exceeds 0 slot 0 is
                                // used.
                                int maxNoInd = 0, maxNoVal = 0;

                                for (int i = 0; i < mainActivity.chunkCount; i++) {

                                    if (mainActivity.chunkNumbers[i] > maxNoVal) {

                                        maxNoVal = mainActivity.chunkNumbers[i];
                                        maxNoInd = i;
                                    }
                                }

                                // Rotates the ring so the slot after the newest comes first:
                                // numbers [5,6,2,3,4] give slots [2,3,4,0,1] and numbers
                                // [2,3,4,5,6].
                                int i2 = 0;

                                for (int i = maxNoInd + 1; i < mainActivity.chunkCount; i++) {

                                    orderedNumbers[i2] = mainActivity.chunkNumbers[i];

                                    orderedSlots[i2] = i;
                                    i2++;
                                }
                                for (int i = 0; i <= maxNoInd; i++) {

                                    orderedNumbers[i2] = mainActivity.chunkNumbers[i];

                                    orderedSlots[i2] = i;
                                    i2++;
                                }
                            }

                            // starting from the newest chunk, drop one other chunk whose range overlaps it
                            for (int i = 0; i < mainActivity.chunkCount; i++) {

                                // Walks from the newest chunk back to the oldest, so newer chunks
                                // remove older overlapping ones before those get their own turn.
                                int curIndex     = orderedSlots[mainActivity.chunkCount - i - 1];
                                int curChunkPosB = mainActivity.chunkStarts[curIndex];
                                int curChunkPosE = mainActivity.chunkEnds[curIndex];

                                // Candidates are scanned oldest first, and the break below stops
                                // at the first hit, so each pass clears at most one chunk.
                                for (int j = 0; j < mainActivity.chunkCount; j++) {

                                    int secIndex = orderedSlots[j];

                                    if (secIndex != curIndex) {

                                        int secChunkPosB = mainActivity.chunkStarts[secIndex];
                                        int secChunkPosE = mainActivity.chunkEnds[secIndex];

                                        boolean bEnveloped = false;

                                        // Overlap test: either end of the other chunk falls inside
                                        // the current range, or the other chunk fully contains the
                                        // current one.
                                        if (secChunkPosB >= curChunkPosB && secChunkPosB <= curChunkPosE)
                                            bEnveloped = true;
                                        if (secChunkPosB <= curChunkPosB && secChunkPosE >= curChunkPosE)
                                            bEnveloped = true;
                                        if (secChunkPosE >= curChunkPosB && secChunkPosE <= curChunkPosE)
                                            bEnveloped = true;

                                        if (bEnveloped) {

                                            // A cleared slot keeps its place in orderedSlots, but
                                            // its -1 bounds make the write loop skip it, and type
                                            // 0 keeps it out of the frame count unless 0 is the
                                            // active type.
                                            mainActivity.chunkStarts[secIndex]     = -1;
                                            mainActivity.chunkEnds[secIndex]       = -1;
                                            mainActivity.chunkTimes[secIndex]      = 0;
                                            mainActivity.chunkTypes[secIndex]      = 0;
                                            break;
                                        }
                                    }
                                }
                            }

                            {

                                long minBTableVal = Long.MAX_VALUE, maxBTableVal = 0, curBTableVal;
                                long nBTableCount = 0;

                                int activeFrameType = mainActivity.getActiveFrameType();

                                // Falls back to 25 fps when frameRate is not positive; this value
                                // is used only when the chunk times cannot give a rate.
                                int detectedFrameRate = mainActivity.frameRate > 0 ? mainActivity.frameRate : 25;

                                for (int i = 0; i < mainActivity.chunkCount; i++) {

                                    // Only chunks of the active frame type become video frames, so
                                    // only they set the time range and the frame count.
                                    if (mainActivity.chunkTypes[orderedSlots[i]] == activeFrameType && orderedNumbers[i] != -1) {

                                        // chunkTimes are System.nanoTime() values; dividing by
                                        // 1000 gives microseconds, which the rate formula below
                                        // and the video timestamps rely on.
                                        curBTableVal = mainActivity.chunkTimes[orderedSlots[i]] / 1000;

                                        minBTableVal = Math.min(curBTableVal, minBTableVal);
                                        maxBTableVal = Math.max(curBTableVal, maxBTableVal);

                                        nBTableCount++;
                                    }
                                }

                                if (nBTableCount > 0) {

                                    mainActivity.framesToSave = (int)nBTableCount;

                                    long timeSpan = maxBTableVal - minBTableVal;

                                    // Average gap per frame, used to pad the first and last
                                    // timestamps. For example, a span of 2000000 us over 50 frames
                                    // gives a 40000 us step.
                                    long timeStep = timeSpan / nBTableCount;

                                    int  newFRate = detectedFrameRate;

                                    // Rate is frames minus one over the span: 50 frames over
                                    // 1960000 us gives round(49000000 / 1960000) = 25 fps. The
                                    // guard avoids dividing by zero when there is one frame or all
                                    // times are equal.
                                    if (maxBTableVal > minBTableVal)
                                        newFRate  = Math.round(1000000.0f * (nBTableCount - 1) / timeSpan);

                                    {

                                        Bitmap sizeFrame = mainActivity.getFrameBitmap(-1, -1);

                                        // keep the output size within 1000 pixels
                                        float dImgReducer = Math.max(1.0f, Math.max(sizeFrame.getWidth() / 1000.0f, sizeFrame.getHeight() / 1000.0f));

                                        // A 2000x1500 frame gives a reducer of 2 and a 1000x750
                                        // video, while a frame within 1000x1000 keeps its size. A
                                        // -1 result means the encoder did not start, so only a
                                        // toast is shown and no frames are written.
                                        if (mainActivity.startVideo(newFRate, Math.round(sizeFrame.getWidth() / dImgReducer), Math.round(sizeFrame.getHeight() / dImgReducer)) == -1)
                                            mainActivity.showToast(MainActivity.messageTarget, R.string.recording_error);
                                        else {

                                            // Holds the timestamp of the last written frame; the
                                            // closing frame is placed one step after it.
                                            long nTimeMaxCorr = 0;

                                            for (int i = 0; i < mainActivity.chunkCount; i++) {

                                                if (orderedNumbers[i] != -1) {

                                                    MainActivity.throttle();

                                                    byte[] baPNG = null;
                                                    int chunkFrameType = 0;

                                                    if (orderedSlots[i] != -1) {

                                                        int chunkPosB = mainActivity.chunkStarts[orderedSlots[i]];
                                                        int chunkPosE = mainActivity.chunkEnds[orderedSlots[i]];
                                                        chunkFrameType = mainActivity.chunkTypes[orderedSlots[i]];

                                                        // Bounds are inclusive, so start 100 and end 149
                                                        // copy 50 bytes.
                                                        if (chunkPosB != -1 && chunkPosE != -1 && chunkPosB <= chunkPosE) {

                                                            baPNG = new byte[chunkPosE - chunkPosB + 1];

                                                            System.arraycopy(mainActivity.recordingBuffer, chunkPosB, baPNG, 0, baPNG.length);
                                                        }
                                                    }

                                                    if (baPNG != null) {

                                                        // framesSaved counts only active-type chunks,
                                                        // matching framesToSave, while chunks of other types
                                                        // are still decoded.
                                                        if (mainActivity.chunkTypes[orderedSlots[i]] == activeFrameType)
                                                            mainActivity.framesSaved++;

                                                        mainActivity.decodeFrame(baPNG, chunkFrameType);

                                                        // wait while frames are still pending
                                                        if (chunkFrameType == 1)
                                                            for (int w = 0; w < 1000; w++) {
                                                                // Polls every 10 ms for at most 1000 rounds, about
                                                                // 10 seconds, then carries on even if frames are
                                                                // still pending.
                                                                if (mainActivity.pendingBFrames > 0)
                                                                    try {
                                                                        Thread.sleep(10);
                                                                    } catch (Exception e2) {
                                                                    }
                                                                else
                                                                    break;
                                                            }

                                                        if (chunkFrameType == activeFrameType) {

                                                            // Times are shifted so the first frame lands at one
                                                            // step rather than 0: with a minimum of 1000000 us
                                                            // and a step of 40000 us, a chunk at 1080000 us gets
                                                            // 120000 us.
                                                            nTimeMaxCorr = mainActivity.chunkTimes[orderedSlots[i]] / 1000 - minBTableVal + timeStep;

                                                            mainActivity.addVideoFrame(false, mainActivity.getFrameBitmap(mainActivity.outputWidth, mainActivity.outputHeight), nTimeMaxCorr);
                                                        }

                                                        // Posted after every decoded chunk, whatever its
                                                        // type.
                                                        mainActivity.runOnUiThread(new MainActivityTask(mainActivity,14));
                                                    }
                                                }

                                                // Quitting or cancelling stops the loop, but the
                                                // closing frame and finishVideo still run, so a
                                                // partial video is completed.
                                                if (MainActivity.quitting)
                                                    break;
                                                if (mainActivity.saveCancelled)
                                                    break;
                                            }

                                            // The closing frame repeats the current frame one step
                                            // after the last timestamp, so the last real frame is
                                            // followed by a full step.
                                            mainActivity.addVideoFrame(true, mainActivity.getFrameBitmap(mainActivity.outputWidth, mainActivity.outputHeight), nTimeMaxCorr + timeStep);
                                            mainActivity.finishVideo(mainActivity.getFrameBitmap(mainActivity.outputWidth, mainActivity.outputHeight));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                    // Any exception ends the save early; it is logged and the teardown below still
                    // runs.
                    AppLog.logError("MainActivity.SaveRecordingFromMemoryToDisk", e, true);
                }

                // Posted after the catch, so the save teardown runs on the UI thread whether or
                // not saving succeeded.
                mainActivity.runOnUiThread(new ActivityTask(mainActivity, holderNo, 2));
                break;
            }
            // Refreshes buttons only when mode is 1.
            case 1: {

                MainActivity mainActivity = this.activity;
                int holderNo = this.mode;

                if (holderNo == 1) {

                    mainActivity.updateButtons();
                }
                break;
            }
            // Ends a save: clears the saving, recording and cancel flags, stops capture, hides the
            // progress view and refreshes the UI.
            case 2: {

                MainActivity mainActivity = this.activity;
                int holderNo = this.mode;

                mainActivity.setSaving(false);

                // -999999 means there is no holder number to write back to the probe.
                if (holderNo != -999999)
                    mainActivity.probeDevice.setRegion(101, holderNo);

                mainActivity.saving = false;

                mainActivity.runOnUiThread(new UiTask(mainActivity, 7));

                mainActivity.stopCapture();

                if (mainActivity.progressView != null) {

                    mainActivity.progressView.setVisibility(View.INVISIBLE);
                    mainActivity.progressView.active = false;
                }
                mainActivity.saving = false;
                mainActivity.recording  = false;

                mainActivity.saveCancelled = false;

                mainActivity.refreshUi();
                break;
            }
            // Applies one setting, chosen by the list entry code, reading its value back from the
            // probe or PW device where one is present.
            case 3: {

                MainActivity mainActivity = this.activity;
                int listEntryNo = this.mode;

                if (listEntryNo == 100) {

                    int procMode = 0;

                    // Without a probe device procMode stays 0, and the filter tables are built for
                    // mode 0.
                    if (mainActivity.probeDevice != null) {

                        procMode = mainActivity.probeDevice.getProbeCode(false);

                        mainActivity.applyProcMode(procMode);
                    }

                    if (mainActivity.usgProcB != null)
                        mainActivity.usgProcB.initFilterTables(procMode);

                    mainActivity.applyProcSettings();

                    mainActivity.scanningActive = false;
                    // previousMode is saved before currentMode changes so PanelVisibilityUpdater
                    // can tell whether the mode group changed.
                    mainActivity.previousMode = mainActivity.currentMode;
                    // A requestedMode of -1 means no request, which falls back to mode 1.
                    if (mainActivity.requestedMode != -1)
                        mainActivity.currentMode = mainActivity.requestedMode;
                    else
                        mainActivity.currentMode = 1;

                    mainActivity.updateControls(true);
                    mainActivity.reloadParams();
                    mainActivity.updateBModeControls();
                    mainActivity.updateFreeze(false);
                    mainActivity.updateDisplay();
                    mainActivity.updateButtons();

                    mainActivity.refreshUi();
                } else if (listEntryNo == 200) {

                    if (mainActivity.probeDevice != null) {

                        mainActivity.presetIndex = mainActivity.probeDevice.getMode();

                        mainActivity.applyPreset();
                    }
                } else if (listEntryNo == 400) {

                    if (mainActivity.pwDevice != null) {

                        mainActivity.baseline = mainActivity.pwDevice.getBaseline();

                        mainActivity.applyBaseline();
                    }
                } else if (listEntryNo == 401) {

                    mainActivity.applyPwRange();
                } else if (listEntryNo == 402) {

                    if (mainActivity.pwDevice != null) {

                        mainActivity.pwScale = mainActivity.pwDevice.getScale();

                        mainActivity.applyPwScale();
                    }
                } else if (listEntryNo == 403) {

                    if (mainActivity.pwDevice != null) {

                        int vParam = mainActivity.pwDevice.getRange();

                        // Modes 13 to 18 keep their range in altRangeValue, all other modes in
                        // pwRangeValue.
                        if (mainActivity.currentMode == 13 || mainActivity.currentMode == 14 || mainActivity.currentMode == 16 ||
                                mainActivity.currentMode == 15 || mainActivity.currentMode == 18 || mainActivity.currentMode == 17)
                            mainActivity.altRangeValue = vParam;
                        else
                            mainActivity.pwRangeValue = vParam;
                    }

                    // Runs even without a PW device, and pwRangePending is cleared either way.
                    mainActivity.applyPwRange();

                    mainActivity.pwRangePending = false;
                }
                break;
            }
            // Covers every kind other than 0 to 3.
            default: {

                MainActivity mainActivity = this.activity;
                int pwKey = this.mode;

                if (pwKey == 1) {

                    if (mainActivity.usgProcPW != null) {

                        mainActivity.pwGain = mainActivity.usgProcPW.polarity;
                        // Level is stored inverted: a brightnessOffset of 55 gives a pwLevel of
                        // 200.
                        mainActivity.pwLevel = 255 - mainActivity.usgProcPW.brightnessOffset;
                    }

                    // Both apply calls and the pending flag reset run even when usgProcPW is null,
                    // using the current pwGain and pwLevel.
                    mainActivity.applyPwGain();

                    mainActivity.applyPwLevel();

                    mainActivity.pwGainPending = false;

                    mainActivity.updateButtons();
                }

                if (pwKey == 2) {

                    mainActivity.updateButtons();
                }
                break;
            }
        }
    }
}
