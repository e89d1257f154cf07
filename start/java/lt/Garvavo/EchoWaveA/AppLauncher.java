package lt.Garvavo.EchoWaveA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.host.DocumentsStandin;
import standin.host.GlSurfaceStandin;
import standin.host.VideoEncoderStandin;
import standin.probe.ProbeStandin;

/**
 * The start: runs MainActivity inside Robolectric through the usual lifecycle, plugs in the probe
 * stand-in, performs the actions given in -Dapp.actions, prints what the screen shows after each,
 * and writes a screenshot. GL does not run here, so the image area shows the overlay only. The
 * platform's video encoder and the log folder's documents provider are stand-ins too; the folder
 * prompt of the first start is answered with target/documents.
 *
 * <pre>
 * mvn -q test -Dtest=AppLauncher [-Dapp.probe=0x3445|0x343E|0x3443|0x3440[:PROBE_CODE]|none] [-Dapp.actions=...]
 *     [-Dapp.orientation=land]
 * </pre>
 * Actions, comma separated: wait:MS, click:ID_NAME, cmd:COMMAND_ID, press:TEXT (a shown button, the open
 * dialog's first), step:+|-, tap:X:Y, hold:X:Y:MS, drag:X1:Y1:X2:Y2, switch:ID_NAME, dialog:yes|no,
 * preset:ROW (selects a row of the open presets dialog), back, unplug, plug:PRODUCT_ID[:PROBE_CODE].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppLauncher {

    /**
     * Set once in start and read by every action, dump and screenshot.
     */
    private MainActivity activity;
    private ProbeStandin probe;

    @Test
    public void start() throws Exception {
        VideoEncoderStandin.register();
        // The landscape qualifier is set before the activity is built, so that build uses it.
        if ("land".equals(System.getProperty("app.orientation"))) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        GlSurfaceStandin surface = GlSurfaceStandin.create(activity.surfaceView);
        // Half a second lets the startup posts run, so the folder prompt is showing when it is
        // answered.
        run(500);
        answerDialog(true);
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(DocumentsStandin.register(new File("target/documents"))));
        }
        String probeId = System.getProperty("app.probe", "0x3445");
        if (!probeId.equals("none")) {
            // Prefixing "plug:" reuses the plug action's parsing, so "0x3445:54" becomes product
            // 0x3445 with code 54.
            plug(("plug:" + probeId).split(":"));
        }
        print("started");
        for (String action : System.getProperty("app.actions", "").split(",")) {
            // Empty items, such as the single one from an unset property or one from a doubled
            // comma, are skipped.
            if (!action.isEmpty()) {
                perform(action.split(":"));
                run(1500);
                // Up to 600 further 100 ms steps, about a minute, wait for a save to finish before
                // the dump.
                for (int i = 0; i < 600 && activity.saving; i++) {
                    run(100);
                }
                print(action);
            }
        }
        screenshot(new File(System.getProperty("app.screenshot", "target/screenshots/app.png")));
        surface.destroy();
        controller.pause().stop().destroy();
        if (probe != null) {
            probe.unplug();
        }
    }

    /** Runs the main looper for ms of real time, as the device's and worker threads post to it. */
    private static void run(long ms) throws InterruptedException {
        // The main looper is idled every 10 ms, so tasks posted from other threads run as they
        // arrive, and once more after the deadline; ms 0, as a tap passes, still gives that one
        // idle.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs the probe stand-in (product id, probe code 53 unless given) and lets the app set it up. */
    private void plug(String[] action) throws Exception {
        // Integer.decode accepts both "0x3445" and decimal ids; the probe code is parsed as
        // decimal only.
        probe = ProbeStandin.plug(activity, Integer.decode(action[1]), action.length > 2 ? Integer.parseInt(action[2]) : 53);
        // Attaching is announced through the system's own broadcast, limited to the app's package,
        // and 3 s of looper time let the app react.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, probe.device).setPackage(activity.getPackageName()));
        run(3000);
    }

    private void perform(String[] action) throws Exception {
        // action[0] is the verb and the later entries, already split on colons, are its arguments;
        // an unknown verb throws.
        switch (action[0]) {
            case "wait":
                run(Long.parseLong(action[1]));
                break;
            case "click":
                activity.findViewById(id(action[1])).performClick();
                break;
            case "cmd":
                // cmd clicks the first shown view, anywhere in the window, whose tag equals
                // COMMAND_ID.
                taggedButton(activity.getWindow().getDecorView(), action[1]).performClick();
                break;
            case "press":
                press(action[1]).performClick();
                break;
            case "step":
                activity.findViewById(action[1].equals("+") ? R.id.step_up_button_id : R.id.step_down_button_id).performClick();
                break;
            case "tap":
            case "hold":
                // A tap is a hold of 0 ms and a drag to its own point, so tap, hold and drag all
                // share touch.
                touch(Float.parseFloat(action[1]), Float.parseFloat(action[2]), Float.parseFloat(action[1]), Float.parseFloat(action[2]),
                        action[0].equals("hold") ? Long.parseLong(action[3]) : 0);
                break;
            case "drag":
                touch(Float.parseFloat(action[1]), Float.parseFloat(action[2]), Float.parseFloat(action[3]), Float.parseFloat(action[4]), 0);
                break;
            case "switch": {
                // Flipping the checked state fires the option's change listener, as a user toggle
                // would.
                CompoundButton option = activity.optionsView.findViewById(id(action[1]));
                option.setChecked(!option.isChecked());
                break;
            }
            case "dialog":
                answerDialog(action[1].equals("yes"));
                break;
            case "preset": {
                ViewGroup rows = activity.presetsView.findViewById(R.id.presets_layout_id);
                ((ViewGroup) rows.getChildAt(Integer.parseInt(action[1]))).getChildAt(0).performClick();
                break;
            }
            case "back":
                activity.onBackPressed();
                break;
            case "unplug":
                activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                        .putExtra(UsbManager.EXTRA_DEVICE, probe.device).setPackage(activity.getPackageName()));
                run(500);
                probe.unplug();
                probe = null;
                break;
            case "plug":
                plug(action);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action[0]);
        }
    }

    private static int id(String name) throws Exception {
        // Looks the name up on the generated R.id class by reflection, so an unknown name throws
        // NoSuchFieldException.
        return R.id.class.getField(name).getInt(null);
    }

    /**
     * Depth-first search in which only leaves are compared by tag, and a match inside a hidden
     * group is passed over because the result must be shown.
     */
    private static View taggedButton(View view, String tag) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = taggedButton(((ViewGroup) view).getChildAt(i), tag);
                if (found != null && found.isShown()) {
                    return found;
                }
            }
            return null;
        }
        return tag.equals(view.getTag()) ? view : null;
    }

    /** The shown button whose text is TEXT, else starts with it; the open dialog's before the screen's. */
    private View press(String text) {
        // Exact matches beat prefix matches within each root, and any dialog match beats the
        // screen. With no dialog open, the null root yields no buttons.
        Dialog dialog = openDialog();
        for (View root : new View[]{dialog != null ? dialog.getWindow().getDecorView() : null,
                activity.getWindow().getDecorView()}) {
            List<Button> buttons = new ArrayList<>();
            buttons(root, buttons);
            for (boolean exact : new boolean[]{true, false}) {
                for (Button button : buttons) {
                    String label = label(button);
                    if (exact ? label.equals(text) : label.startsWith(text)) {
                        return button;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no shown button " + text);
    }

    /** A touch on the image: down, held for hold ms, ten moves to (x2, y2), up. */
    private void touch(float x1, float y1, float x2, float y2, long hold) throws InterruptedException {
        View view = activity.surfaceView;
        // All events share the down time. Event times advance by the hold plus 20 ms per move, and
        // the up comes at hold + 240 ms, 40 ms after the tenth move.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        run(hold);
        for (int i = 1; i <= 10; i++) {
            // Move i lies at fraction i / 10 of the way, so the tenth lands exactly on (x2, y2).
            float f = i / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + hold + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0));
            run(20);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + hold + 240, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** The dialog on top: the last shown that is still showing, or null. */
    private static Dialog openDialog() {
        // Later dialogs in the shown list replace earlier ones, so the last one still showing
        // wins.
        Dialog open = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            open = dialog.isShowing() ? dialog : open;
        }
        return open;
    }

    private static void answerDialog(boolean yes) {
        Dialog dialog = openDialog();
        // Anything but an AlertDialog, or no dialog at all, is left alone; idling lets the click's
        // effects run before the next step.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What the screen shows: mode, probe, freeze state, frame counts, measurements, the image's TGC, zoom, M and PW
     * lines, PW gate and correction angle, a MicrUs probe's scan configuration, the open dialog and the
     * visible button texts.
     */
    private void print(String after) {
        StringBuilder text = new StringBuilder("== after ").append(after).append('\n');
        // With no probe, the line tells whether the no-device view is shown; otherwise it gives
        // the name of the probe's code and the driver class.
        text.append("probe: ").append(activity.probeDevice == null ? "none (no-device view "
                + (activity.findViewById(R.id.no_device_view_id).isShown() ? "shown" : "hidden") + ")"
                : activity.probeDevice.getProbeName(activity.probeDevice.getProbeCode(false))
                + " code " + activity.probeDevice.getProbeCode(false) + " via " + activity.probeDevice.getClass().getSimpleName()).append('\n');
        text.append("mode: ").append(activity.currentMode).append(activity.frozen ? " frozen" : " live")
                .append(", B frames rendered: ").append(activity.renderer.frameCounter.get())
                .append(", M image pixels lit: ").append(lit(activity.toneProcessor.frameBuffer))
                .append(", PW spectrum pixels lit: ").append(lit(activity.usgProcPW.frameBuffer))
                .append(", FPS label: '").append(activity.fpsView.text).append("'\n");
        text.append("recording: ").append(activity.recording ? "on" : "off").append(", ").append(activity.chunkSerial)
                .append(" frames recorded");
        if (activity.videoFile != null && activity.videoFile.exists()) {
            text.append(", saved ").append(activity.videoFile.getName()).append(" (").append(activity.videoFile.length())
                    .append(" bytes, ").append(activity.framesSaved).append(" frames)");
        }
        // The log is read from target/documents, the folder start gave the picker, and a missing
        // file reads as 0 bytes.
        File log = new File("target/documents/EchoWaveA/log.txt");
        text.append("\nlog: ").append(log.getPath()).append(" (").append(log.length()).append(" bytes)\n");
        text.append("measurements: ").append(overlayTexts()).append('\n');
        UsgSurfaceView view = activity.surfaceView;
        text.append("image: ").append(view.getWidth()).append('x').append(view.getHeight())
                .append(", TGC: ").append(activity.probeDevice == null ? "none" : Arrays.toString(activity.probeDevice.getTgcArray()))
                .append(", B zoom: ").append(view.zoom).append(", M line: ").append(view.mLineIndex)
                .append(", PW line: ").append(view.pwLineIndex).append(", gate: start ").append(view.pwGateStart)
                .append(" size ").append(view.pwGateSize).append(", correction angle: ").append(view.correctionAngle)
                .append(", active command: ").append(view.command).append('\n');
        if (activity.pwDevice != null) {
            text.append("MicrUs scan configuration sent: ").append(Arrays.toString(activity.pwDevice.scanConfig)).append('\n');
        }
        text.append("presets: ").append(activity.presetNames).append(", selected ").append(activity.presetIndex)
                .append("\noptions: ").append(new java.util.TreeMap<>(activity.getSharedPreferences("EWA", 0).getAll()))
                .append(activity.isFinishing() ? "\nthe program has quit" : "").append('\n');
        Dialog dialog = openDialog();
        if (dialog instanceof AlertDialog) {
            text.append("dialog: '").append(shadowOf((AlertDialog) dialog).getMessage()).append("' ");
            appendButtons(dialog.getWindow().getDecorView(), text);
            text.append('\n');
        }
        text.append("buttons: ");
        appendButtons(activity.getWindow().getDecorView(), text);
        System.out.println(text.append('\n'));
    }

    /** The measurement results the overlay writes on the image ("1: 40.2 mm"). */
    private List<String> overlayTexts() {
        List<String> texts = new ArrayList<>();
        // A 1x1 bitmap is enough because drawText is overridden to collect only the "number: "
        // results, not to draw.
        activity.surfaceView.drawFrames(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.matches("\\d+: .*")) {
                    texts.add(text);
                }
            }
        }, new Paint());
        return texts;
    }

    private static int lit(byte[] image) {
        int count = 0;
        // Counts the nonzero bytes; a null image counts as 0.
        for (int i = 0; image != null && i < image.length; i++) {
            count += image[i] != 0 ? 1 : 0;
        }
        return count;
    }

    private static void appendButtons(View root, StringBuilder text) {
        List<Button> buttons = new ArrayList<>();
        buttons(root, buttons);
        for (Button button : buttons) {
            text.append('[').append(label(button)).append("] ");
        }
    }

    /** The shown buttons under view, in layout order. */
    private static void buttons(View view, List<Button> buttons) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), buttons);
            }
        } else if (view instanceof Button && view.isShown()) {
            buttons.add((Button) view);
        }
    }

    private static String label(Button button) {
        // CRLF in two-line button texts becomes a space, so each label prints on one line and
        // press can match it.
        return button.getText().toString().replace("\r\n", " ");
    }

    private void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Drawing the decor view leaves out the GL layer, so the overlay bitmap is drawn on top at
        // the surface view's window position.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Bitmap overlay = activity.renderer.overlayBitmap;
        if (overlay != null) {
            int[] at = new int[2];
            activity.surfaceView.getLocationInWindow(at);
            canvas.drawBitmap(overlay, at[0], at[1], null);
        }
        // The screenshot folder is created when missing, and the file is overwritten on each run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
