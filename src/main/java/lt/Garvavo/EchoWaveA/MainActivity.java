/*
 * Ties a USB ultrasound probe driver to three image processors and a GL renderer, and routes every
 * button, gesture and broadcast between them. Probe frames arrive on the driver's thread in
 * onScanData: B frames are copied into a shared buffer for a worker thread, M and PW frames go
 * straight to their processors, and while recording every frame is also appended to a cine ring
 * buffer. Clicks and surface gestures change values on the probe or the processors, then repaint
 * button texts through tasks posted to the UI thread. Three background threads share volatile
 * running flags and the static lastActivityTime, which every user action resets.
 */
package lt.Garvavo.EchoWaveA;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.activity.NumberUtils;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import app.render.ActivityHost;
import app.render.DeviceListener;
import app.render.InstinctCDevice;
import app.render.MicrUsDevice;
import app.render.ProbeDevice;
import app.render.UltrasoundDevice;
import app.render.UltrasoundDevice2;
import app.render.UsgFrameProcessor;
import app.render.UsgGlRenderer;
import app.render.UsgSettings;
import app.ui.ActivityTask;
import app.ui.AppLog;
import app.ui.CrashHandler;
import app.ui.DialogClickHandler;
import app.ui.EmptyClickListener;
import app.ui.InputEventAdapter;
import app.ui.MainActivityTask;
import app.ui.ModeChangeTask;
import app.ui.OptionsDismissListener;
import app.ui.PanelVisibilityUpdater;
import app.ui.PresetDialogClick;
import app.ui.PressedBackgroundListener;
import app.ui.ResultCallbackAdapter;
import app.ui.ScanCompletedListener;
import app.ui.SettingsSwitchListener;
import app.ui.ToastRunnable;
import app.ui.ToggleSettingsListener;
import app.ui.UiTask;
import lt.Garvavo.UsgfA.UsgProcBImp;
import lt.Garvavo.UsgfA.UsgProcPWImp;

/**
 * Main screen: the image view, the mode buttons and the B, M and PW control panels. It owns the
 * probe driver, the processors and the renderer, joins them, and is the listener of all of them.
 */
public class MainActivity extends Activity implements DeviceListener, ActivityHost {

    // ---- core
    public static MainActivity instance;
    public static Context messageTarget;
    public static boolean quitting;
    public SharedPreferences preferences;

    // ---- device
    public ProbeDevice probeDevice;
    public MicrUsDevice pwDevice;
    public UsbDevice deviceContext;
    public ProbeConnection probeConnection;
    /**
     * True until openProbe succeeds and again after closeProbe; updateStatusBar shows or hides the
     * no-device view from it.
     */
    public boolean noDevice = true;
    public DeviceReceiver deviceReceiver;
    /**
     * Action of the permission-result broadcast; the pending intent is limited to this package,
     * and the receiver listens for it together with the attach and detach actions.
     */
    public static final String ACTION_USB_PERMISSION = "lt.Garvavo.EchoWaveA.USB_PERMISSION";

    // ---- processors and view
    public UsgGlRenderer renderer;
    public UsgProcBImp usgProcB;
    public UsgFrameProcessor toneProcessor;
    public UsgProcPWImp usgProcPW;
    public UsgSurfaceView surfaceView;
    public UsgSettings usgSettings;
    public InfoTextView fpsView;
    public ProgressRingView progressView;
    public ProgressRingView cineProgressView;
    public static boolean uiUpdatesSuspended;
    public static boolean overlayHidden;

    // ---- B frames and auto optimisation
    public Thread usgProcBThread;
    /**
     * The B worker loop runs while this is true; onDestroy clears it and then interrupts the
     * thread.
     */
    public volatile boolean usgProcBThreadRunning;
    /**
     * Counts B frames stored since the consumer last took one; it is incremented on the probe's
     * thread in onScanData.
     */
    public volatile int pendingBFrames;
    /**
     * Latest B frame, reused while its size stays the same, so an unread frame is overwritten by
     * the newest one.
     */
    public byte[] bFrameData;
    /**
     * frameWidth and frameHeight are the B image in view pixels; rawFrameWidth and rawFrameHeight
     * are lines and samples per line of the probe data, with a width of 0 meaning no line count is
     * known yet.
     */
    public int frameWidth, frameHeight, rawFrameWidth, rawFrameHeight;
    public int optimizeStep;
    public int selectedBeamIndex;
    public boolean autoOptimizing;
    public boolean optimizationDone = true;
    public boolean renderingPaused;
    public long lastOptimizeTime;
    public int[] savedSettings;
    public int frequencyIndex, depthIndex;
    public int zoomLevel = 1;
    public boolean zoomed, panned;

    // ---- probe, scanning and freeze
    public int procMode;
    public boolean frozen;
    public boolean scanningActive;
    public boolean restartPending;
    public int pendingValue = -1;
    /**
     * applyStoredOptions freezes the probe once when this equals 1 and then resets it to 0.
     */
    public long freezeOnStartup;

    // ---- modes and panels
    public int currentMode = 1;
    public int previousMode = 1;
    public int requestedMode = -1;
    public int panelMode;

    // ---- frame rate
    public Thread fpsThread;
    public volatile boolean fpsThreadRunning;
    public int currentFps, shownFps, targetFps;
    public long fpsCurrentFrames, fpsLastFrames;
    public long fpsCurrentTime, fpsLastTime;
    public int fpsLayoutPasses;
    /**
     * 1 makes updateIndicators show the frame-rate label.
     */
    public int showUltrasoundFrameRate;

    // ---- idle and auto-freeze
    public static long lastActivityTime;
    public Thread idleThread;
    public volatile boolean idleThreadRunning;
    public int idleTimeoutMinutes = 5;
    public int autoFreeze = 1;
    public int freezePowerSaving;
    public boolean controlsEnabled = true;

    // ---- command values (one field per value shown on a button)
    public int frequency, command4Value, command5Value, kernelType, rejectThreshold = 5, command11Level = 1;
    public int gammaPercent = 100, brightness, command14Value, blackLevel, command24Level = 1;
    public int contrastPercent = 100, brightnessSetting, command27Value;
    public int command37Value, command38Value, command39Value, command40Value, command41Value, command44Value;
    public int pwLowFrequency, pwHighFrequency, pwVolume, scanSpeed, command47Level = 1, level;
    public static int maxCommand11Level = 7;
    /**
     * Probe TGC values as read by applyProcSettings and reloadParams; refreshVga scales them to
     * percent for the view.
     */
    public int[] crudeVga;
    /**
     * PW gate packed as the size in the upper 16 bits and the start in the lower 16; the gate
     * commands and the settings proxy's flush both write it.
     */
    public int frameValue;

    // ---- PW read-back
    public int baseline = 128, pwScale, pwRangeValue, altRangeValue, pwGain, pwLevel = 127;
    /**
     * Raised by onPwAutoClick while the automatic PW results are still outstanding.
     */
    public boolean pwGainPending, pwRangePending;

    // ---- options
    public View optionsView;
    public Dialog optionsDialog;
    public int gpuSpeckleReduction, fixScanDirection, serviceMode, dacScanlines = 16, temperatureMode = 1;
    /**
     * loadPreferences sets this to 17 in service mode and to 16 otherwise.
     */
    public static int maxScanlines = 16;
    public static int startAppOnDeviceConnection;
    public int lineDensity, lineDensityMode, lineDensityPreset, previousScanLines = -1;
    public Rect scanArea;

    // ---- presets
    public View presetsView;
    public Dialog presetsDialog;
    /**
     * Preset names in display order; saveState stores them as one newline-joined string, and each
     * preset's values sit under its own preset_<name> key.
     */
    public List<String> presetNames = new ArrayList<>();
    /**
     * presetIndex is the preset applyPreset reads, with -1 for none; pendingPreset holds a pick
     * from the dialog until selectPreset or resetPreset clears it.
     */
    public int presetIndex;
    public int pendingPreset = -1;

    // ---- recording and saving
    public byte[] recordingBuffer;
    public int recordingLength;
    /**
     * Per-slot frame metadata: a serial number (-1 for an empty slot), the first and last byte in
     * the buffer, the frame type, and the capture time in nanoseconds.
     */
    public int[] chunkNumbers, chunkStarts, chunkEnds, chunkTypes;
    public long[] chunkTimes;
    /**
     * nextChunk is the slot the next frame takes, chunkSerial is the last serial handed out, and
     * recordingWritePos is the byte where the next frame starts.
     */
    public int chunkCount, nextChunk, chunkSerial, recordingWritePos;
    public int framesToSave, framesSaved;
    public boolean saveCancelled, saving, recording, recordingVideo, recordingCine;
    /**
     * 1 makes the record button hold-to-record, so onRecordClick ignores taps in that mode.
     */
    public int recordButtonMode;
    public int frameRate, outputWidth, outputHeight;
    public static boolean storagePermissionGranted;
    public ActivityResultLauncher<Intent> folderPickerLauncher;
    public File videoFile;
    /**
     * The encoder and muxer exist only between startVideo and releaseVideo.
     */
    private MediaCodec videoEncoder;
    private MediaMuxer videoMuxer;
    /**
     * Stays -1 until the encoder reports its output format and the muxer track is added.
     */
    private int videoTrack = -1;
    private boolean muxerStarted;
    /**
     * While a save runs, this is the only thread whose frames onScanData accepts.
     */
    private Thread saveThread;

    /** What DialogClickHandler 0 stops before the probe is closed: the probe's scanning. */
    public final class ProbeConnection {
        /**
         * Scanning is stopped through a freeze; the driver itself stays open.
         */
        public void stop() {
            stopScanning();
        }
    }

