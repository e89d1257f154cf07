/*
 * Shows the control panel that fits the activity's current mode, hides the others, and in
 * landscape moves the guideline that bounds the controls. It reads currentMode, previousMode and
 * panelMode from MainActivity. The work is skipped unless it is forced or the mode group of
 * previousMode differs from that of currentMode, which ActivityTask records when switching modes.
 * Modes 3 to 8 use the M panels, 9 to 18 the PW panels and all others the B panels; panelMode 1
 * picks the full panel of the pair, and any other value the basic one.
 */
package app.ui;

import android.content.res.Configuration;
import android.view.View;

import androidx.constraintlayout.widget.Guideline;

import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.EchoWaveA.R;

public final class PanelVisibilityUpdater implements Runnable {

    public final MainActivity activity;
    /**
     * Needed when panelMode or orientation changes, since the group test below looks only at the
     * two modes.
     */
    public final boolean forceUpdate;

    public PanelVisibilityUpdater(MainActivity activity, boolean forceUpdate) {
        this.activity = activity;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;

        // modeGroup is compared for the two modes, so moving between modes of the same group
        // leaves the panels as they are.
        if (this.forceUpdate || MainActivity.modeGroup(mainActivity.previousMode) != MainActivity.modeGroup(mainActivity.currentMode)) {

            boolean bMseriesMode = mainActivity.currentMode == 3 || mainActivity.currentMode == 4 ||
                    mainActivity.currentMode == 5 || mainActivity.currentMode == 6 || mainActivity.currentMode == 7 || mainActivity
                    .currentMode == 8;
            boolean bPWseriesMode = mainActivity.currentMode == 9 || mainActivity.currentMode == 10 ||
                    mainActivity.currentMode == 11 || mainActivity.currentMode == 12 || mainActivity.currentMode == 13 ||
                    mainActivity.currentMode == 14 || mainActivity.currentMode == 15 || mainActivity.currentMode == 16 ||
                    mainActivity.currentMode == 17 || mainActivity.currentMode == 18;
            // Any of the six views may be absent from the current layout; each use is null-checked
            // so a missing panel is skipped.
            View    b_controls = this.activity.findViewById(R.id.b_controls_panel);
            View   bb_controls = this.activity.findViewById(R.id.b_controls_panel_basic);
            View    m_controls = this.activity.findViewById(R.id.m_controls_panel);
            View   mb_controls = this.activity.findViewById(R.id.m_controls_panel_basic);
            View   pw_controls = this.activity.findViewById(R.id.pw_controls_panel);
            View  pwb_controls = this.activity.findViewById(R.id.pw_controls_panel_basic);

            // adjust guideline positions (only for landscape)
            {
                // panelMode 0 places the guideline at 85% of the parent and any other value at
                // 65%; in portrait it is left as the layout defines it.
                int nOrientation = mainActivity.panelMode;

                if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    float gl1 = nOrientation == 0 ? 0.85f : 0.65f;

                    Guideline gTmp = this.activity.findViewById(R.id.controls_top_guideline);
                    if (gTmp != null)
                        gTmp.setGuidelinePercent(gl1);
                }
            }

            // panel mode 1 shows the full panels, otherwise the basic ones
            if (mainActivity.panelMode == 1) {

                // Full M panel for modes 3 to 8.
                if (bMseriesMode) {
                    if (m_controls != null)
                        m_controls.setVisibility(View.VISIBLE);
                    if (b_controls != null)
                        b_controls.setVisibility(View.GONE);
                    if (mb_controls != null)
                        mb_controls.setVisibility(View.GONE);
                    if (pw_controls != null)
                        pw_controls.setVisibility(View.GONE);
                    if (pwb_controls != null)
                        pwb_controls.setVisibility(View.GONE);
                    if (bb_controls != null)
                        bb_controls.setVisibility(View.GONE);
                } else if (bPWseriesMode) {
                    // Full PW panel for modes 9 to 18.
                    if (pw_controls != null)
                        pw_controls.setVisibility(View.VISIBLE);
                    if (m_controls != null)
                        m_controls.setVisibility(View.GONE);
                    if (b_controls != null)
                        b_controls.setVisibility(View.GONE);
                    if (mb_controls != null)
                        mb_controls.setVisibility(View.GONE);
                    if (pwb_controls != null)
                        pwb_controls.setVisibility(View.GONE);
                    if (bb_controls != null)
                        bb_controls.setVisibility(View.GONE);
                } else {
                    // Full B panel for all other modes.
                    if (b_controls != null)
                        b_controls.setVisibility(View.VISIBLE);
                    if (m_controls != null)
                        m_controls.setVisibility(View.GONE);
                    if (pw_controls != null)
                        pw_controls.setVisibility(View.GONE);
                    if (mb_controls != null)
                        mb_controls.setVisibility(View.GONE);
                    if (pwb_controls != null)
                        pwb_controls.setVisibility(View.GONE);
                    if (bb_controls != null)
                        bb_controls.setVisibility(View.GONE);
                }
            } else {
                // Basic panels follow the same split by mode.
                if (bMseriesMode) {
                    if (mb_controls != null)
                        mb_controls.setVisibility(View.VISIBLE);
                    if (m_controls != null)
                        m_controls.setVisibility(View.GONE);
                    if (pw_controls != null)
                        pw_controls.setVisibility(View.GONE);
                    if (pwb_controls != null)
                        pwb_controls.setVisibility(View.GONE);
                    if (bb_controls != null)
                        bb_controls.setVisibility(View.GONE);
                    if (b_controls != null)
                        b_controls.setVisibility(View.GONE);
                } else if (bPWseriesMode) {
                    if (pwb_controls != null)
                        pwb_controls.setVisibility(View.VISIBLE);
                    if (m_controls != null)
                        m_controls.setVisibility(View.GONE);
                    if (pw_controls != null)
                        pw_controls.setVisibility(View.GONE);
                    if (mb_controls != null)
                        mb_controls.setVisibility(View.GONE);
                    if (bb_controls != null)
                        bb_controls.setVisibility(View.GONE);
                    if (b_controls != null)
                        b_controls.setVisibility(View.GONE);
                } else {
                    if (bb_controls != null)
                        bb_controls.setVisibility(View.VISIBLE);
                    if (m_controls != null)
                        m_controls.setVisibility(View.GONE);
                    if (pw_controls != null)
                        pw_controls.setVisibility(View.GONE);
                    if (mb_controls != null)
                        mb_controls.setVisibility(View.GONE);
                    if (pwb_controls != null)
                        pwb_controls.setVisibility(View.GONE);
                    if (b_controls != null)
                        b_controls.setVisibility(View.GONE);
                }
            }
        }
        return;
    }
}