    /** USB attach, detach and permission broadcasts; attach work runs as DispatchTask task 8. */
    public final class DeviceReceiver extends BroadcastReceiver {
        public final MainActivity owner = MainActivity.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // For the permission result, the device extra is the one the request named,
                // because requestPermission fills it into the mutable pending intent.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Only the probe this activity opened is closed, so another USB device leaving
                    // is ignored; devices are compared by name because each broadcast carries its
                    // own UsbDevice object.
                    if (device != null && deviceContext != null && device.getDeviceName().equals(deviceContext.getDeviceName())) {
                        closeProbe();
                    }
                } else if (device != null && probeDevice == null) {
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    if (usbManager.hasPermission(device)) {
                        openProbe(device);
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // FLAG_MUTABLE lets the system add the device and grant extras to the
                        // intent, and setPackage keeps the broadcast inside this app.
                        usbManager.requestPermission(device, android.app.PendingIntent.getBroadcast(owner, 0,
                                new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), android.app.PendingIntent.FLAG_MUTABLE));
                    }
                }
            } catch (Exception e) {
                // Exceptions are logged rather than thrown, so a failed attach or detach does not
                // reach the framework.
                AppLog.logError("MainActivity.DeviceReceiver", e, true);
            }
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set before anything else so static helpers such as updateSharedState and
        // deletePreset can reach this activity; onDestroy clears it only while it still points
        // here.
        instance = this;
        messageTarget = this;
        quitting = false;
        // The crash handler is installed before any thread starts, and as the default handler it
        // also covers the worker threads created below.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Preferences must be read before the attach check, because that check uses
        // start_app_on_device_connection.
        loadPreferences();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction()) && startAppOnDeviceConnection != 1) {
            // Started by a probe being plugged in, which the options say not to do.
            finish();
            return;
        }
        // On API 30 and up, a log folder picked earlier is reopened; if none is stored,
        // askLogFolder runs at the end of onCreate.
        String logTree = preferences.getString("log_tree_uri", null);
        if (Build.VERSION.SDK_INT >= 30 && logTree != null) {
            AppLog.logStorage = o0.c.fromTreeUri(this, Uri.parse(logTree));
        }
        AppLog.trimLog();
        AppLog.writeLog(true, true, "Program started.");
        // A minimal launcher that sends the intent through startActivityForResult with request 4,
        // which onActivityResult routes to InputEventAdapter; unregister does nothing.
        folderPickerLauncher = new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent intent, ActivityOptionsCompat options) {
                startActivityForResult(intent, 4);
            }

            @Override
            public void unregister() {
            }

            @Override
            public ActivityResultContract<Intent, ?> getContract() {
                return new ActivityResultContracts.StartActivityForResult();
            }
        };
        // The layout must be set before findViewById and wireControls, which look up views in it.
        setContentView(R.layout.activity_main);
        surfaceView = findViewById(R.id.usg_surface_view_id);
        fpsView = findViewById(R.id.fps_view_id);
        progressView = findViewById(R.id.recording_progress_id);
        cineProgressView = findViewById(R.id.cine_progress_id);
        wireControls();

        // Each processor receives the renderer, and the renderer then receives the processors as
        // its B, M and PW sources and this activity as its host, so the links run both ways.
        renderer = new UsgGlRenderer();
        usgProcB = new UsgProcBImp(renderer);
        toneProcessor = new UsgFrameProcessor(renderer);
        usgProcPW = new UsgProcPWImp(renderer);
        renderer.bModeSource = usgProcB;
        renderer.mModeSource = toneProcessor;
        renderer.pwModeSource = usgProcPW;
        renderer.host = this;
        usgProcB.activity = this;
        toneProcessor.activity = this;
        usgProcPW.listener = this;
        // A proxy that holds the PW gate value; see createPwGateSettings.
        usgSettings = createPwGateSettings();
        // The view may be missing from the layout, and every later use checks surfaceView for
        // null.
        if (surfaceView != null) {
            surfaceView.setUsgProc(renderer);
            surfaceView.setUsgProcB(usgProcB);
            surfaceView.setUsgProcM(toneProcessor);
            surfaceView.setUsgProcPW(usgProcPW);
            surfaceView.setScanState(currentMode);
        }

        deviceReceiver = new DeviceReceiver();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From API 33 the receiver's export state is given explicitly; exported lets the system's
        // USB broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(deviceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(deviceReceiver, filter);
        }

        // Each running flag is raised before its thread starts, so the loop sees it set on its
        // first check.
        usgProcBThreadRunning = true;
        usgProcBThread = new Thread(new UiTask(this, 5), "UsgProcBThread");
        usgProcBThread.start();
        fpsThreadRunning = true;
        fpsThread = new Thread(new MainActivityTask(this, 7), "FpsThread");
        fpsThread.start();
        startIdleTimer();
        runOnUiThread(new MainActivityTask(this, 1));
        refreshPanels();
        // API 30 and up logs into a picked folder, so the user is asked for one when none is
        // stored; older versions need the write permission, requested with code 1, and
        // onRequestPermissionsResult stores the answer.
        if (Build.VERSION.SDK_INT >= 30 && logTree == null) {
            askLogFolder();
        } else if (Build.VERSION.SDK_INT < 30) {
            storagePermissionGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!storagePermissionGranted) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /** Reads every key the option switches and the presets write in preferences "EWA". */
    private void loadPreferences() {
        preferences = getSharedPreferences("EWA", 0);
        panelMode = preferences.getInt("show_all_scanning_controls", 0);
        gpuSpeckleReduction = preferences.getInt("gpu_speckle_reduction", 0);
        fixScanDirection = preferences.getInt("fix_scan_direction", 0);
        serviceMode = preferences.getInt("service_mode", 0);
        // Service mode allows one more scan-line count than normal.
        maxScanlines = serviceMode == 1 ? 17 : 16;
        autoFreeze = preferences.getInt("use_auto_freeze", 1);
        showUltrasoundFrameRate = preferences.getInt("show_ultrasound_frame_rate", 0);
        temperatureMode = preferences.getInt("temperature_optimization_mode", 1);
        startAppOnDeviceConnection = preferences.getInt("start_app_on_device_connection", 0);
        freezePowerSaving = preferences.getInt("on_freeze_power_saving_mode", 0);
        // An empty stored string splits into one empty name, which is then removed, giving an
        // empty list; List.remove drops only the first empty entry.
        presetNames = new ArrayList<>(Arrays.asList(preferences.getString("presets", "").split("\n")));
        presetNames.remove("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen counts as activity, so the idle count starts again.
        lastActivityTime = nowMillis();
        if (surfaceView != null) {
            surfaceView.onResume();
        }
        // With no open probe, the first USB device the app already has permission for is opened;
        // nothing filters by product here, so an id openProbe does not list goes to its default
        // branch.
        if (probeDevice == null) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (usbManager.hasPermission(device)) {
                    openProbe(device);
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        // Presets are written on every pause, so a process killed in the background keeps them.
        saveState();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // onCreate can finish before it registers the receiver, and unregisterReceiver throws
            // for a receiver that was never registered, hence the empty catch.
            unregisterReceiver(deviceReceiver);
        } catch (Exception ignored) {
        }
        // The flags drop before the interrupts, so each loop ends whether it is waiting or about
        // to check its flag.
        usgProcBThreadRunning = false;
        fpsThreadRunning = false;
        stopIdleTimer();
        for (Thread thread : new Thread[]{usgProcBThread, fpsThread}) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        releaseProbe();
        // Another instance may already hold the static handle, so it is cleared only if it is
        // still this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks the same quit question as the quit button instead of leaving at once.
        onQuitClick(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4 is the folder picker; request 3 maps to adapter type 1, and every other code
        // maps to type 0.
        if (requestCode == 4) {
            new InputEventAdapter(this, 0).onActivityResult(new ActivityResult(resultCode, data));
        } else {
            new ResultCallbackAdapter(requestCode == 3 ? 1 : 0, this).onActivityResult(new ActivityResult(resultCode, data));
        }
    }

    /** Request 4 is the log folder picked on API 30 and up; it is kept for the next start. */
    public void handleResult(int request, int resultCode, Intent data) {
        // Anything other than an OK result that carries a URI is ignored.
        if (request == 4 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            try {
                // The persistable grant lets the folder be used after a restart; if the provider
                // refuses it, the URI is still stored.
                getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            // commit writes synchronously, so the URI is stored before logging switches to the
            // folder.
            preferences.edit().putString("log_tree_uri", tree.toString()).commit();
            AppLog.logStorage = o0.c.fromTreeUri(this, tree);
            AppLog.writeLog(true, true, "Log folder: " + tree);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, and an empty array, as from a cancelled request, reads as
        // denied.
        storagePermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /** Writes the trace's end mark and ends the program (CrashHandler has logged the trace). */
    public void handleCrash() {
        AppLog.writeLog(true, true, "Program terminated after an unhandled exception.");
        releaseProbe();
        // finishAffinity closes the task's activities, then the process is killed so that no
        // thread keeps running after the crash.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Keeps the settings the next start restores. */
    public void saveState() {
        // Can be reached through updateSharedState before loadPreferences has run; in that case
        // there is nothing to save.
        if (preferences == null) {
            return;
        }
        // Only the name list is written here; each preset's values are written by savePreset when
        // it is stored.
        preferences.edit()
                .putString("presets", String.join("\n", presetNames))
                .commit();
    }

    public void closeProgram() {
        AppLog.writeLog(true, true, "Program closed.");
        finish();
    }

    // ---- probe attach and detach

    /** Picks the driver by product id, opens it with this activity as listener (DispatchTask task 8). */
    public void openProbe(UsbDevice device) {
        try {
            // rawFrameWidth goes back to 0, so the first B frame from this probe sets the line
            // count anew in onScanData.
            deviceContext = device;
            rawFrameWidth = 0;
            // Three product ids select their own driver; every other device gets MicrUsDevice,
            // which is also the only driver stored in pwDevice, so the PW controls work only with
            // it.
            switch (device.getProductId()) {
                case 0x3445:
                    probeDevice = new UltrasoundDevice(this);
                    break;
                case 0x343E:
                    probeDevice = new UltrasoundDevice2(this);
                    break;
                case 0x3443:
                    probeDevice = new InstinctCDevice(this);
                    break;
                default:
                    pwDevice = new MicrUsDevice(this);
                    probeDevice = pwDevice;
                    break;
            }
            probeDevice.setListener(this);
            probeConnection = new ProbeConnection();
            noDevice = false;
            showNoDeviceView(false);
            AppLog.writeLog(true, true, "Probe attached: " + device.getProductName());
            // The wait image shows while the probe is opened and programmed.
            runOnUiThread(new UiTask(this, 0));
            // This is queued after the wait image, so the image is already up when the open
            // starts, and the MainActivityTask refreshes below run only after the open has
            // returned.
            runOnUiThread(new androidx.activity.DispatchTask(8, deviceReceiver));
            runOnUiThread(new MainActivityTask(this, 0));
            runOnUiThread(new MainActivityTask(this, 1));
            runOnUiThread(new MainActivityTask(this, 3));
        } catch (Exception e) {
            AppLog.logError("MainActivity.OpenProbe", e, true);
        }
    }

    /** Detach: stops and releases the driver and shows the no-device view. */
    public void closeProbe() {
        AppLog.writeLog(true, true, "Probe detached.");
        releaseProbe();
        // noDevice is set after the release, so the refresh tasks queued next show the no-device
        // state.
        noDevice = true;
        runOnUiThread(new MainActivityTask(this, 1));
        runOnUiThread(new MainActivityTask(this, 3));
    }

    private void releaseProbe() {
        // The fields are cleared before the driver is released, so code that checks probeDevice
        // stops using it first; if the release fails, the error is logged and the fields stay
        // cleared.
        ProbeDevice device = probeDevice;
        probeDevice = null;
        pwDevice = null;
        probeConnection = null;
        deviceContext = null;
        scanningActive = false;
        if (device != null) {
            try {
                device.releaseDevice();
            } catch (Exception e) {
                AppLog.logError("MainActivity.ReleaseProbe", e, true);
            }
        }
    }

    public void showNoDeviceView(boolean show) {
        View view = findViewById(R.id.no_device_view_id);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** MainActivityTask 3: the device came or went; redraw what depends on it. */
    public static void onDeviceStateChanged(MainActivity activity) {
        activity.refreshControls();
        activity.refreshPanels();
    }

    // ---- listener of the drivers and processors

    /** One frame from the probe: type 1 B, 2 M, 4 PW, 8 PW audio. Runs on the device's thread. */
    public void onScanData(byte[] data, int offset, int type) {
        // While saving, the save thread replays recorded frames through this method, and live
        // frames from the probe's thread are dropped so they cannot mix in.
        if (saving && Thread.currentThread() != saveThread) {
            // While a recording is saved its frames are replayed; the probe's would overwrite them.
            return;
        }
        try {
            // Replayed frames are never recorded again; recordChunk leaves out type 8.
            if (recording && !saving) {
                recordChunk(data, offset, type);
            }
            switch (type) {
                case 1: {
                    // Example: with 512 samples per line, 64*512+100 bytes gives 64 lines; the 100
                    // spare bytes are cut off, and the new line count reaches the processors
                    // through applyProcSettings on the UI thread.
                    int length = data.length - offset;
                    // With no known line length yet, or less than one line of data, the frame is
                    // dropped.
                    if (rawFrameHeight <= 0 || length < rawFrameHeight) {
                        return;
                    }
                    if (length != rawFrameWidth * rawFrameHeight) {
                        // The view area sends fewer lines than the probe has beams.
                        rawFrameWidth = length / rawFrameHeight;
                        length = rawFrameWidth * rawFrameHeight;
                        runOnUiThread(this::applyProcSettings);
                    }
                    // A new array is made only when the size changes, so the consumer can see a
                    // frame replaced before it is read.
                    byte[] frame = bFrameData;
                    if (frame == null || frame.length != length) {
                        frame = new byte[length];
                    }
                    System.arraycopy(data, offset, frame, 0, length);
                    bFrameData = frame;
                    pendingBFrames++;
                    // Only B frames count toward targetFps.
                    countDeliveredFrame();
                    break;
                }
                case 2:
                    if (toneProcessor != null) {
                        // A copy is made only for a nonzero offset, so the processor always gets
                        // an array that starts at the frame.
                        toneProcessor.processFrameData(offset == 0 ? data : Arrays.copyOfRange(data, offset, data.length));
                    }
                    break;
                case 4:
                    if (usgProcPW != null) {
                        // The PW processor receives only the extracted spectra, not the whole
                        // records.
                        usgProcPW.processFrameData(pwSpectra(data, offset));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLog.logError("MainActivity.OnScanData", e, false);
        }
    }

    /** The 256-byte spectra of the 504-byte PW records (248 bytes of header and sound first). */
    private static byte[] pwSpectra(byte[] data, int offset) {
        // Only whole records count: 1100 bytes after the offset give 2 records and 512 spectrum
        // bytes, and the 92 trailing bytes are ignored.
        int lines = (data.length - offset) / 504;
        byte[] spectra = new byte[lines * 256];
        for (int line = 0; line < lines; line++) {
            System.arraycopy(data, offset + line * 504 + 248, spectra, line * 256, 256);
        }
        return spectra;
    }

    /** Device messages (100 init done, 200 preset, 400-403 PW read-backs) go to ActivityTask 3. */
    public void onInitProgress(int id) {
        runOnUiThread(new ActivityTask(this, id, 3));
        if (id == 100) {
            // Posting to the main looper puts this after the ActivityTask above whatever thread
            // calls in: from the UI thread runOnUiThread runs at once, and from another thread
            // both are queued in order.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(this::applyStoredOptions);
        }
    }

    /** After the probe's initialisation: the stored options reach it, and "freeze on startup" freezes it once. */
    private void applyStoredOptions() {
        if (probeDevice != null) {
            // Region 102 carries the fix-scan-direction option to the probe.
            probeDevice.setRegion(102, fixScanDirection);
        }
        applyGpuSpeckleReduction(gpuSpeckleReduction);
        // The check on 1 and the reset to 0 make the startup freeze happen once, even if
        // initialisation reports 100 again.
        if (freezeOnStartup == 1L) {
            freezeOnStartup = 0L;
            setFrozen(true);
        }
    }

    public void onProbeCodeChanged(int code) {
        runOnUiThread(new ModeChangeTask(this, code, 0));
    }

    // ---- probe settings and image geometry

    /** The probe code decides the processing mode (speckle tables, optimisation targets). */
    public void applyProcMode(int probeCode) {
        procMode = probeCode;
    }

    /** Reads the probe's geometry and values and hands them to the processors and the view. */
    public void applyProcSettings() {
        ProbeDevice device = probeDevice;
        if (device == null) {
            return;
        }
        try {
            int beams = device.getNumBeams();
            int samples = device.getSamplesPerLine();
            // The frame-derived line count is kept only while rawFrameHeight still matches the
            // probe's samples per line; otherwise the beam count is used. Example: 128 beams, 512
            // samples and 96-line frames keep 96, but a change to 1024 samples resets it to 128
            // until the next frame recomputes it.
            int lines = rawFrameWidth > 0 && rawFrameHeight == samples ? rawFrameWidth : beams;
            rawFrameWidth = lines;
            rawFrameHeight = samples;
            frequency = device.getFrequency();
            crudeVga = device.getTgcArray();
            level = device.getGain();
            lineDensity = device.getLinesDensity();
            if (usgProcB != null) {
                usgProcB.setBeamGeometry(currentMode, device.getProbeType(), device.getElementCount(),
                        (float) device.getScanAngle(), (float) device.getPitch(), (float) device.getDepthExact(),
                        beams, lines, samples, usgProcB.invertFlag);
                // The processor gets its own copy of the TGC array, so later changes to crudeVga
                // do not reach it.
                usgProcB.tgcLevels = crudeVga == null ? null : Arrays.copyOf(crudeVga, crudeVga.length);
                usgProcB.currentGain = device.getGain();
                usgProcB.currentDynamicRange = device.getDynamicRange();
            }
            if (surfaceView != null) {
                surfaceView.focusDepth = device.getFocus();
            }
            // Panel sizes and the TGC display depend on the values just read, so they are redone
            // after them.
            onPanelRectsChanged();
            refreshVga();
        } catch (Exception e) {
            AppLog.logError("MainActivity.ApplyProcSettings", e, true);
        }
    }

    // ---- scanning and freeze

    /** Freezes or runs the probe; with power saving on, the probe lowers its power while frozen. */
    public void setFrozen(boolean freeze) {
        // frozen is set first, so the view and toolbar follow the request even with no probe open.
        frozen = freeze;
        if (probeDevice != null) {
            // The power-saving option is sent before the freeze or run command, and only when the
            // probe's calibration value 101 is not -999999.
            if (probeDevice.getCalibrationValue(101) != -999999) {
                probeDevice.setRegion(101, freezePowerSaving);
            }
            probeDevice.freezeRun(freeze);
        }
        // Unfreezing restarts the idle count, so an auto-freeze cannot hit a probe that has just
        // started.
        if (!freeze) {
            lastActivityTime = nowMillis();
        }
        updateFreeze(freeze);
    }

    public void updateFreeze(boolean freeze) {
        // Scanning counts as active only with an open probe that is not frozen; an idle thread
        // that was stopped (the options dialog stops it) starts again here.
        scanningActive = probeDevice != null && !freeze;
        if (scanningActive && idleThread == null) {
            startIdleTimer();
        }
        if (surfaceView != null) {
            surfaceView.frozen = freeze;
            surfaceView.usgUpdateOverlay();
        }
        Button freezeButton = findViewById(R.id.freeze_button_id);
        if (freezeButton != null) {
            // The button names the action it will take, so it reads Run while frozen.
            freezeButton.setText(freeze ? R.string.run : R.string.freeze);
        }
        runOnUiThread(new UiTask(this, 7));
    }

    public void stopScanning() {
        // The probe stays open, and only its scanning is frozen.
        scanningActive = false;
        if (probeDevice != null) {
            probeDevice.freezeRun(true);
        }
    }

    /** Re-reads the probe's settings before a restart (a probe that reports no lines). */
    public void reinitializeScanning(boolean resetProcessors) {
        applyProcSettings();
        if (resetProcessors) {
            // Resetting clears the M trace and the PW spectrum, which were built for the old
            // geometry.
            toneProcessor.resetFrameData();
            usgProcPW.reset();
        }
    }

    /** Stops and restarts the scan so changed options take effect; stays frozen when asked. */
    public void restartScanning(boolean keepFrozen) {
        if (probeDevice == null) {
            return;
        }
        // The probe is frozen while its settings are read again, so applyProcSettings sees a
        // stopped probe.
        probeDevice.freezeRun(true);
        applyProcSettings();
        // The probe runs again only when neither the caller nor the user's freeze asks it to stay
        // frozen.
        if (!keepFrozen && !frozen) {
            probeDevice.freezeRun(false);
        }
    }

    // ---- parameter commands (CommandTask): ids 1 depth, 2 frequency, 3 gain, 4 view area, 5 dynamic
    // range, 6 power, 8 focus, 9 persistence (frame averaging), 19 line density, 21 M line, 22 M sweep, 29 PW line, 30 PW scale (PRF),
    // 31 PW level (gain), 35 PW baseline, 42 PW gate size, 43 PW gate start; the others are in CommandTask.

    public static final int[] M_SWEEP_SECONDS = {1, 2, 3, 4, 6, 8};
    /**
     * Seconds of M trace across the panel; one of the M_SWEEP_SECONDS entries.
     */
    public int mSweepSeconds = 4;

    public static void beginCommand() {
        // Any command counts as user activity for the idle timer.
        lastActivityTime = nowMillis();
    }

    /** After a step: the idle count starts again and the image is redrawn. */
    public void onCommandApplied(int commandId) {
        lastActivityTime = nowMillis();
        if (surfaceView != null) {
            surfaceView.usgUpdateOverlay();
        }
    }

    /** A step at the end of its range: a short click tells the user nothing changed. */
    public void onValueUnchanged() {
        if (surfaceView != null) {
            surfaceView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        }
    }

    /** Index of the table entry direction entries from current (within the table), -1 when that is current. */
    public int findStepIndex(int[] table, int current, int direction) {
        // Example: table {1,2,3,4,6,8}, current 4, direction 1: index 3 steps to 4, which is value
        // 6. At 8 with direction 1, the clamp keeps index 5, so the click sounds and -1 comes
        // back. A null or empty table also gives -1, but without the click.
        if (table == null || table.length == 0) {
            return -1;
        }
        int index = findIndex(table, current);
        int next = NumberUtils.clamp(index + direction, 0, table.length - 1);
        if (next == index) {
            onValueUnchanged();
            return -1;
        }
        return next;
    }

    /** Index of the table entry nearest to value. */
    public static int findIndex(int[] table, int value) {
        // Ties keep the lower index, because only a strictly smaller distance replaces the best:
        // {10,20} with 15 gives 0. A value between entries therefore snaps to the nearest one
        // before stepping.
        int best = 0;
        for (int i = 1; i < table.length; i++) {
            if (Math.abs(table[i] - value) < Math.abs(table[best] - value)) {
                best = i;
            }
        }
        return best;
    }

    public void stepCommand1(int direction) {
        // Depth changes the samples per line, so the geometry is read again after setting it.
        if (probeDevice != null) {
            int[] depths = probeDevice.getDepthValues();
            int index = findStepIndex(depths, probeDevice.getDepth(), direction);
            if (index >= 0) {
                probeDevice.setDepth(depths[index]);
                depthIndex = index;
                applyProcSettings();
            }
        }
    }

    public void stepCommand3(int direction) {
        if (probeDevice != null) {
            int[] gains = probeDevice.getGainValues();
            int index = findStepIndex(gains, probeDevice.getGain(), direction);
            if (index >= 0) {
                // level mirrors the probe's gain; showCommand31 and applyStep read it.
                level = gains[index];
                probeDevice.setGain(level);
            }
        }
    }

    public void stepCommand6(int direction) {
        if (probeDevice != null) {
            int[] powers = probeDevice.getPowerValues();
            int index = findStepIndex(powers, probeDevice.getPower(), direction);
            if (index >= 0) {
                probeDevice.setPower(powers[index]);
            }
        }
    }

    public void stepCommand8(int direction) {
        if (probeDevice != null) {
            int[] focuses = probeDevice.getFocusValues();
            int index = findStepIndex(focuses, probeDevice.getFocus(), direction);
            if (index >= 0) {
                probeDevice.setFocus(focuses[index]);
                if (surfaceView != null) {
                    surfaceView.focusDepth = focuses[index];
                }
            }
        }
    }

    public static final int[] PERSISTENCE_FRAMES = {1, 2, 3, 4, 6, 8};

    public void stepCommand9(int direction) {
        if (usgProcB != null) {
            // Persistence lives in the B processor, so this step works without a probe.
            int index = findStepIndex(PERSISTENCE_FRAMES, usgProcB.frameCount, direction);
            if (index >= 0) {
                usgProcB.frameCount = PERSISTENCE_FRAMES[index];
            }
        }
    }

    public void stepCommand19(int direction) {
        if (probeDevice != null) {
            int[] densities = probeDevice.getLinesDensityValues();
            int index = findStepIndex(densities, probeDevice.getLinesDensity(), direction);
            if (index >= 0) {
                setLineDensity(densities[index]);
                applyLineDensity();
            }
        }
    }

    public void stepCommand21(int direction) {
        if (surfaceView != null) {
            // setServiceParam1 clamps the index to the scan lines before the device and the M
            // processor take it.
            setServiceParam1(surfaceView.mLineIndex + direction);
            applyServiceParam1();
        }
    }

    /**
     * The M trace starts over, so old and new sweep speeds do not share one image.
     */
    public void prepareCommand22() {
        if (toneProcessor != null) {
            toneProcessor.resetFrameData();
        }
    }

    /** A new PW sweep speed restarts the spectrum from the left edge. */
    public void prepareCommand37() {
        if (usgProcPW != null) {
            usgProcPW.reset();
        }
    }

    public void stepCommand22(int direction) {
        // The sweep speed is kept here, so it works with any probe; the new value reaches the M
        // processor through onPanelRectsChanged.
        int index = findStepIndex(M_SWEEP_SECONDS, mSweepSeconds, direction);
        if (index >= 0) {
            mSweepSeconds = M_SWEEP_SECONDS[index];
            onPanelRectsChanged();
        }
    }

    public void stepCommand29(int direction) {
        if (surfaceView != null) {
            setFrameParameter(surfaceView.pwLineIndex + direction);
            updateFrameControls();
            refreshFrameView();
        }
    }

    public void stepCommand30(int direction) {
        if (pwDevice != null) {
            // The current entry is found from getSampleRate, the device is set through setScale,
            // and pwScale is read back from the device afterwards.
            int[] scales = pwDevice.getSampleRates();
            int index = findStepIndex(scales, pwDevice.getSampleRate(), direction);
            if (index >= 0) {
                pwDevice.setScale(scales[index]);
                pwScale = pwDevice.getScale();
                applyPwScale();
            }
        }
    }

    public void stepCommand31(int direction) {
        // This runs in two steps: first the new gain is picked, then it is sent to the probe and
        // the button is updated.
        stepValue(direction);
        applyStep();
    }

    public void stepCommand35(int direction) {
        // Each step moves the baseline by 8 of its 0 to 255 units, so from 128 one step up shows
        // 8.
        setServiceParam2(direction * 8);
        applyServiceParam2();
    }

    public void stepCommand42(int direction) {
        if (surfaceView != null) {
            // The gate size runs from 1 to 20; at a limit the click sounds, but the unchanged size
            // is still written through.
            int size = NumberUtils.clamp(surfaceView.pwGateSize + direction, 1, 20);
            if (size == surfaceView.pwGateSize) {
                onValueUnchanged();
            }
            surfaceView.pwGateSize = size;
            // The size replaces the upper 16 bits and the start is kept: frameValue 0x00030040
            // with size 4 becomes 0x00040040.
            frameValue = (size << 16) | (frameValue & 0xFFFF);
            usgSettings.setRxDelay(frameValue);
            updateFrameControls();
            refreshFrameView();
        }
    }

    public void stepCommand43(int direction) {
        if (surfaceView != null) {
            // The start moves by one, and combineFrameValue keeps it at 0 or above.
            frameValue = combineFrameValue(frameValue, (frameValue & 0xFFFF) + direction);
            usgSettings.setRxDelay(frameValue);
            updateFrameControls();
            refreshFrameView();
        }
    }

    /** Speckle reduction level 1..maxCommand11Level (1 = off) in the B processor. */
    public void applyCommand11Level(int level) {
        if (usgProcB != null) {
            // With GPU speckle reduction on, the CPU filter always gets 0; otherwise level 1
            // becomes 0 and level 7 becomes 6.
            usgProcB.setLevel(gpuSpeckleReduction == 1 ? 0 : level - 1);
        }
    }

    /** M line averaging 1..16 (1 = off) in the M tone processor. */
    public void applyCommand24Level(int level) {
        if (toneProcessor != null) {
            toneProcessor.lineAveraging = level;
        }
    }

    /** PW spectral averaging depth 1..12 in the device. */
    public void applyCommand47Level(int level) {
        if (pwDevice != null) {
            pwDevice.lineThreshold = level;
        }
    }

    /** Correction angle steps for command 34, -85..85 degrees. */
    public int[] getPwVolumeSteps() {
        // 35 steps of 5 degrees: entry 0 is -85, entry 17 is 0 and entry 34 is 85.
        int[] steps = new int[35];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = -85 + 5 * i;
        }
        return steps;
    }

    public void refreshLevelControls() {
        showCommand3();
    }

    // ---- button texts

    /** Sets the text of every parameter button tagged with the id (full and basic panels). */
    public void setParamButtonText(int paramId, String text) {
        // Tags are command ids written as text, so several buttons can share one id.
        String tag = String.valueOf(paramId);
        forEachParamButton(getWindow().getDecorView(), button -> {
            if (tag.equals(button.getTag())) {
                // The text is set through the button's own message queue rather than directly.
                button.post(new app.ui.ButtonTextUpdater(button, text, 0));
            }
        });
    }

    /** Visits the parameter buttons (the ones tagged with their command id) under view. */
    private static void forEachParamButton(View view, java.util.function.Consumer<Button> action) {
        // Image buttons are not Buttons, so the mode and record buttons are never visited.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forEachParamButton(group.getChildAt(i), action);
            }
        } else if (view instanceof Button && view.getTag() != null) {
            action.accept((Button) view);
        }
    }

    private void showParam(int paramId, String label, String value) {
        // Label and value go on two lines.
        setParamButtonText(paramId, label + "\r\n" + value);
    }

    /** Value text of a parameter (22 M sweep, 30 PW scale, 35 PW baseline, 37 PW sweep, 41 PW frequency). */
    public String paramValueText(int paramId) {
        switch (paramId) {
            case 22:
                return mSweepSeconds + " s";
            case 30:
                // The sample rate is multiplied by 62 in int arithmetic and then divided by
                // 1000.0, so 100 shows 6.2 kHz.
                return pwDevice != null ? pwDevice.getSampleRate() * 62 / 1000.0 + " kHz" : "-";
            case 35:
                // Baseline 128 shows as 0, which gives a shown range of -128 to 127.
                return String.valueOf(baseline - 128);
            case 37:
                return pwDevice != null ? String.valueOf(pwDevice.getCommand37Value()) : "-";
            case 41:
                // The value is divided by 1000 into MHz, so 2500 shows 2.5 MHz.
                return pwDevice != null ? pwDevice.getCommand41Value() / 1000.0 + " MHz" : "-";
            default:
                return "";
        }
    }

    public String formatPwBaseline(String valueText) {
        return "Baseline" + valueText;
    }

    public String formatPwPrf(String valueText) {
        return "PRF" + valueText;
    }

    public String formatPwSweepSpeed(String valueText) {
        return "Sweep" + valueText;
    }

    public String formatMSweepSpeed(String valueText) {
        return "Sweep" + valueText;
    }

    public String formatScanDirection(String separator) {
        boolean flipped = surfaceView != null && surfaceView.flipped;
        // Follows the view's flipped flag, which onScanDirectionClick also copies to the B
        // processor.
        return "Direction" + separator + (flipped ? "R \u2192 L" : "L \u2192 R");
    }

    public String negativeButtonText(String separator) {
        return "Negative" + separator + onOff(usgProcB != null && usgProcB.negative != 0);
    }

    public String mNegativeButtonText(String separator) {
        return "Negative" + separator + onOff(toneProcessor != null && toneProcessor.negativeMode != 0);
    }

    public String pwNegativeButtonText(String separator) {
        return "Negative" + separator + onOff(usgProcPW != null && usgProcPW.invertFlag != 0);
    }

    public String pwSpectralAveragingButtonText(String separator) {
        // Only averagingMode 1 reads as On.
        return "Averaging" + separator + onOff(pwDevice != null && pwDevice.averagingMode == 1);
    }

    public String pwInvertButtonText(String separator) {
        return "Invert" + separator + onOff(usgProcPW != null && usgProcPW.polarity != 0);
    }

    public String pwFrequencyButtonText(String label) {
        return "PW freq." + label;
    }

    private static String onOff(boolean on) {
        return on ? "On" : "Off";
    }

    public void showToast(Context context, int resId) {
        // Toasts need the UI thread, so the runnable is posted there.
        runOnUiThread(new ToastRunnable(context, resId));
    }

    public void showFrequency() {
        // The frequency is converted from hertz, so 5000000 shows 5.0 MHz.
        String text = "Frequency\r\n" + (probeDevice != null ? probeDevice.getFrequency() / 1e6 + " MHz" : "-");
        runOnUiThread(new app.ui.ButtonTextUpdater(this, text, 1));
    }

    public void showCommand1() {
        showParam(1, "Depth", probeDevice != null ? probeDevice.getDepth() + " mm" : "-");
    }

    public void showCommand3() {
        showParam(3, "Gain", probeDevice != null ? String.valueOf(probeDevice.getGain()) : "-");
    }

    public void showCommand4() {
        showParam(4, "View area", probeDevice != null ? probeDevice.getViewArea() + " %" : "-");
    }

    public void showCommand5() {
        showParam(5, "Dyn. range", probeDevice != null ? probeDevice.getDynamicRange() + " dB" : "-");
    }

    public void showCommand6() {
        showParam(6, "Power", probeDevice != null ? String.valueOf(probeDevice.getPower()) : "-");
    }

    public void showCommand8() {
        showParam(8, "Focus", probeDevice != null ? probeDevice.getFocus() + " mm" : "-");
    }

    public void showCommand9() {
        showParam(9, "Persistence", usgProcB != null ? String.valueOf(usgProcB.frameCount) : "-");
    }

    public void showKernelType() {
        showParam(7, "Enhance", String.valueOf(kernelType));
    }

    public void showRejectThreshold() {
        showParam(10, "Reject", String.valueOf(rejectThreshold));
    }

    public void showCommand11() {
        showParam(11, "Speckle", String.valueOf(command11Level));
    }

    public void showGamma() {
        showParam(12, "Gamma", gammaPercent + " %");
    }

    public void showBrightness() {
        showParam(13, "Brightness", String.valueOf(brightness));
    }

    public void showCommand14() {
        showParam(14, "Contrast", String.valueOf(command14Value));
    }

    public void showZoom() {
        // zoom is a factor, so 1.5 shows 150 %.
        showParam(15, "Zoom", surfaceView != null ? Math.round(surfaceView.zoom * 100) + " %" : "-");
    }

    public void showCommand19() {
        showParam(19, "Lines", probeDevice != null ? String.valueOf(probeDevice.getNumBeams()) : "-");
    }

    public void showCommand21() {
        showParam(21, "M line", surfaceView != null ? String.valueOf(surfaceView.mLineIndex) : "-");
    }

    public void showCommand22() {
        // Like commands 30, 35, 37 and 41, this label is built by a posted task rather than by
        // showParam.
        runOnUiThread(new MainActivityTask(this, 11));
    }

    public void showBlackLevel() {
        showParam(23, "Black level", String.valueOf(blackLevel));
    }

    public void showCommand24() {
        showParam(24, "Level", String.valueOf(command24Level));
    }

    public void showContrast() {
        showParam(25, "Contrast", contrastPercent + " %");
    }

    public void showBrightnessSetting() {
        showParam(26, "Brightness", String.valueOf(brightnessSetting));
    }

    public void showCommand27() {
        showParam(27, "Slope", String.valueOf(command27Value));
    }

    public void showCommand29() {
        showParam(29, "PW line", surfaceView != null ? String.valueOf(surfaceView.pwLineIndex) : "-");
    }

    public void showCommand30() {
        runOnUiThread(new MainActivityTask(this, 5));
    }

    public void showCommand31() {
        showParam(31, "PW gain", String.valueOf(level));
    }

    public void showPwLowFrequency() {
        showParam(32, "Wall low", pwLowFrequency + " Hz");
    }

    public void showPwHighFrequency() {
        showParam(33, "Wall high", pwHighFrequency + " Hz");
    }

    public void showPwVolume() {
        showParam(34, "Angle", (usgProcPW != null ? usgProcPW.correctionAngle : 0) + "\u00b0");
    }

    public void showCommand35() {
        runOnUiThread(new MainActivityTask(this, 2));
    }

    public void showCommand37() {
        runOnUiThread(new MainActivityTask(this, 10));
    }

    public void showCommand38() {
        showParam(38, "Max speed", String.valueOf(command38Value));
    }

    public void showCommand39() {
        showParam(39, "Filter", String.valueOf(command39Value));
    }

    public void showCommand40() {
        showParam(40, "Velocity", String.valueOf(command40Value));
    }

    public void showCommand41() {
        runOnUiThread(new UiTask(this, 13));
    }

    public void showCommand42() {
        showParam(42, "Gate size", surfaceView != null ? String.valueOf(surfaceView.pwGateSize) : "-");
    }

    public void showCommand43() {
        // Only the lower 16 bits of the gate value hold the start.
        showParam(43, "Gate start", String.valueOf(frameValue & 0xFFFF));
    }

    public void showCommand44() {
        showParam(44, "Dyn. range", String.valueOf(command44Value));
    }

    public void showScanSpeed() {
        showParam(45, "Scan speed", String.valueOf(scanSpeed));
    }

    public void showCommand47() {
        showParam(47, "Level", String.valueOf(command47Level));
    }

    // ---- gestures on the image

    /** Left-strip swipe in PW: steps the probe's level (its gain). */
    public void stepValue(int direction) {
        // This only picks the new gain into level; applyStep sends it to the probe.
        if (probeDevice != null) {
            int[] levels = probeDevice.getGainValues();
            int index = findStepIndex(levels, probeDevice.getGain(), direction);
            if (index >= 0) {
                level = levels[index];
            }
        }
    }

    public void applyStep() {
        if (probeDevice != null) {
            probeDevice.setGain(level);
        }
        showCommand31();
    }

    /** M line picked on the image: the nearest scan line. */
    public void setServiceParam1(int line) {
        if (surfaceView != null) {
            // A line outside the image is pulled to the nearest edge; with no frame yet (width 0)
            // it becomes 0.
            surfaceView.mLineIndex = NumberUtils.clamp(line, 0, Math.max(0, rawFrameWidth - 1));
        }
    }

    public void applyServiceParam1() {
        if (surfaceView == null) {
            return;
        }
        if (pwDevice != null) {
            // Only the MicrUs driver takes an M line; the M trace restarts because the old one
            // belongs to another line.
            pwDevice.setMLine(surfaceView.mLineIndex);
        }
        if (toneProcessor != null) {
            toneProcessor.resetFrameData();
        }
        surfaceView.usgUpdateOverlay();
        showCommand21();
    }

    /** PW spectrum dragged up or down: the baseline moves by step. */
    public void setServiceParam2(int step) {
        // The clamp to 0..255 makes repeated steps stop at the ends.
        baseline = NumberUtils.clamp(baseline + step, 0, 255);
    }

    public void applyServiceParam2() {
        applyBaseline();
        showCommand35();
    }

    /** PW gate dragged onto a scan line. */
    public void setFrameParameter(int line) {
        if (surfaceView != null) {
            surfaceView.pwLineIndex = NumberUtils.clamp(line, 0, Math.max(0, rawFrameWidth - 1));
        }
    }

    /** Gate value: size in the upper 16 bits (kept), start in the lower 16 bits (replaced). */
    public static int combineFrameValue(int current, int start) {
        // Example: current 0x00050010 with start 0x20 gives 0x00050020; a negative start gives 0,
        // and a start above 65535 keeps only its low 16 bits.
        return (current & 0xFFFF0000) | (Math.max(0, start) & 0xFFFF);
    }

    /** Tells the device the PW line and gate, and the view where to draw them. */
    public void updateFrameControls() {
        if (surfaceView == null) {
            return;
        }
        // A size field of 0 is read as 1, so the device never gets an empty gate; 0x00030040 means
        // size 3 and start 64.
        int size = Math.max(1, frameValue >>> 16);
        surfaceView.pwGateSize = size;
        surfaceView.pwGateStart = frameValue & 0xFFFF;
        if (pwDevice != null) {
            pwDevice.setPwGate(surfaceView.pwLineIndex, surfaceView.pwGateStart, size);
        }
    }

    public void refreshFrameView() {
        showCommand29();
        showCommand42();
        showCommand43();
        if (surfaceView != null) {
            surfaceView.usgUpdateOverlay();
        }
    }

    /** A command became active: its buttons show the pressed colour, the others the normal one. */
    public void onSurfaceTap() {
        // With no view, command 0 matches no button, so every button gets the normal colour.
        int command = surfaceView != null ? surfaceView.command : 0;
        String tag = String.valueOf(command);
        forEachParamButton(getWindow().getDecorView(), button -> button.setBackgroundColor(getResources().getColor(
                tag.equals(button.getTag()) ? R.color.colorButtonBackgroundPressed : R.color.colorButtonBackground, getTheme())));
    }

    /** The pinch kept hitting the zoom limit. */
    public void onSurfaceDoubleTap() {
        onValueUnchanged();
        showZoom();
    }

    public void onSurfaceLongPress() {
        redrawImage();
    }

    /** The view changed size: the M and PW images get their widths, the processors the new panel
     * rectangles, and the FPS label moves. */
    public void onSurfaceScroll() {
        if (surfaceView != null) {
            int width = surfaceView.getWidth();
            boolean portrait = getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
            // The M and PW traces span the width less 20 pixels in portrait, and half of it less
            // 20 side by side: 1080 wide in portrait gives 1060, and 2000 wide in landscape gives
            // 980.
            surfaceView.mScanWidth = surfaceView.pwScanWidth = Math.max(0, portrait ? width - 20 : width / 2 - 20);
        }
        runOnUiThread(new UiTask(this, 8));
        runOnUiThread(new UiTask(this, 11));
    }

    /** Measurements cleared or zoom changed. */
    public void onSurfaceScale() {
        showZoom();
        if (surfaceView != null) {
            surfaceView.usgUpdateOverlay();
        }
    }

    public Pair<Integer, Integer> getGlesVersion() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        int version = info.reqGlEsVersion;
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x30002 gives (3, 2).
        return new Pair<>(version >> 16, version & 0xFFFF);
    }

    public void redrawImage() {
        if (surfaceView != null) {
            surfaceView.zoomReset();
            surfaceView.refreshSurface();
        }
    }

    public void refreshVga() {
        if (surfaceView != null && crudeVga != null && probeDevice != null) {
            int[] steps = probeDevice.getTgcValues();
            // TGC values become a percent of the table's last step: 30 with a top of 60 shows 50.
            // A missing table uses 1 as the top, and copying stops at the shorter array.
            int max = steps != null && steps.length > 0 ? Math.max(1, steps[steps.length - 1]) : 1;
            for (int i = 0; i < surfaceView.tgcValues.length && i < crudeVga.length; i++) {
                surfaceView.tgcValues[i] = crudeVga[i] * 100 / max;
            }
            surfaceView.usgUpdateOverlay();
        }
    }

    // ---- modes and panels

    public static int modeGroup(int mode) {
        // Group 1 is modes 3 to 8, group 2 is modes 9 to 18, and every other mode, including 1, is
        // group 0.
        return mode >= 3 && mode <= 8 ? 1 : mode >= 9 && mode <= 18 ? 2 : 0;
    }

    /** Mode buttons: B+M 5, M 7, B+PW 11, PW 13; the active mode's button goes back to B. */
    public void onModeButtonClick(View button) {
        lastActivityTime = nowMillis();
        int id = button.getId();
        // Both M buttons fall to the last case, 7; pressing the active mode's button returns to
        // mode 1.
        int mode = id == R.id.bm_mode_button_id ? 5 : id == R.id.bpw_mode_button_id ? 11
                : id == R.id.pw_mode_button_id ? 13 : 7;
        setMode(mode == currentMode ? 1 : mode);
    }

    public void setMode(int mode) {
        previousMode = currentMode;
        currentMode = mode;
        if (pwDevice != null) {
            // The device mode is 2 for group 1, 4 for group 2 and 1 otherwise, the same numbers as
            // the frame types onScanData handles.
            pwDevice.setMode(modeGroup(mode) == 1 ? 2 : modeGroup(mode) == 2 ? 4 : 1);
        }
        if (surfaceView != null) {
            surfaceView.setScanState(mode);
        }
        // Both traces restart because their panels change with the mode; these calls rely on the
        // processors that onCreate creates.
        toneProcessor.resetFrameData();
        usgProcPW.reset();
        runOnUiThread(new PanelVisibilityUpdater(this, false));
        runOnUiThread(new MainActivityTask(this, 8));
        // The trace widths are recomputed for the new layout.
        onSurfaceScroll();
    }

    public void updatePanels() {
        runOnUiThread(new PanelVisibilityUpdater(this, false));
    }

    public void refreshPanels() {
        runOnUiThread(new PanelVisibilityUpdater(this, true));
    }

    /** The processors have their panel rectangles: the M and PW images get their sizes. */
    public void onPanelRectsChanged() {
        if (usgProcB != null && usgProcB.imageRect != null) {
            // The B image in view pixels (the overlay's depth scale is in the same pixels).
            frameWidth = usgProcB.imageRect.width();
            frameHeight = usgProcB.imageRect.height();
        }
        ProbeDevice device = probeDevice;
        // Without a probe, depth and samples are 0, and the M processor is then left as it was.
        float depth = device != null ? (float) device.getDepthExact() : 0;
        int samples = device != null ? device.getSamplesPerLine() : 0;
        if (toneProcessor != null && toneProcessor.frameRect != null && samples > 0) {
            toneProcessor.configure(toneProcessor.frameRect.width(), toneProcessor.frameRect.height(), mSweepSeconds, depth, samples);
        }
        if (usgProcPW != null && usgProcPW.bounds != null && pwDevice != null) {
            // The PW image uses 256 rows, the spectrum bytes per line that pwSpectra extracts, and
            // twice the device range as its span.
            usgProcPW.setImageParameters(usgProcPW.bounds.width(), usgProcPW.bounds.height(), pwDevice.getCommand37Value(),
                    2f * pwDevice.getRange(), 256);
        }
    }

    // ---- frame rate and idle watch

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static void notifyUserActivity() {
        lastActivityTime = nowMillis();
    }

    /** Around an auto-freeze post: the idle count starts again, so it fires once per timeout. */
    public static void noteIdleTimeout() {
        lastActivityTime = nowMillis();
    }

    public static void onAutoFreezeSkipped() {
        AppLog.writeLog(false, true, "Auto freeze skipped: no scanning probe.");
    }

    public void startIdleTimer() {
        lastActivityTime = nowMillis();
        // Only one idle thread exists at a time; a second call just resets the clock.
        if (idleThread == null) {
            idleThreadRunning = true;
            idleThread = new Thread(new MainActivityTask(this, 4), "IdleThread");
            idleThread.start();
        }
    }

    public void stopIdleTimer() {
        idleThreadRunning = false;
        // The field is cleared so that startIdleTimer and updateFreeze can start a new thread; the
        // old one sees the interrupt or the cleared flag.
        Thread thread = idleThread;
        if (thread != null) {
            thread.interrupt();
        }
        idleThread = null;
    }

    /**
     * Window counters for countDeliveredFrame; deliveredSince of 0 means no window has started.
     */
    private int deliveredFrames;
    private long deliveredSince;

    /** The probe's B frame rate, the "target" the rendered rate is shown against. */
    private void countDeliveredFrame() {
        long now = nowMillis();
        // The first frame only opens the window.
        if (deliveredSince == 0) {
            deliveredSince = now;
        }
        deliveredFrames++;
        if (now - deliveredSince >= 1000) {
            // Once at least a second has passed, the rate is frames over elapsed time, so 45
            // frames in 1500 ms gives 30; the count then starts again.
            targetFps = (int) Math.round(deliveredFrames * 1000.0 / (now - deliveredSince));
            deliveredFrames = 0;
            deliveredSince = now;
        }
    }

    // ---- options dialog

    private static final int[] OPTION_SWITCHES = {R.id.show_all_scanning_controls, R.id.gpu_speckle_reduction,
            R.id.fix_scan_direction, R.id.service_mode, R.id.use_auto_freeze};
    /**
     * Together the two arrays hold the ten switches, in the same order as the values array in
     * onOptionsClick.
     */
    private static final int[] TOGGLE_SWITCHES = {R.id.show_ultrasound_frame_rate, R.id.use_temperature_optimization,
            R.id.start_app_on_device_connection, R.id.use_on_freeze_power_saving, R.id.use_on_startup_freeze};
    public boolean optionsPending;

    public void onOptionsClick(View button) {
        // The idle timer stays off while the dialog is open, until updateFreeze or startIdleTimer
        // starts it again.
        stopIdleTimer();
        optionsView = LayoutInflater.from(this).inflate(R.layout.options_dialog, null);
        int[] values = {panelMode, gpuSpeckleReduction, fixScanDirection, serviceMode, autoFreeze,
                showUltrasoundFrameRate, temperatureMode, startAppOnDeviceConnection, freezePowerSaving,
                preferences.getInt("use_on_startup_freeze", 0)};
        // Switch i shows values[i]; the first five report to SettingsSwitchListener with index i
        // and the rest to ToggleSettingsListener with index i - 5. The startup-freeze value has no
        // field and is read straight from preferences.
        for (int i = 0; i < 10; i++) {
            Switch option = optionsView.findViewById(i < 5 ? OPTION_SWITCHES[i] : TOGGLE_SWITCHES[i - 5]);
            option.setChecked(values[i] == 1);
            option.setOnCheckedChangeListener(i < 5 ? new SettingsSwitchListener(this, i) : new ToggleSettingsListener(this, i - 5));
        }
        optionsDialog = new AlertDialog.Builder(this).setTitle(R.string.options).setView(optionsView)
                .setPositiveButton(android.R.string.ok, new EmptyClickListener(0)).create();
        optionsDialog.setOnDismissListener(new OptionsDismissListener(this));
        optionsDialog.show();
        setOptionsPending(probeDevice == null);
    }

    /** Options changed with no probe to take them: the wait spinner shows until one does. */
    public void setOptionsPending(boolean pending) {
        optionsPending = pending;
        runOnUiThread(new MainActivityTask(this, pending ? 13 : 9));
    }

    /** GPU speckle reduction: the shader's enhancement kernel replaces the CPU speckle filter. */
    public void applyGpuSpeckleReduction(int on) {
        applyCommand11Level(command11Level);
        // Turning the option on only moves kernel type 0 to 1; turning it off leaves the kernel as
        // it is, and only applyCommand11Level brings the CPU filter back.
        if (usgProcB != null && on == 1 && usgProcB.kernelType == 0) {
            usgProcB.setKernelType(1);
            kernelType = usgProcB.kernelType;
        }
        showKernelType();
    }

    public void setDacScanlines(int scanlines) {
        dacScanlines = scanlines;
    }

    public void updateScanlineControls() {
        showCommand19();
    }

    /** The line-density control belongs to service mode. */
    public void updateServiceModeControls() {
        forEachParamButton(getWindow().getDecorView(), button -> {
            // Buttons tagged 19 (line density) show only in service mode.
            if ("19".equals(button.getTag())) {
                button.setVisibility(serviceMode == 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    public int getMaxLineDensity() {
        int[] densities = probeDevice != null ? probeDevice.getLinesDensityValues() : null;
        // Returns the table's last entry, or 0 with no probe or an empty table.
        return densities == null || densities.length == 0 ? 0 : densities[densities.length - 1];
    }

    public void setLineDensity(int density) {
        lineDensity = density;
    }

    public void applyLineDensity() {
        if (probeDevice != null) {
            probeDevice.setLinesDensity(lineDensity);
            applyProcSettings();
        }
        showCommand19();
    }

    public void setScanLines(int scanLines) {
        // This takes effect through applyScanLines, and applyProcSettings keeps the count only
        // while the frame height still matches the probe's samples per line.
        rawFrameWidth = scanLines;
    }

    public void applyScanLines() {
        applyProcSettings();
    }

    /** Line density of a preset: 0 normal, 1 high. */
    public static int lineDensityForPreset(int preset) {
        // Preset 1 gives 2, and any other preset gives 1.
        return preset == 1 ? 2 : 1;
    }

    public static void updateSharedState() {
        if (instance != null) {
            instance.saveState();
        }
    }

    public void updateScanningControls(boolean force) {
        if (force) {
            refreshPanels();
        } else {
            updatePanels();
        }
    }

    // ---- presets (stored in preferences "EWA" as "preset_<name>")

    public void onPresetsClick(View button) {
        lastActivityTime = nowMillis();
        // The dialog is rebuilt from presetNames each time it opens, with one row per name.
        presetsView = LayoutInflater.from(this).inflate(R.layout.presets_dialog, null);
        LinearLayout rows = presetsView.findViewById(R.id.presets_layout_id);
        for (int i = 0; i < presetNames.size(); i++) {
            final int index = i;
            final String name = presetNames.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setTag("row_" + i);
            Button select = new Button(this);
            select.setText(name);
            select.setOnClickListener(v -> {
                // The name is looked up when the button is clicked, so the index stays right even
                // if the list has changed since the dialog was built.
                pendingPreset = presetNames.indexOf(name);
                presetsDialog.dismiss();
                runOnUiThread(new MainActivityTask(this, 1));
            });
            Button save = new Button(this);
            save.setText(R.string.save);
            save.setOnClickListener(v -> confirm(getString(R.string.save_preset_question, name),
                    new PresetDialogClick(this, newPresetName(), presetNames.indexOf(name), 1)));
            Button delete = new Button(this);
            delete.setText(R.string.delete);
            delete.setOnClickListener(v -> confirm(getString(R.string.delete_preset_question, name),
                    new PresetDialogClick(this, name, index, 0)));
            row.addView(select, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(save);
            row.addView(delete);
            rows.addView(row);
        }
        presetsDialog = new AlertDialog.Builder(this).setTitle(R.string.presets).setView(presetsView)
                .setPositiveButton(R.string.new_preset, (dialog, which) -> {
                    // An empty placeholder gives the handler a slot at the end of the list; if the
                    // handler has not replaced it, remove takes it out again.
                    presetNames.add("");
                    new PresetDialogClick(this, newPresetName(), presetNames.size() - 1, 1).onClick(dialog, which);
                    presetNames.remove("");
                })
                .setNegativeButton(android.R.string.cancel, new EmptyClickListener(0)).create();
        presetsDialog.show();
    }

    private void confirm(String question, android.content.DialogInterface.OnClickListener yes) {
        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, new EmptyClickListener(0)).create().show();
    }

    private static String newPresetName() {
        // Names are the current time to the second, in a fixed US format.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Stores the current probe and image settings; "" when there is nothing to store. */
    public String savePreset(String name) {
        ProbeDevice device = probeDevice;
        if (device == null || name == null || name.isEmpty()) {
            return "";
        }
        // The stored text is these 13 values, each followed by a comma, then the TGC values joined
        // by ';'. The trailing comma keeps the TGC part last even when it is empty, as in
        // 1,5000000,...,50,10;20;30.
        int[] values = {currentMode, device.getFrequency(), device.getDepth(), device.getGain(), device.getPower(),
                device.getFocus(), device.getDynamicRange(), rejectThreshold, kernelType, command11Level, gammaPercent,
                brightness, command14Value};
        StringBuilder text = new StringBuilder();
        for (int value : values) {
            text.append(value).append(',');
        }
        int[] tgc = device.getTgcArray();
        for (int i = 0; tgc != null && i < tgc.length; i++) {
            text.append(tgc[i]).append(i + 1 < tgc.length ? ";" : "");
        }
        // commit is synchronous, so the preset exists once this returns.
        preferences.edit().putString("preset_" + name, text.toString()).commit();
        AppLog.writeLog(true, true, "Preset saved: " + name);
        return name;
    }

    public static void deletePreset(String name) {
        if (instance != null && instance.preferences != null) {
            instance.preferences.edit().remove("preset_" + name).commit();
        }
    }

    /** The probe changed: no preset is selected any more. */
    public void resetPreset(int reason) {
        presetIndex = -1;
        pendingPreset = -1;
    }

    public void selectPreset(int index) {
        presetIndex = index;
        pendingPreset = -1;
    }

    public void applyPreset() {
        applyPreset(false);
    }

    /** Puts the selected preset's values into the probe and the processors. */
    public void applyPreset(boolean refresh) {
        if (presetIndex < 0 || presetIndex >= presetNames.size() || probeDevice == null) {
            return;
        }
        String text = preferences.getString("preset_" + presetNames.get(presetIndex), null);
        if (text == null) {
            return;
        }
        // A split limit of -1 keeps a trailing empty TGC part, so a preset saved without TGC still
        // gives 14 parts: 13 values and an empty last one.
        String[] parts = text.split(",", -1);
        int[] v = new int[parts.length - 1];
        for (int i = 0; i < v.length; i++) {
            v[i] = Integer.parseInt(parts[i]);
        }
        probeDevice.setFrequency(v[1]);
        probeDevice.setDepth(v[2]);
        probeDevice.setGain(v[3]);
        probeDevice.setPower(v[4]);
        probeDevice.setFocus(v[5]);
        probeDevice.setDynamicRange(v[6]);
        // An empty TGC part leaves the probe's TGC as it is.
        if (!parts[parts.length - 1].isEmpty()) {
            String[] tgcParts = parts[parts.length - 1].split(";");
            int[] tgc = new int[tgcParts.length];
            for (int i = 0; i < tgc.length; i++) {
                tgc[i] = Integer.parseInt(tgcParts[i]);
            }
            probeDevice.setTgc(tgc);
        }
        // Image values go both to the fields the buttons show and to the B processor; kernelType
        // is read back from the processor after it is set.
        rejectThreshold = usgProcB.rejectThreshold = v[7];
        usgProcB.setKernelType(v[8]);
        kernelType = usgProcB.kernelType;
        command11Level = v[9];
        applyCommand11Level(command11Level);
        gammaPercent = usgProcB.gammaPercent = v[10];
        brightness = usgProcB.brightness = v[11];
        command14Value = usgProcB.contrast = v[12];
        // One call applies gamma, brightness and contrast together once all three are set.
        usgProcB.applyGammaContrast();
        // The mode changes only when it differs, so applying a preset in the same mode does not
        // restart the M and PW traces.
        if (v[0] != currentMode) {
            setMode(v[0]);
        }
        applyProcSettings();
        if (refresh) {
            refreshViews();
        }
    }

    public void refreshViews() {
        saveState();
        updateControls(true);
    }

    // ---- recording into the cine buffer and saving it as a video

    public static final int CINE_BUFFER_BYTES = 32 * 1024 * 1024;
    /**
     * The buffer holds 32 MiB of frames, so a 128-line, 512-sample B frame (65536 bytes) fits 512
     * times before wrapping; the 2048 metadata slots cycle on their own, apart from the byte
     * space.
     */
    public static final int CINE_CHUNKS = 2048;

    /** Record button: a tap starts and stops recording (in mode 1 holding the button records). */
    public void onRecordClick(View button) {
        lastActivityTime = nowMillis();
        // In hold mode the pressed listener drives recording instead, and nothing starts while a
        // save runs.
        if (recordButtonMode == 1 || saving) {
            return;
        }
        if (recording) {
            stopCapture();
        } else if (scanningActive) {
            startCapture();
        }
    }

    public void startCapture() {
        // The buffer is kept across recordings, but the metadata is fresh each time, with -1
        // serials marking empty slots.
        if (recordingBuffer == null) {
            recordingBuffer = new byte[CINE_BUFFER_BYTES];
        }
        chunkNumbers = new int[CINE_CHUNKS];
        Arrays.fill(chunkNumbers, -1);
        chunkStarts = new int[CINE_CHUNKS];
        chunkEnds = new int[CINE_CHUNKS];
        chunkTypes = new int[CINE_CHUNKS];
        chunkTimes = new long[CINE_CHUNKS];
        nextChunk = 0;
        chunkSerial = 0;
        recordingWritePos = 0;
        recordingLength = 0;
        recordingCine = true;
        recording = true;
        if (progressView != null) {
            progressView.active = true;
            progressView.setVisibility(View.VISIBLE);
        }
        runOnUiThread(new UiTask(this, 7));
    }

    public void stopCapture() {
        recording = false;
        recordingCine = false;
        recordingVideo = false;
        // While a save runs, the progress ring stays visible.
        if (progressView != null && !saving) {
            progressView.active = false;
            progressView.setVisibility(View.INVISIBLE);
        }
        runOnUiThread(new UiTask(this, 7));
    }

    /** Appends one frame to the ring buffer; the oldest chunks are overwritten when it is full. */
    private synchronized void recordChunk(byte[] data, int offset, int type) {
        // B frames are stored at the known width times height, so spare bytes beyond that are not
        // kept; other types keep everything after the offset.
        int length = type == 1 ? rawFrameWidth * rawFrameHeight : data.length - offset;
        // PW audio (type 8) is skipped, as are frames that are empty, larger than the buffer or
        // shorter than expected.
        if (type == 8 || length <= 0 || length > recordingBuffer.length || data.length - offset < length) {
            return;
        }
        // A frame that would cross the end starts at 0 instead, so every stored frame is one
        // contiguous range.
        if (recordingWritePos + length > recordingBuffer.length) {
            recordingWritePos = 0;
        }
        System.arraycopy(data, offset, recordingBuffer, recordingWritePos, length);
        int slot = nextChunk;
        // Slots wrap after 2048 frames, and the rising serial keeps the order recoverable across
        // the wrap.
        nextChunk = (nextChunk + 1) % CINE_CHUNKS;
        chunkNumbers[slot] = ++chunkSerial;
        chunkStarts[slot] = recordingWritePos;
        chunkEnds[slot] = recordingWritePos + length - 1;
        chunkTypes[slot] = type;
        chunkTimes[slot] = System.nanoTime();
        recordingWritePos += length;
        // recordingLength is the high-water mark of bytes written, so after a wrap it stays at the
        // used size of the buffer.
        recordingLength = Math.max(recordingLength, recordingWritePos);
    }

    /** Save button: the cine buffer becomes a video file on a worker thread (ActivityTask 0). */
    public void onSaveClick(View button) {
        lastActivityTime = nowMillis();
        // Nothing happens for an empty recording or while a save is already running.
        if (saving || recordingLength <= 0) {
            return;
        }
        stopCapture();
        setSaving(true);
        // Power saving is turned off during the save; the previous value, or -999999 when the
        // probe reports none, is passed to the save task.
        int powerSaving = -999999;
        if (probeDevice != null && (powerSaving = probeDevice.getCalibrationValue(101)) != -999999) {
            probeDevice.setRegion(101, 0);
        }
        saveThread = new Thread(new ActivityTask(this, powerSaving, 0), "SaveRecording");
        saveThread.start();
    }

    public void setSaving(boolean on) {
        saving = on;
        // Record and save are disabled during a save and enabled again when it ends.
        runOnUiThread(new app.ui.EnableViewTask(this, R.id.record_stop_button_id, !on));
        runOnUiThread(new app.ui.EnableViewTask(this, R.id.save_button_id, !on));
        if (cineProgressView != null) {
            cineProgressView.indeterminate = true;
            cineProgressView.label = "";
            cineProgressView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The frame type the video is made of: the one the screen shows largest. */
    public int getActiveFrameType() {
        // Modes 7 and 8 use M frames, modes 13 and 14 use PW frames, and every other mode uses B
        // frames.
        return currentMode == 7 || currentMode == 8 ? 2 : currentMode == 13 || currentMode == 14 ? 4 : 1;
    }

    /** Feeds a recorded frame through the processors as if the probe had sent it. */
    public void decodeFrame(byte[] frame, int type) {
        // frameRate takes the probe's last measured delivery rate.
        frameRate = targetFps;
        // Offset 0 because recordChunk stores frames without their offset; called on the save
        // thread, the frame passes the saving check in onScanData.
        onScanData(frame, 0, type);
    }

    public static void throttle() {
        Thread.yield();
    }

    /** The image as shown, scaled to width x height (-1: as it is). */
    public Bitmap getFrameBitmap(int width, int height) {
        Bitmap bitmap = surfaceView != null ? surfaceView.getSurfaceBitmap() : null;
        if (bitmap == null) {
            return null;
        }
        // A width or height of 0 or less, or a bitmap already at that size, returns the view's
        // bitmap as it is.
        if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Opens an H.264 encoder and an MP4 file in Movies/EchoWaveA; -1 when that fails. */
    public int startVideo(int fps, int width, int height) {
        try {
            // Odd sizes are rounded down to even ones, which the half-resolution chroma needs, so
            // 641 becomes 640.
            outputWidth = width & ~1;
            outputHeight = height & ~1;
            // The file goes to app-specific external storage, which needs no storage permission.
            File folder = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "EchoWaveA");
            folder.mkdirs();
            videoFile = new File(folder, "EWA_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputWidth, outputHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // The bit rate is 4 bits per pixel, so 640 by 480 gives 1228800.
            format.setInteger(MediaFormat.KEY_BIT_RATE, outputWidth * outputHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, fps));
            // One key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoEncoder.start();
            videoMuxer = new MediaMuxer(videoFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrack = -1;
            muxerStarted = false;
            recordingVideo = true;
            return 0;
        } catch (Exception e) {
            AppLog.logError("MainActivity.StartVideo", e, true);
            // A half-opened encoder or muxer is released, so nothing from the failed attempt stays
            // open.
            releaseVideo();
            return -1;
        }
    }

    /** Encodes one frame at timeUs; the last one also ends the stream. */
    public void addVideoFrame(boolean last, Bitmap frame, long timeUs) {
        if (videoEncoder == null || frame == null) {
            return;
        }
        try {
            // Waits up to 100 ms for an input buffer; if none becomes free the frame is dropped,
            // but output is still drained.
            int index = videoEncoder.dequeueInputBuffer(100000);
            if (index >= 0) {
                ByteBuffer input = videoEncoder.getInputBuffer(index);
                // Frames of another size are first scaled to the encoder's size.
                byte[] yuv = toNv12(frame.getWidth() == outputWidth && frame.getHeight() == outputHeight
                        ? frame : Bitmap.createScaledBitmap(frame, outputWidth, outputHeight, true));
                input.clear();
                input.put(yuv, 0, Math.min(yuv.length, input.remaining()));
                // The last frame carries the end-of-stream flag, and its drain then waits for the
                // encoder to finish.
                videoEncoder.queueInputBuffer(index, 0, Math.min(yuv.length, input.capacity()), timeUs,
                        last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            drainEncoder(last);
        } catch (Exception e) {
            AppLog.logError("MainActivity.AddVideoFrame", e, true);
        }
    }

    /** Closes the file and hands it to the media scanner. */
    public void finishVideo(Bitmap lastFrame) {
        // The muxer must be stopped before the file is complete, so the size is logged and the
        // file scanned only after releaseVideo.
        File file = videoFile;
        releaseVideo();
        if (file != null && file.exists()) {
            AppLog.writeLog(true, true, "Recording saved: " + file.getAbsolutePath() + " (" + file.length() + " bytes, "
                    + framesSaved + " frames)");
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"video/mp4"},
                    new ScanCompletedListener(0));
        }
    }

    private void drainEncoder(boolean toEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // At most 100 rounds: without the end flag it returns as soon as no output is ready, and
        // with it each round waits up to 10 ms.
        for (int tries = 0; tries < 100; tries++) {
            int index = videoEncoder.dequeueOutputBuffer(info, toEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only start once the encoder reports its output format, which also
                // carries the codec configuration, so config buffers are not written as samples.
                videoTrack = videoMuxer.addTrack(videoEncoder.getOutputFormat());
                videoMuxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = videoEncoder.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && muxerStarted && info.size > 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    videoMuxer.writeSampleData(videoTrack, output, info);
                }
                videoEncoder.releaseOutputBuffer(index, false);
                // End of stream ends the drain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!toEnd) {
                return;
            }
        }
    }

    private void releaseVideo() {
        recordingVideo = false;
        try {
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
            }
            if (videoMuxer != null) {
                // Stopping a muxer that never started throws, hence the flag.
                if (muxerStarted) {
                    videoMuxer.stop();
                }
                videoMuxer.release();
            }
        } catch (Exception e) {
            AppLog.logError("MainActivity.FinishVideo", e, true);
        }
        // The fields are cleared even when stopping failed, so addVideoFrame then does nothing.
        videoEncoder = null;
        videoMuxer = null;
        muxerStarted = false;
    }

    /** ARGB bitmap to NV12 (Y plane, then interleaved U and V at half resolution). */
    private static byte[] toNv12(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // A full Y plane plus a half-size interleaved UV plane, so 640 by 480 gives 460800 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                // Integer BT.601 coefficients for limited-range YUV, which puts Y between 16 and
                // 235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2 by 2 block, not averaged over
                // the block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    // ---- PW read-back from the device and the processor (ActivityTask 3 and 4)

    public void applyBaseline() {
        if (usgProcPW != null) {
            // The processor takes the baseline inverted, so 128 gives 127 and 0 gives 255.
            usgProcPW.brightnessOffset = 255 - baseline;
        }
        if (surfaceView != null) {
            surfaceView.setPwBaseline();
        }
        showCommand35();
    }

    /** A new PW velocity range: the max speed button and the velocity scale follow it. */
    public void applyPwRange() {
        // In PW-group modes 13 and up the alternate range is shown, and in every other mode the
        // main one.
        command38Value = modeGroup(currentMode) == 2 && currentMode >= 13 ? altRangeValue : pwRangeValue;
        showCommand38();
        applyPwScale();
    }

    public void applyPwScale() {
        onPanelRectsChanged();
        showCommand30();
    }

    /** Auto invert result: the processor's polarity. */
    public void applyPwGain() {
        if (usgProcPW != null) {
            usgProcPW.polarity = pwGain;
        }
        runOnUiThread(new UiTask(this, 10));
    }

    /** Auto baseline result, stored inverted. */
    public void applyPwLevel() {
        baseline = pwLevel;
        applyBaseline();
    }

    /** PW auto baseline and invert in the processor, auto scale in the device. */
    public void onPwAutoClick(View button) {
        lastActivityTime = nowMillis();
        if (usgProcPW != null) {
            // Only flags are raised here; the processor and the device act on them when they read
            // them.
            usgProcPW.autoBrightness = true;
            usgProcPW.autoPolarity = true;
            usgProcPW.autoRangePending = true;
            pwGainPending = true;
        }
        if (pwDevice != null) {
            pwDevice.autoAdjustRequested = true;
            pwRangePending = true;
        }
    }

    // ---- B auto optimisation (UiTask 5 runs the steps, MainActivityTask 12 ends it)

    public void onAutoOptimizeClick(View button) {
        lastActivityTime = nowMillis();
        // An open probe is needed, and no optimisation may already be running.
        if (probeDevice == null || autoOptimizing) {
            return;
        }
        // Persistence and speckle level are kept for restoreSettings, and persistence drops to 1
        // so each frame is seen without averaging.
        savedSettings = new int[]{usgProcB.frameCount, command11Level};
        usgProcB.frameCount = 1;
        usgProcB.tgcLevels = probeDevice.getTgcArray();
        optimizeStep = 1;
        lastOptimizeTime = 0;
        optimizationDone = false;
        autoOptimizing = true;
    }

    public void restoreSettings(int[] settings) {
        autoOptimizing = false;
        if (settings != null) {
            usgProcB.frameCount = settings[0];
            applyCommand11Level(settings[1]);
        }
        // TGC is read again from the probe; with no probe the old values stay.
        crudeVga = probeDevice != null ? probeDevice.getTgcArray() : crudeVga;
        refreshVga();
    }

    public void updateSettingsButtons() {
        showCommand9();
    }

    public void updateFrequencyButton() {
        showFrequency();
    }

    public void updateDepthButton() {
        showCommand1();
    }

    public void updateGainButton() {
        showCommand3();
    }

    /** The B processor's zoom gain after optimisation. */
    public void setGain(float gain) {
        if (usgProcB != null) {
            usgProcB.gain = gain;
        }
    }

    // ---- control buttons

    /** Binds the listeners the buttons need beyond their onClick. */
    private void wireControls() {
        PressedBackgroundListener pressed = new PressedBackgroundListener(this);
        // Every tagged parameter button gets the pressed-colour listener.
        forEachParamButton(getWindow().getDecorView(), button -> button.setOnTouchListener(pressed));
        int[] modeButtons = {R.id.bm_mode_button_id, R.id.m_mode_button_id, R.id.m_mode_button_id2,
                R.id.bpw_mode_button_id, R.id.pw_mode_button_id};
        for (int id : modeButtons) {
            // These views must exist in the layout as ImageButton2, because a missing one fails
            // here during onCreate.
            ImageButton2 button = findViewById(id);
            button.setOnPressedChangeListener(new InputEventAdapter(this, 1));
        }
        ImageButton2 record = findViewById(R.id.record_stop_button_id);
        record.setOnPressedChangeListener(new ResultCallbackAdapter(0, this));
    }

    /** A parameter button: its command becomes active on the image (swipe or +/- steps it). */
    public void onCommandButtonClick(View button) {
        lastActivityTime = nowMillis();
        // The tag must be a number; choosing the same command again turns it off, and ids from 117
        // up are set with kind 2 instead of 1.
        int command = Integer.parseInt((String) button.getTag());
        if (surfaceView == null) {
            return;
        }
        if (surfaceView.command == command) {
            surfaceView.setCommand(0, 0);
        } else {
            surfaceView.setCommand(command, command >= 117 ? 2 : 1);
        }
    }

    public void onStepClick(View button) {
        lastActivityTime = nowMillis();
        if (surfaceView != null && surfaceView.command != 0) {
            // The step buttons act only while a command is active; the up button steps +1 and any
            // other -1.
            surfaceView.doCommand(button.getId() == R.id.step_up_button_id ? 1 : -1);
        }
    }

    public void onFreezeClick(View button) {
        lastActivityTime = nowMillis();
        if (probeDevice != null) {
            setFrozen(!frozen);
        }
    }

    public void onQuitClick(View button) {
        new AlertDialog.Builder(this).setMessage(R.string.quit_question)
                .setPositiveButton(android.R.string.yes, new DialogClickHandler(this, 0))
                .setNegativeButton(android.R.string.no, new EmptyClickListener(0)).create().show();
    }

    public void onNegativeClick(View button) {
        // Each negative toggle flips between 0 and 1 and reapplies the processor's tables before
        // its button text is refreshed.
        usgProcB.negative = usgProcB.negative == 0 ? 1 : 0;
        usgProcB.applyGammaContrast();
        runOnUiThread(new UiTask(this, 6));
    }

    public void onMNegativeClick(View button) {
        toneProcessor.negativeMode = toneProcessor.negativeMode == 0 ? 1 : 0;
        toneProcessor.applyToneCurve();
        runOnUiThread(new UiTask(this, 4));
    }

    public void onPwNegativeClick(View button) {
        usgProcPW.invertFlag = usgProcPW.invertFlag == 0 ? 1 : 0;
        usgProcPW.applyGammaContrastBrightnessNegative();
        runOnUiThread(new UiTask(this, 3));
    }

    public void onPwSpectralAveragingClick(View button) {
        if (pwDevice != null) {
            pwDevice.averagingMode = pwDevice.averagingMode == 1 ? 0 : 1;
        }
        runOnUiThread(new UiTask(this, 9));
    }

    public void onPwInvertClick(View button) {
        // The new polarity is the opposite of the processor's current one, applied through the
        // same path as an automatic result.
        pwGain = usgProcPW.polarity == 0 ? 1 : 0;
        applyPwGain();
    }

    public void onScanDirectionClick(View button) {
        if (surfaceView != null) {
            surfaceView.flipped = !surfaceView.flipped;
            // The flip is kept in both the view and the B processor, and applyProcSettings passes
            // invertFlag on to setBeamGeometry.
            usgProcB.invertFlag = surfaceView.flipped ? 1 : 0;
            applyProcSettings();
        }
        runOnUiThread(new MainActivityTask(this, 6));
    }

    public void onClearMeasurementsClick(View button) {
        if (surfaceView != null) {
            surfaceView.measurementsClear();
        }
    }

    public void onClearLastMeasurementClick(View button) {
        if (surfaceView != null) {
            surfaceView.lastMeasurementClear();
        }
    }

    /** The log folder prompt on API 30 and up (DialogClickHandler 1). */
    public void askLogFolder() {
        new AlertDialog.Builder(this).setMessage(R.string.log_folder_question)
                .setPositiveButton(android.R.string.yes, new DialogClickHandler(this, 1))
                .setNegativeButton(android.R.string.no, new EmptyClickListener(0)).create().show();
    }

    // ---- refreshing what the screen shows

    public void updateControls() {
        updateControls(true);
    }

    /** Every button text, the toolbar and the panels from the current values. */
    public void updateControls(boolean all) {
        // B texts are always redone, the other panels' labels only when all is true, and then the
        // toolbar, indicators and service-mode visibility.
        updateBModeControls();
        if (all) {
            updateLabels();
        }
        updateToolbar();
        updateIndicators();
        updateServiceModeControls();
    }

    public void updateBModeControls() {
        showFrequency();
        showCommand1();
        showCommand3();
        showCommand6();
        showCommand8();
        showCommand4();
        showCommand5();
        showCommand9();
        showCommand19();
        showKernelType();
        showRejectThreshold();
        showCommand11();
        showGamma();
        showBrightness();
        showCommand14();
        showZoom();
        runOnUiThread(new UiTask(this, 6));
        runOnUiThread(new MainActivityTask(this, 6));
    }

    public void updateLabels() {
        showCommand21();
        showCommand22();
        showBlackLevel();
        showCommand24();
        showContrast();
        showBrightnessSetting();
        showCommand27();
        runOnUiThread(new UiTask(this, 4));
        // The PW labels are redone only with the PW-capable driver.
        if (pwDevice != null) {
            showCommand29();
            showCommand30();
            showCommand31();
            showCommand35();
            showCommand37();
            showCommand41();
            runOnUiThread(new UiTask(this, 3));
            runOnUiThread(new UiTask(this, 9));
            runOnUiThread(new UiTask(this, 10));
        }
    }

    public void updateToolbar() {
        updateFreeze(frozen);
        runOnUiThread(new MainActivityTask(this, 8));
    }

    public void updateIndicators() {
        if (fpsView != null) {
            // INVISIBLE keeps the label's space in the layout.
            fpsView.setVisibility(showUltrasoundFrameRate == 1 ? View.VISIBLE : View.INVISIBLE);
        }
        runOnUiThread(new UiTask(this, 7));
    }

    public void updateMenus() {
        runOnUiThread(new MainActivityTask(this, 8));
    }

    /** The view shows the current mode's layout. */
    public void updateDisplay() {
        if (surfaceView != null) {
            surfaceView.setScanState(currentMode);
            surfaceView.usgUpdateOverlay();
        }
    }

    public void updateTitle() {
        setTitle(probeDevice != null ? getString(R.string.app_name) + " - " + probeDevice.getProbeName(probeDevice.getProbeCode(false))
                : getString(R.string.app_name));
    }

    public void updateStatusBar() {
        showNoDeviceView(noDevice);
    }

    /** Values the probe holds, read back into the fields the buttons show. */
    public void reloadParams() {
        if (probeDevice != null) {
            frequency = probeDevice.getFrequency();
            crudeVga = probeDevice.getTgcArray();
            level = probeDevice.getGain();
            lineDensity = probeDevice.getLinesDensity();
        }
    }

    public void refreshControls() {
        updateControls(true);
    }

    public void refreshLayout() {
        refreshPanels();
    }

    public void resetView() {
        redrawImage();
    }

    public void refreshStatus() {
        updateStatusBar();
    }

    public void refreshUi() {
        updateControls(true);
        refreshPanels();
    }

    public void updateButtons() {
        updateControls(true);
    }

    public void refreshToolbar() {
        updateToolbar();
    }

    public void refreshParamButtons() {
        updateBModeControls();
        updateLabels();
    }

    public void refreshModeButtons() {
        runOnUiThread(new MainActivityTask(this, 8));
    }

    public void updateControlsLayout() {
        refreshPanels();
    }

    public void refreshDisplay() {
        updateDisplay();
    }

    /**
     * The settings object the PW gate drag writes (FrameSettingsRunnable) and the options dialog
     * re-sends (OptionsDismissListener): it holds the gate value (size high, start low 16 bits).
     * Only these members of UsgSettings have callers; the others are not served.
     */
    private UsgSettings createPwGateSettings() {
        // The gate starts at size 1 and start 0.
        final int[] gate = {1 << 16};
        return (UsgSettings) Proxy.newProxyInstance(UsgSettings.class.getClassLoader(), new Class<?>[]{UsgSettings.class},
                (proxy, method, args) -> {
                    // Calls are matched by method name; equals and hashCode also reach this
                    // handler and throw, like every other method not listed.
                    switch (method.getName()) {
                        case "getRxDelay":
                            return gate[0];
                        case "setRxDelay":
                            gate[0] = (Integer) args[0];
                            return null;
                        case "flush":
                            // flush copies the held value to frameValue and sends it on to the
                            // device and the view.
                            frameValue = gate[0];
                            updateFrameControls();
                            return null;
                        case "toString":
                            return "PwGateSettings";
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
