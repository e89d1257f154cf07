/*
 * Overlays depth, time and velocity scales, measurements, scan lines and gates on a GL-rendered
 * scan image, and turns touches and pinches into measurement edits, zoom, pan, TGC edits and swipe
 * commands. UI-thread code mostly changes fields and then calls usgUpdateOverlay, which raises a
 * counter capped at 3. A draw thread started from surfaceCreated spends that counter at most once
 * per 30 ms: it repaints an offscreen bitmap through drawFrames, hands a copy to the renderer as
 * texture slot 3 and requests a GL frame, and it also times out commands. scanState decides which
 * B, M and PW areas exist and where they sit, so it steers drawing and hit-testing alike.
 */
package lt.Garvavo.EchoWaveA;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

import androidx.activity.DispatchTask;
import androidx.activity.ViewCoordinates;
import androidx.activity.UiQueryTask;

import app.render.FrameRenderer;
import app.render.UsgGlRenderer;
import app.render.UsgFrameProcessor;
import app.render.UsgProcessorB;
import app.render.UsgProcessorM;
import app.render.UsgProcessorPW;

import app.ui.AppLog;
import app.ui.CommandTask;
import app.ui.FrameSettingsRunnable;
import app.ui.ImageRenderer;
import app.ui.ModeRunnable;
import app.ui.ScanUpdateRunnable;
import app.ui.ServiceActionRunnable;
import app.ui.SimpleActionRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import lt.Garvavo.UsgfA.UsgProcBImp;
import lt.Garvavo.UsgfA.UsgProcPWImp;

/**
 * Implements Runnable only to serve as the body of the overlay draw thread, and registers itself
 * as SurfaceHolder.Callback in the constructor so surface creation and destruction start and stop
 * that thread. Most fields are public and are touched from both the UI thread and the draw thread;
 * inside this class only offscreen painting (offScreenSynch) and requestRender (renderLock) run
 * under a lock.
 */
public class UsgSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * COLOR_BLACK is only passed to drawColor with PorterDuff CLEAR, which leaves every pixel
     * transparent whatever color is given, so the overlay bitmap starts each repaint empty.
     */
    public static final int COLOR_BLACK = Color.rgb(0, 0, 0);
    public static final int COLOR_TEXT = Color.rgb(190, 190, 190);
    /**
     * The plain measurement color; COLOR_MEASUREMENT_ACTIVE below marks only the newest
     * measurement while measurementStep is non-zero, so the user sees which one is still being
     * placed.
     */
    public static final int COLOR_MEASUREMENT = Color.rgb(224, 115, 0);
    public static final int COLOR_MEASUREMENT_ACTIVE = Color.rgb(251, 137, 0);
    public static final int COLOR_M_LINE = Color.rgb(250, 250, 0);
    public static final int COLOR_PW_LINE = Color.rgb(250, 250, 0);

    /**
     * Pinch span at the last applied zoom step; onScale compares the current span with it against
     * gestureTolerance so finger jitter smaller than about 1 dp does not change the zoom.
     */
    public float lastSpan;
    /**
     * One-based index (1 to 5) of the TGC point nearest the last horizontal drag, or -1 when that
     * drag was not within 100 px of any point; set in onTouchEvent only.
     */
    public int tgcSelectedPoint;
    /**
     * +1 or -1 from the sign of tgcSwipeCount; it keeps its previous value while the count is
     * zero.
     */
    public int tgcDirection;
    /**
     * Set by startDrawThread and cleared both by run() on exit and by stopDrawThread;
     * startDrawThread creates a new thread only while this is null, so at most one draw thread is
     * started per surface.
     */
    public Thread drawThread = null;
    /**
     * True from surfaceCreated until surfaceDestroyed; startDrawThread does nothing while it is
     * false, which keeps the draw loop from running without a surface.
     */
    public boolean surfaceReady = false;
    /**
     * Loop flag of run(); clearing it lets the loop finish its current pass and exit within about
     * 10 ms.
     */
    public boolean drawRunning = false;
    public Paint textPaint = new Paint();
    public Typeface typeface = Typeface.create(Typeface.DEFAULT, 0);
    /**
     * -1 until setScanState is called. Each value selects which of drawFrameB, drawFrameM and
     * drawFramePW run and which rectangles getBRect, getMRect and getPWRect return; -1 gives an
     * empty B rectangle but drawFrames still calls drawFrameB so info and message texts appear.
     */
    public int scanState = -1;
    public int imageWidth = 0;
    public int imageHeight = 0;
    /**
     * Unzoomed rectangle of the scaled image inside the B area, rebuilt on every drawFrameB; touch
     * code uses its left and top to map view points back into image pixels.
     */
    public RectF imageRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * imageRect after zoom and pan, each edge being edge * zoom + shift, e.g. left 100 at zoom 2
     * and shiftX -50 gives 150.
     */
    public RectF zoomedImageRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * View pixels per image pixel, computed by drawFrameB as B-area height / imageHeight; it stays
     * 1 until a frame with image data has been drawn, and touch branches skip their work while it
     * is 0.
     */
    public float imageScale = 1.0F;
    /**
     * When set, pwCorrectionAnglePointsCalculate negates the correction angle and drawFrameB draws
     * the scan-direction bitmap near the right edge instead of at x 100.
     */
    public boolean flipped = false;
    public Bitmap scanDirLiveBitmap = null;
    public Bitmap scanDirFrozenBitmap = null;
    public String infoText = "";
    public String messageText = "";
    /**
     * Configuration orientation; 1 (portrait, as the log in onSizeChanged shows) stacks the B area
     * above the M or PW area, any other value places them side by side.
     */
    public int screenOrientation = 1;
    public ImageRenderer renderer = null;
    /**
     * Every use casts this to UsgGlRenderer, so a FrameRenderer handed to setUsgProc must be one
     * or those casts throw; the exceptions are caught and logged by the calling method.
     */
    public FrameRenderer proc = null;
    public UsgProcessorB procB = null;
    public UsgProcessorM procM = null;
    public UsgProcessorPW procPW = null;
    /**
     * Held only around requestRender in refreshSurface.
     */
    public final Object renderLock = new Object();
    /**
     * Pending overlay repaints. usgUpdateOverlay raises it up to 3 and each repainting pass of
     * run() lowers it by one, so a burst of changes yields at most three repaints spaced by at
     * least 30 ms.
     */
    public final AtomicInteger overlayUpdates = new AtomicInteger(0);
    /**
     * Reused ARGB_8888 bitmap that paintOverlay draws into; it is recreated only when the view
     * size changes, always under offScreenSynch.
     */
    public Bitmap offScreen = null;
    public final Canvas offScreenCanvas = new Canvas();
    public final Paint offScreenPaint = new Paint();
    public final Object offScreenSynch = new Object();
    /**
     * Active touch command. 0 means none, 16 shows and drags the TGC points, 117 to 125 are
     * measurement tools added and edited by touches, and any other value is a swipe command that
     * run() resets to 0 after 3 s without a new setCommand or doCommand.
     */
    public int command = 0;
    /**
     * For swipe commands: 1 makes onTouchEvent fire doCommand during the move once a swipe counter
     * passes 1, 2 fires one doCommand on release from the dominant swipe direction.
     */
    public int commandMode = 1;
    public boolean frozen = false;
    /**
     * Which point of the newest measurement is being placed; 0 means none is in progress. Distance
     * tools go 1 then 2, ellipses 1, 2, 3, and points use only 1, each returning to 0 on the last
     * release.
     */
    public int measurementStep = 0;
    public float lastTouchX = 0.0F;
    public float lastTouchY = 0.0F;
    public float downX = 0.0F;
    public float downY = 0.0F;
    public float upX = 0.0F;
    public float upY = 0.0F;
    /**
     * Y at touch-down and release on the strip left of tgcAreaLeft; a release more than 5 px from
     * the down point posts DispatchTask(9, this).
     */
    public float leftEdgeDownY = 0.0F;
    public float leftEdgeUpY = 0.0F;
    /**
     * Net count of horizontal drag steps on one TGC point: right adds one, left takes one, and it
     * resets when a different point is dragged, on a TGC hold toggle, or after 5 s without
     * touches.
     */
    public int tgcSwipeCount = 0;
    public int tgcLastPoint = 0;
    public boolean tgcHoldActive = false;
    /**
     * Start time of a TGC hold; run() toggles command 16 once tgcHoldActive has stayed true for
     * more than 1000 ms since this time.
     */
    public long tgcHoldTime = 0L;
    public long currentTime = 0L;
    /**
     * Time of the last touch or pinch callback; run() ends TGC editing when it is more than 5000
     * ms old.
     */
    public long lastTouchTime = 0L;
    /**
     * Zoom of the B area; pinches clamp it to 0.5..3 and zoomReset sets 1. A view point is image
     * point * zoom + shift.
     */
    public float zoom = 1.0F;
    public float zoomFocusX = 0.0F;
    public float zoomFocusY = 0.0F;
    public float shiftX = 0.0F;
    public float shiftY = 0.0F;
    public boolean scaling = false;
    /**
     * Pointer id recorded on a touch-down that falls through to plain panning; -1 means panning is
     * off and MOVE events are ignored by the pan code.
     */
    public int activePointerId = -1;
    public boolean dragging = false;
    /**
     * X range of the TGC hit area in view pixels, 100..300 from the constructor; touches at or
     * left of tgcAreaLeft belong to the left-edge strip, and the TGC point X positions span this
     * width.
     */
    public int tgcAreaLeft = 0;
    public int tgcAreaWidth = 0;
    public float pwEdgeDownY = 0.0F;
    public float pwEdgeUpY = 0.0F;
    /**
     * Width in pixels of the strip at the left of the PW area used for vertical swipes; drags
     * right of it move the spectrum instead.
     */
    public int pwEdgeWidth = 0;
    /**
     * Signed swipe step counters for swipe commands, raised or lowered by 2-px moves and reset
     * after each fired command and on release.
     */
    public int swipeX = 0;
    public int swipeY = 0;
    /**
     * Start of the 3 s timeout for swipe commands, refreshed by setCommand and by each doCommand.
     */
    public long commandTime = 0L;
    /**
     * Touch points are moved up by this many dp times density so the finger does not hide the
     * point being placed; 50 dp at density 2 moves them 100 px.
     */
    public int touchOffsetDp = 50;
    /**
     * View position of the PW gate center at touch-down; drags move it by the finger travel before
     * it is mapped back to image pixels.
     */
    public float gateDragX = 0.0F;
    public float gateDragY = 0.0F;
    /**
     * Region where the current gesture started, fixed at ACTION_DOWN so a drag that crosses into
     * another area keeps its original handling.
     */
    public int touchRegion = -1;
    /**
     * When 1, the first depth tick in drawFrameB gets a 1-px offset.
     */
    public int firstTickOffsetMode = 1;
    /**
     * originY is the image row of depth 0, where the B depth scale, focus marker and the first TGC
     * point start.
     */
    public int originX = 0;
    public int originY = 0;
    /**
     * Image pixels per millimetre in the B image; a value of 0 or less makes drawFrameB skip
     * everything but the texts, and the PW gate positions (in mm) are converted with it.
     */
    public double pixelsPerMm = 0.0;
    public double depthFrom = 0.0;
    public double depthTo = 0.0;
    /**
     * Focus depth in mm; drawn as a triangle at originY + focusDepth * pixelsPerMm in the B area,
     * and at focusDepth times the M pixels-per-mm in the M-only states.
     */
    public int focusDepth = 0;
    /**
     * Five percentages of tgcAreaWidth; a value of 50 places its point at tgcAreaLeft + 100 with
     * the default width of 200.
     */
    public int[] tgcValues = new int[5];
    /**
     * View positions of the five TGC points, recomputed on every drawFrameB and used by
     * onTouchEvent to find the point nearest a drag.
     */
    public float[] tgcPointX = new float[5];
    public float[] tgcPointY = new float[5];
    /**
     * Number of setUsgImgDataB calls to wait before the M line shows in states 3 and 5; 0 shows it
     * at once.
     */
    public AtomicInteger mLineShowDelay = new AtomicInteger(0);
    public int mLineIndex = 32;
    public AtomicInteger pwLineShowDelay = new AtomicInteger(0);
    public int pwLineIndex = 32;
    /**
     * Correction angle in degrees applied around the gate center; 0 hides the angle marks.
     */
    public int correctionAngle = 0;
    /**
     * Gate start and size in millimetres along the PW scan line; pwGetScanLinePoint turns them
     * into image points by multiplying with pixelsPerMm.
     */
    public int pwGateSize = 1;
    public int pwGateStart = 0;
    public int secondGateSize = 0;
    public int secondGateStart = 0;
    /**
     * Scan line end points in image pixels, copied from setUsgImgDataB; getScanLinePt1 and
     * getScanLinePt2 return (0, 0) while they are null or out of range.
     */
    public float[] scanLineStartX = null;
    public float[] scanLineStartY = null;
    public float[] scanLineEndX = null;
    public float[] scanLineEndY = null;
    public float[] pwScanLineStartX = null;
    public float[] pwScanLineStartY = null;
    public float[] pwScanLineEndX = null;
    public float[] pwScanLineEndY = null;
    /**
     * Display density, read in run() before the first repaint; 1 until then.
     */
    public float density = 1.0F;
    public float depthScaleTextSize = 1.0F;
    public float velocityScaleTextSize = 1.0F;
    public float defaultTextSize = 1.0F;
    /**
     * Source and destination rectangles refreshed by drawFrameB from the image size and
     * zoomedImageRect.
     */
    public Rect srcRect = new Rect(0, 0, 0, 0);
    public Rect dstRect = new Rect(0, 0, 0, 0);
    public Rect infoTextBounds = new Rect(0, 0, 0, 0);
    public Rect messageTextBounds = new Rect(0, 0, 0, 0);
    /**
     * Each value/text pair caches one scale label so String.format and Integer.toString run only
     * when the value changes, not on every repaint; -1 forces the first formatting.
     */
    public int depthTopValue = -1;
    public String depthTopText = "";
    public int depthBottomValue = -1;
    public String depthBottomText = "";
    public int mDepthTopValue = -1;
    public String mDepthTopText = "";
    public int mDepthBottomValue = -1;
    public String mDepthBottomText = "";
    public float mTimeValue = -1.0F;
    public String mTimeText = "";
    public float pwTopVelocityValue = -1.0F;
    public String pwTopVelocityText = "";
    public float pwBottomVelocityValue = -1.0F;
    public String pwBottomVelocityText = "";
    public float pwTimeValue = -1.0F;
    public String pwTimeText = "";
    /**
     * Widths in pixels of the M and PW areas; getMRect and getPWRect center or right-align them
     * and add one pixel.
     */
    public int mScanWidth = 0;
    public int pwScanWidth = 0;
    public ScaleGestureDetector scaleDetector;
    /**
     * About 1 dp in pixels, from the constructor; smaller pinch span changes are ignored.
     */
    public float gestureTolerance;
    /**
     * Five parallel lists, one entry per measurement at the same index: start, end and extra
     * point, type (a command code) and region (1 B, 2 M, 3 PW). Every add and remove touches all
     * five; the draw loops skip drawing when the three point lists differ in size.
     */
    public ArrayList<PointF> measurementStartPoints;
    public ArrayList<PointF> measurementEndPoints;
    public ArrayList<PointF> measurementExtraPoints;
    public ArrayList<Integer> measurementTypes;
    public ArrayList<Integer> measurementRegions;

    /**
     * Builds the GL renderer and gesture detector and loads both scan-direction bitmaps; any
     * failure is logged and leaves the remaining fields at their defaults.
     */
    public UsgSurfaceView(Context context, AttributeSet set) {
        super(context, set);
        int tolerance = 0;
        try {
            // GLSurfaceView requires the client version and config chooser to be set before
            // setRenderer, and setRenderer to be called once, so createRenderer runs first and
            // only here.
            createRenderer();
            getHolder().addCallback(this);
            screenOrientation = getResources().getConfiguration().orientation;
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            Context viewContext = getContext();
            if (viewContext != null) {
                try {
                    // Rounds 1 dp to whole pixels, e.g. density 2.75 gives (int)(2.75 + 0.5) = 3;
                    // without a context or on error the tolerance stays 0, so any span change
                    // counts.
                    tolerance = (int) (viewContext.getResources().getDisplayMetrics().density * 1.0F + 0.5F);
                } catch (Exception e) {
                    AppLog.logError("UsgSurfaceView.dp2px:", e, true);
                }
            }
            gestureTolerance = tolerance;
            // Fixed pixel sizes of the TGC hit area and the PW edge strip, not scaled by density.
            tgcAreaLeft = 100;
            tgcAreaWidth = 200;
            pwEdgeWidth = 200;
            measurementStartPoints = new ArrayList<>();
            measurementEndPoints = new ArrayList<>();
            measurementExtraPoints = new ArrayList<>();
            measurementTypes = new ArrayList<>();
            measurementRegions = new ArrayList<>();
            Resources resources = getResources();
            scanDirLiveBitmap = BitmapFactory.decodeResource(resources, R.drawable.scan_dir_img_live);
            scanDirFrozenBitmap = BitmapFactory.decodeResource(resources, R.drawable.scan_dir_img_frozen);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView constructor:", e, true);
        }
    }

    /**
     * Called when the measurement list goes from empty to one entry or back to empty, so the UI
     * can refresh whatever depends on having measurements; it only posts SimpleActionRunnable(1).
     */
    public static void measurementsClearUpdateGui() {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new SimpleActionRunnable(1));
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.MeasurementsClearUpdateGui:", e, true);
        }
    }

    /**
     * Reads result[0] right after posting the task. runOnUiThread runs the task at once only when
     * called on the UI thread, so the value can come from the task only there; from another thread
     * the task is merely queued and false is returned. Callers in this class are onTouchEvent and
     * onScale.
     */
    public static boolean pwScanningControlsVisible() {
        try {
            boolean[] result = new boolean[1];
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new DispatchTask(10, result));
            }
            return result[0];
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PWScanningControlsVisible:", e, true);
            return false;
        }
    }

    // Rotates (x, y) around (centerX, centerY) by the given angle in degrees.
    public static PointF rotate(double angleDeg, double x, double y, double centerX, double centerY) {
        // Offsets are taken relative to the center, rotated, and the center is added back at the
        // end.
        double dx = x - centerX;
        double dy = y - centerY;
        double rad = 3.141592653589793 * angleDeg / 180.0;
        try {
            PointF rotated;
            try {
                double sin = Math.sin(rad);
                double cos = Math.cos(rad);
                // Standard rotation; turning (1, 0) by 90 degrees about (0, 0) gives (0, 1), which
                // on a y-down screen looks clockwise. On any exception the rotated offset falls
                // back to (0, 0), so the center itself is returned.
                rotated = new PointF((float) (dx * cos - dy * sin), (float) (dx * sin + dy * cos));
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.Rotate0:", e, true);
                rotated = new PointF(0.0F, 0.0F);
            }
            return new PointF(rotated.x + (float) centerX, rotated.y + (float) centerY);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.RotateC:", e, true);
            return new PointF(0.0F, 0.0F);
        }
    }

    /**
     * Stores the command and its mode and posts ModeRunnable(0) so the UI can reflect the change;
     * run() calls it with (0, 0) for timeouts.
     */
    public final void setCommand(int cmd, int mode) {
        try {
            command = cmd;
            commandMode = mode;
            // Only swipe commands restart the 3 s timeout here; 0, 16 and the measurement commands
            // are not timed out by run(), so their commandTime is left alone.
            if (cmd != 0 && cmd != 16 && cmd != 117 && cmd != 118 && cmd != 119 && cmd != 120 && cmd != 121
                    && cmd != 122 && cmd != 123 && cmd != 125) {
                commandTime = currentTimeMs();
            }
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new ModeRunnable(0));
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.SetCommand:", e, true);
        }
    }

    /**
     * Receives the geometry of each new B frame and the scan line coordinates, and repaints only
     * when something visible changed or a line delay ran out, so a stream of identical frames
     * costs no overlay work.
     */
    public final void setUsgImgDataB(int width, int height, int tickOffsetMode, int newOriginX, int newOriginY,
            double newPixelsPerMm, double newDepthFrom, double newDepthTo, float[] lineStartX, float[] lineStartY,
            float[] lineEndX, float[] lineEndY, float[] pwLineStartX, float[] pwLineStartY, float[] pwLineEndX,
            float[] pwLineEndY) {
        try {
            boolean refresh = false;
            // Any change of size, first-tick mode, origin, scale or depth range marks the geometry
            // as changed; the fields are updated in every case.
            boolean geometryChanged = !(imageWidth == width && imageHeight == height);
            imageWidth = width;
            imageHeight = height;
            if (firstTickOffsetMode != tickOffsetMode) {
                geometryChanged = true;
            }
            firstTickOffsetMode = tickOffsetMode;
            if (originX != newOriginX || originY != newOriginY || pixelsPerMm != newPixelsPerMm) {
                geometryChanged = true;
            }
            originX = newOriginX;
            originY = newOriginY;
            pixelsPerMm = newPixelsPerMm;
            if (depthFrom != newDepthFrom || depthTo != newDepthTo) {
                geometryChanged = true;
            }
            depthFrom = newDepthFrom;
            depthTo = newDepthTo;
            // Arrays are copied, so later changes by the caller's buffers cannot alter what the
            // overlay draws; a null array keeps the previous copy.
            if (lineStartX != null) {
                scanLineStartX = Arrays.copyOf(lineStartX, lineStartX.length);
            }
            if (lineStartY != null) {
                scanLineStartY = Arrays.copyOf(lineStartY, lineStartY.length);
            }
            if (lineEndX != null) {
                scanLineEndX = Arrays.copyOf(lineEndX, lineEndX.length);
            }
            if (lineEndY != null) {
                scanLineEndY = Arrays.copyOf(lineEndY, lineEndY.length);
            }
            // The four PW arrays are replaced together whenever pwLineStartX is given.
            if (pwLineStartX != null) {
                pwScanLineStartX = Arrays.copyOf(pwLineStartX, pwLineStartX.length);
                pwScanLineStartY = Arrays.copyOf(pwLineStartY, pwLineStartY.length);
                pwScanLineEndX = Arrays.copyOf(pwLineEndX, pwLineEndX.length);
                pwScanLineEndY = Arrays.copyOf(pwLineEndY, pwLineEndY.length);
            }
            // Counts the delays down once per frame; reaching zero forces a repaint so the line
            // appears. setPWLineDelayedShow sets 2, so the PW line shows with the second frame
            // after the call.
            if (mLineShowDelay.get() > 0 && mLineShowDelay.decrementAndGet() <= 0) {
                refresh = true;
            }
            if (pwLineShowDelay.get() > 0 && pwLineShowDelay.decrementAndGet() <= 0) {
                refresh = true;
            }
            // The B processor receives its own copy of the current B rectangle so its drawing area
            // follows the new layout.
            if (geometryChanged) {
                Rect rect = getBRect();
                UsgProcessorB processorB = this.procB;
                if (processorB != null) {
                    ((UsgProcBImp) processorB).imageRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
                }
                refresh = true;
            }
            if (refresh) {
                usgUpdateOverlay();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.SetUsgImgDataB:", e, true);
        }
    }

    /**
     * Pushes the view's zoom and pan to the B processor. Its offsets add half of the extra size
     * the zoom creates: for a 1000 x 800 area at zoom 2 with no shift, offsetX = 1000 * 1 / 2 =
     * 500 and offsetY = 400. Without a B processor nothing happens.
     */
    public final void usgSetZoomAndShift(float newZoom, float newShiftX, float newShiftY) {
        try {
            if (this.procB == null) {
                return;
            }
            Rect rect = getBRect();
            float rectWidth = rect.width();
            float zoomDelta = newZoom - 1.0F;
            float adjustedShiftY = rect.height() * zoomDelta / 2.0F + newShiftY;
            UsgProcBImp processorB = (UsgProcBImp) this.procB;
            processorB.gain = newZoom;
            processorB.offsetX = rectWidth * zoomDelta / 2.0F + newShiftX;
            processorB.offsetY = adjustedShiftY;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.UsgSetZoomAndShift:", e, true);
        }
    }

    /**
     * Lets the UI refresh zoom-dependent controls (SimpleActionRunnable(2)) and schedules a
     * repaint.
     */
    public final void zoomUpdateGui() {
        try {
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new SimpleActionRunnable(2));
            }
            usgUpdateOverlay();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.ZoomUpdateGui:", e, true);
        }
    }

    /**
     * Chooses the GL ES client version from MainActivity.getGlesVersion: 3 or higher asks for 3, 2
     * asks for 2, and anything lower, or no activity, leaves the default.
     */
    public final void createRenderer() {
        try {
            Pair pair = Pair.create(0, 0);
            MainActivity activity = MainActivity.instance;
            if (activity != null) {
                pair = activity.getGlesVersion();
            }
            if (((Integer) pair.first).intValue() >= 3) {
                setEGLContextClientVersion(3);
            } else if (((Integer) pair.first).intValue() >= 2) {
                setEGLContextClientVersion(2);
            }
            // Requests 8 bits each for red, green, blue and alpha and no depth or stencil buffer.
            super.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            setRenderer(renderer = new ImageRenderer());
            // Mode 0 renders only on requestRender, so nothing reaches the screen until
            // refreshSurface is called.
            setRenderMode(0);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.CreateRenderer:", e, true);
        }
    }

    /**
     * Restarts the 3 s command timeout and lets CommandTask apply one step of the active command
     * in the given direction (+1 or -1) on the UI thread.
     */
    public final void doCommand(int direction) {
        try {
            commandTime = currentTimeMs();
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new CommandTask(this, direction));
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DoCommand:", e, true);
        }
    }

    /**
     * Draws the M area's depth scale (left), time scale (bottom), focus marker and M measurements.
     * It needs both ratios from the M processor's sink, read as pixels per second (mRatioY) and
     * pixels per mm (mRatioX); if either is missing or not positive nothing is drawn and the
     * canvas is left unclipped.
     */
    public final void drawFrameM(Canvas canvas, Paint paint) {
        try {
            Rect rect = getMRect();
            if (rect.width() > 0 && rect.height() > 0) {
                UsgProcessorM processorM = this.procM;
                if (processorM != null) {
                    UsgGlRenderer usgProc = ((UsgFrameProcessor) processorM).sink;
                    double pixelsPerSecond;
                    if (usgProc != null) {
                        pixelsPerSecond = usgProc.mRatioY;
                    } else {
                        pixelsPerSecond = 0.0;
                    }
                    UsgGlRenderer usgProc1 = ((UsgFrameProcessor) processorM).sink;
                    double mPixelsPerMm;
                    if (usgProc1 != null) {
                        mPixelsPerMm = usgProc1.mRatioX;
                    } else {
                        mPixelsPerMm = 0.0;
                    }
                    if (!(pixelsPerSecond <= 0.0) && !(mPixelsPerMm <= 0.0)) {
                        canvas.save();
                        canvas.clipRect(rect);
                        int left = rect.left;
                        int top = rect.top;
                        int bottom = rect.bottom;
                        paint.setTextSize(this.depthScaleTextSize);
                        // The top label is always 0; the check only avoids rebuilding the text
                        // each frame.
                        if (mDepthTopValue != 0) {
                            mDepthTopValue = 0;
                            this.mDepthTopText = Integer.toString(0);
                        }
                        String topText = this.mDepthTopText;
                        float rectLeft = left;
                        float scaleX = rectLeft + 0.0F;
                        float textX = scaleX + 45.0F;
                        float rectTop = top;
                        canvas.drawText(topText, textX, rectTop + 25.0F, paint);
                        // Depth ticks every 10 mm, a long one every 50 mm
                        float lastTickY = 0.0F;
                        int lastDepth = 0;
                        float tickY = 0.0F;
                        int tickIndex = 0;
                        int depth = 0;
                        while (tickY < rect.height()) {
                            int tickLength = tickIndex % 5 == 0 ? 30 : 15;
                            // The first tick is moved down 1 px so it is not cut off by the clip
                            // at the area's top edge.
                            float lineY = 1.0F * tickY + rectTop + (tickIndex == 0 ? 1.0F : 0.0F);
                            canvas.drawLine(scaleX, lineY, scaleX + tickLength, lineY, paint);
                            tickIndex++;
                            lastTickY = tickY;
                            tickY = (float) mPixelsPerMm * 10.0F + tickY;
                            lastDepth = depth;
                            depth += 10;
                        }
                        // Keeps the bottom label 20 px above the area's bottom; with the example
                        // above 280 + 20 is not below 300, so the label moves to 280.
                        if (lastTickY + 20.0F > rect.height()) {
                            lastTickY = rect.height() - 20;
                        }
                        if (mDepthBottomValue != lastDepth) {
                            mDepthBottomValue = lastDepth;
                            mDepthBottomText = Integer.toString(lastDepth);
                        }
                        canvas.drawText(mDepthBottomText, textX, lastTickY * 1.0F + rectTop + 5.0F, paint);
                        // Time ticks every 0.1 s
                        float rectHeight = rect.height();
                        int lastTimeTick = 0;
                        int timeTick = 0;
                        float lastTickX = 0.0F;
                        float lastSeconds = 0.0F;
                        float seconds = 0.0F;
                        float nextIndex = 0.0F;
                        // Tick n sits at pixelsPerSecond * n / 10. With 200 px/s and a 250-px area
                        // ticks go to n = 12 at 240 px, and only multiples of 5 are drawn (30 px
                        // at multiples of 10, else 15).
                        for (float tickX = 0.0F; tickX <= rect.width(); tickX = (float) pixelsPerSecond * nextIndex / 10.0F) {
                            int tickLength = timeTick % 10 == 0 ? 30 : 15;
                            if (timeTick % 5 == 0) {
                                float lineX = rectLeft + tickX;
                                float lineY = rectHeight * 1.0F + rectTop;
                                canvas.drawLine(lineX, lineY, lineX, lineY - tickLength, paint);
                            }
                            int next = timeTick + 1;
                            nextIndex = next;
                            lastSeconds = seconds;
                            seconds = nextIndex * 0.1F;
                            lastTimeTick = timeTick;
                            timeTick = next;
                            lastTickX = tickX;
                        }
                        // The label stays at least 70 px from the right edge; in the example 240 +
                        // 70 > 250, so it goes to 180 and a short extra tick is drawn there
                        // because tick 12 was not drawn.
                        float labelX = 70.0F + lastTickX > rect.width() ? rect.width() - 70 : lastTickX;
                        if (lastTimeTick % 5 != 0) {
                            float lineX = rectLeft + labelX;
                            float lineY = rectHeight * 1.0F + rectTop;
                            canvas.drawLine(lineX, lineY, lineX, lineY - 15, paint);
                        }
                        // lastSeconds trails by one step so it ends at the last tick's time, 1.2 s
                        // in the example.
                        if (mTimeValue != lastSeconds) {
                            mTimeValue = lastSeconds;
                            mTimeText = String.format(Locale.US, "%.1f", Float.valueOf(lastSeconds));
                        }
                        canvas.drawText(mTimeText, rectLeft + labelX, bottom - 35, paint);
                        int state = this.scanState;
                        // The focus triangle appears only in states 7 and 8, where the M area has
                        // no B area beside it; it is 30 px tall and points right.
                        if (state == 7 || state == 8) {
                            // Focus depth marker
                            float markerX = left + 12;
                            float markerY = (float) focusDepth * (float) mPixelsPerMm * 1.0F + rectTop;
                            Path path = new Path();
                            path.setFillType(Path.FillType.EVEN_ODD);
                            float markerBottom = markerY + 15.0F;
                            path.moveTo(markerX, markerBottom);
                            path.lineTo(markerX, markerY - 15.0F);
                            path.lineTo(markerX + 20.0F, markerY);
                            path.lineTo(markerX, markerBottom);
                            path.close();
                            canvas.drawPath(path, paint);
                        }
                        paint.setColor(COLOR_MEASUREMENT);
                        // M measurements are stored in view pixels (distanceAdd converts only
                        // region 1), so they are drawn without zoom or shift.
                        ArrayList<PointF> starts = measurementStartPoints;
                        if (starts != null && measurementEndPoints != null && measurementExtraPoints != null
                                && starts.size() == measurementEndPoints.size()
                                && measurementStartPoints.size() == measurementExtraPoints.size()) {
                            for (int index = 0; index < measurementStartPoints.size(); index++) {
                                paint.setColor(measurementStep != 0 && index == measurementStartPoints.size() - 1
                                        ? COLOR_MEASUREMENT_ACTIVE : COLOR_MEASUREMENT);
                                PointF start = measurementStartPoints.get(index);
                                PointF end = measurementEndPoints.get(index);
                                // Type 119 in region 2: distance = vertical pixels / px per mm and
                                // time = horizontal pixels / px per s. For 40 px at 4 px/mm and
                                // 100 px at 200 px/s this gives 10 mm, 0.5 s and 10 / 0.5 = 20
                                // mm/s.
                                if (measurementTypes.get(index).intValue() == 119
                                        && measurementRegions.get(index).intValue() == 2) {
                                    canvas.drawLine(start.x, start.y, end.x, end.y, paint);
                                    drawCross(start.x, start.y, canvas, paint);
                                    drawCross(end.x, end.y, canvas, paint);
                                    double distance = Math.abs(start.y - end.y) / (1.0F * mPixelsPerMm);
                                    double time = Math.abs(start.x - end.x) / pixelsPerSecond;
                                    double velocity = time > 0.0 ? distance / time : 0.0;
                                    String text = String.format(Locale.US, "%d: %.1f mm; t=%.3f s; v=%.1f mm/s",
                                            Integer.valueOf(index + 1), Double.valueOf(distance), Double.valueOf(time),
                                            Double.valueOf(velocity));
                                    PointF textPos = computeTextPosition(2, start.x, start.y, end.x, end.y, text, paint);
                                    canvas.drawText(text, textPos.x, textPos.y, paint);
                                } else if (measurementTypes.get(index).intValue() == 120
                                        && measurementRegions.get(index).intValue() == 2) {
                                    canvas.drawLine(start.x, start.y, end.x, end.y, paint);
                                    drawCross(start.x, start.y, canvas, paint);
                                    drawCross(end.x, end.y, canvas, paint);
                                    double time = Math.abs(start.x - end.x) / pixelsPerSecond;
                                    // Type 120 uses only the horizontal span: the shown value is
                                    // 120 / t rounded, e.g. 0.5 s gives 240, and a zero time gives
                                    // 0 instead of dividing.
                                    int heartRate = time > 0.0 ? (int) Math.round(120.0 / time) : 0;
                                    String text = String.format(Locale.US, "%d: HR2b=%d b/min; t=%.3f s",
                                            Integer.valueOf(index + 1), Integer.valueOf(heartRate), Double.valueOf(time));
                                    PointF textPos = computeTextPosition(2, start.x, start.y, end.x, end.y, text, paint);
                                    canvas.drawText(text, textPos.x, textPos.y, paint);
                                }
                            }
                        }
                        canvas.restore();
                        return;
                    }
                }
            }
            return;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DrawFrameM", e, true);
        }
    }

    /**
     * Draws the PW area's velocity scale around the baseline, its time scale and the PW
     * measurements. Pixels per second, pixels per cm/s, baseline offset and polarity come from the
     * PW processor and its display; without a positive ratio nothing is drawn.
     */
    public final void drawFramePW(Canvas canvas, Paint paint) {
        try {
            Rect rect = getPWRect();
            if (rect.width() > 0 && rect.height() > 0) {
                UsgProcessorPW processorPW = this.procPW;
                if (processorPW != null) {
                    UsgGlRenderer usgProc = ((UsgProcPWImp) processorPW).display;
                    double pixelsPerSecond;
                    if (usgProc != null) {
                        pixelsPerSecond = usgProc.pwRatioY;
                    } else {
                        pixelsPerSecond = 0.0;
                    }
                    UsgGlRenderer usgProc1 = ((UsgProcPWImp) processorPW).display;
                    double pixelsPerVelocity;
                    if (usgProc1 != null) {
                        pixelsPerVelocity = usgProc1.pwRatioX;
                    } else {
                        pixelsPerVelocity = 0.0;
                    }
                    UsgProcessorPW processorPW1 = this.procPW;
                    UsgGlRenderer usgProc2 = ((UsgProcPWImp) processorPW1).display;
                    double baseline = usgProc2 != null ? usgProc2.pwOffset : 0.0;
                    int invert = ((UsgProcPWImp) processorPW1).polarity;
                    if (!(pixelsPerSecond <= 0.0) && !(pixelsPerVelocity <= 0.0)) {
                        canvas.save();
                        canvas.clipRect(rect);
                        int left = rect.left;
                        int top = rect.top;
                        int right = rect.right;
                        int bottom = rect.bottom;
                        int width = rect.width();
                        int height = rect.height();
                        paint.setTextSize(velocityScaleTextSize);
                        int rectHeight = bottom - top;
                        // The area's height is split into 11 equal steps and ticks are placed at
                        // each step above and below the baseline, but only those inside the area
                        // are drawn.
                        double tickStep = (double) Math.abs(rectHeight) / 11;
                        float baselineY = (float) baseline * 1.0F;
                        float rectTop = top;
                        float baselineScreenY = rectTop + baselineY;
                        float baselineLineY = baselineScreenY - 1.0F;
                        float rectLeft = left;
                        float heightF = rectHeight;
                        canvas.drawLine(rectLeft, baselineLineY, right, baselineLineY, paint);
                        // Velocity ticks above and below the baseline
                        float topTickY = baselineY;
                        float bottomTickY = topTickY;
                        // Example: height 330 gives 30-px steps; with the baseline at 150 the
                        // upper ticks end at 0 and the lower at 330, so topTickY = 0 and
                        // bottomTickY = 330.
                        for (int tick = 1; tick <= 11; tick++) {
                            float offset = (float) tick * (float) tickStep;
                            float upY = baselineY - offset;
                            topTickY = upY >= 0.0F ? upY : topTickY;
                            float upScreenY = rectTop + upY;
                            if (upScreenY >= rectTop && upScreenY <= bottom) {
                                canvas.drawLine(rectLeft, upScreenY, rectLeft + 10.0F, upScreenY, paint);
                            }
                            float downY = baselineY + offset;
                            if (downY <= heightF) {
                                bottomTickY = downY;
                            }
                            float downScreenY = rectTop + downY;
                            if (downScreenY >= rectTop && downScreenY <= bottom) {
                                canvas.drawLine(rectLeft, downScreenY, rectLeft + 10.0F, downScreenY, paint);
                            }
                        }
                        float topOffset = topTickY - baselineY;
                        float absTopOffset = Math.abs(topOffset);
                        // Labels show the velocity of the outermost drawn tick: 150 px at 1.5 px
                        // per cm/s gives 100.0 above and 180 / 1.5 = 120.0 below.
                        float velocityScale = (float) pixelsPerVelocity * 1.0F;
                        float topVelocity = absTopOffset / velocityScale;
                        float bottomOffset = bottomTickY - baselineY;
                        float bottomVelocity = Math.abs(bottomOffset) / velocityScale;
                        // A label is hidden when its outermost tick is less than one step from the
                        // baseline, e.g. a baseline at y 10 leaves topTickY at the baseline and no
                        // upper label.
                        boolean showTop = !(Math.abs(topOffset) + 1.0F < tickStep);
                        boolean showBottom = !(Math.abs(bottomOffset) + 1.0F < tickStep);
                        float topValue;
                        float bottomValue;
                        // Polarity 0 shows positive values above the baseline and negative below;
                        // any other value swaps the signs.
                        if (invert == 0) {
                            topValue = Math.abs(topVelocity);
                            bottomValue = -Math.abs(bottomVelocity);
                        } else {
                            topValue = -Math.abs(topVelocity);
                            bottomValue = Math.abs(bottomVelocity);
                        }
                        if (pwTopVelocityValue != topValue) {
                            pwTopVelocityValue = topValue;
                            this.pwTopVelocityText = String.format(Locale.US, "%.1f", Float.valueOf(topValue));
                        }
                        if (pwBottomVelocityValue != bottomValue) {
                            pwBottomVelocityValue = bottomValue;
                            pwBottomVelocityText = String.format(Locale.US, "%.1f", Float.valueOf(bottomValue));
                        }
                        Rect textBounds = new Rect();
                        String topText = this.pwTopVelocityText;
                        paint.getTextBounds(topText, 0, topText.length(), textBounds);
                        float textHeight = textBounds.height();
                        float halfTextHeight = textHeight / 2.0F;
                        float topTextY = topTickY + halfTextHeight;
                        // A label that would rise above the area is pinned one text height below
                        // its top.
                        if (topTickY - halfTextHeight < 0.0F) {
                            topTextY = textHeight;
                        }
                        if (showTop) {
                            canvas.drawText(this.pwTopVelocityText, rectLeft + 20.0F, topTextY + rectTop, paint);
                        }
                        float zeroTextY = baselineY - 10.0F;
                        float textX = rectLeft + 20.0F;
                        // The zero label sits 10 px above the baseline, or 10 px plus a text
                        // height below it when it would leave the top of the area.
                        canvas.drawText("0 [cm/s]", textX,
                                (zeroTextY - textHeight < 0.0F ? baselineY + 10.0F + textHeight : zeroTextY) + rectTop,
                                paint);
                        float bottomTextY = bottomTickY + halfTextHeight;
                        if (bottomTextY > heightF) {
                            bottomTextY = heightF;
                        }
                        if (showBottom) {
                            canvas.drawText(pwBottomVelocityText, textX, bottomTextY + rectTop, paint);
                        }
                        // Time ticks every 0.1 s
                        float widthF = width;
                        int lastTimeTick;
                        float lastSeconds;
                        float lastTickX;
                        // Same 0.1 s tick rule as drawFrameM; this check repeats the guard already
                        // made above and sets the same results.
                        if (pixelsPerSecond > 0.0) {
                            lastTickX = 0.0F;
                            lastSeconds = 0.0F;
                            float seconds = 0.0F;
                            lastTimeTick = 0;
                            int timeTick = 0;
                            float tickX = 0.0F;
                            while (tickX <= widthF) {
                                int tickLength = timeTick % 10 == 0 ? 30 : 15;
                                if (timeTick % 5 == 0) {
                                    float lineX = rectLeft + tickX;
                                    float lineY = height * 1.0F + rectTop;
                                    lastTickX = tickX;
                                    canvas.drawLine(lineX, lineY, lineX, lineY - tickLength, paint);
                                } else {
                                    lastTickX = tickX;
                                }
                                int next = timeTick + 1;
                                float nextIndex = next;
                                tickX = (float) pixelsPerSecond * nextIndex / 10.0F;
                                lastSeconds = seconds;
                                seconds = nextIndex * 0.1F;
                                lastTimeTick = timeTick;
                                timeTick = next;
                            }
                        } else {
                            lastTickX = 0.0F;
                            lastSeconds = 0.0F;
                            lastTimeTick = 0;
                        }
                        // Keeps the time label at least 70 px from the right edge, with the same
                        // extra short tick rule as drawFrameM.
                        width -= 70;
                        float labelX = width;
                        if (!(lastTickX > labelX)) {
                            labelX = lastTickX;
                        }
                        if (lastTimeTick % 5 != 0) {
                            float lineX = rectLeft + labelX;
                            float lineY = height * 1.0F + rectTop;
                            canvas.drawLine(lineX, lineY, lineX, lineY - 15, paint);
                        }
                        if (pwTimeValue != lastSeconds) {
                            pwTimeValue = lastSeconds;
                            pwTimeText = String.format(Locale.US, "%.1f", Float.valueOf(lastSeconds));
                        }
                        String timeText = pwTimeText;
                        bottom -= 35;
                        canvas.drawText(timeText, rectLeft + labelX, bottom, paint);
                        paint.setColor(COLOR_MEASUREMENT);
                        ArrayList<PointF> starts = measurementStartPoints;
                        if (starts != null && measurementEndPoints != null && measurementExtraPoints != null
                                && starts.size() == measurementEndPoints.size()
                                && measurementStartPoints.size() == measurementExtraPoints.size()) {
                            for (int index = 0; index < measurementStartPoints.size(); index++) {
                                paint.setColor(measurementStep != 0 && index == measurementStartPoints.size() - 1
                                        ? COLOR_MEASUREMENT_ACTIVE : COLOR_MEASUREMENT);
                                PointF start = measurementStartPoints.get(index);
                                PointF end = measurementEndPoints.get(index);
                                // Type 121 is a single point: its velocity is the height above the
                                // baseline in cm/s, and the second value is 4 * (v / 100)^2. 60 px
                                // above the baseline at 1.5 px per cm/s gives 40 cm/s and 0.64.
                                if (measurementTypes.get(index).intValue() == 121
                                        && measurementRegions.get(index).intValue() == 3) {
                                    drawCross(start.x, start.y, canvas, paint);
                                    double velocity = (baselineScreenY - start.y) / (pixelsPerVelocity * 1.0F);
                                    double pressure = Math.pow(velocity / 100.0, 2.0) * 4.0;
                                    String text = String.format(Locale.US, "%d: Vel=%.1f cm/s; PG=%.4f mmHg",
                                            Integer.valueOf(index + 1), Double.valueOf(velocity), Double.valueOf(pressure));
                                    float pointX = start.x;
                                    float pointY = start.y;
                                    PointF textPos = computeTextPosition(3, pointX, pointY, pointX, pointY, text, paint);
                                    canvas.drawText(text, textPos.x, textPos.y, paint);
                                } else if (measurementTypes.get(index).intValue() == 122
                                        && measurementRegions.get(index).intValue() == 3) {
                                    // Type 122 uses both points: velocity difference from the
                                    // vertical span, time from the horizontal span, their ratio as
                                    // acceleration, 4 * (dv / 100)^2 for the difference value, and
                                    // RI = |(|v1| - |v2|)| / max(|v1|, |v2|); 40 and 10 cm/s give
                                    // 0.75, and two zero velocities give 0 instead of dividing.
                                    canvas.drawLine(start.x, start.y, end.x, end.y, paint);
                                    drawCross(start.x, start.y, canvas, paint);
                                    drawCross(end.x, end.y, canvas, paint);
                                    double distanceY = Math.abs(start.y - end.y);
                                    double velocityScaleD = 1.0F * pixelsPerVelocity;
                                    double velocityDiff = distanceY / velocityScaleD;
                                    double time = Math.abs(start.x - end.x) / pixelsPerSecond;
                                    double acceleration = time > 0.0 ? velocityDiff / time : 0.0;
                                    double pressureDiff = Math.pow(velocityDiff / 100.0, 2.0) * 4.0;
                                    double startVelocity = (baselineScreenY - start.y) / velocityScaleD;
                                    double endVelocity = (baselineScreenY - end.y) / velocityScaleD;
                                    double resistiveIndex = startVelocity == 0.0 && endVelocity == 0.0 ? 0.0
                                            : Math.abs(Math.abs(startVelocity) - Math.abs(endVelocity))
                                            / Math.max(Math.abs(startVelocity), Math.abs(endVelocity));
                                    Locale locale = Locale.US;
                                    String firstLine = String.format(locale,
                                            "%d: t=%.3f s; Vel_diff=%.1f cm/s; PG_diff=%.4f mmHg; ",
                                            Integer.valueOf(index + 1), Double.valueOf(time), Double.valueOf(velocityDiff),
                                            Double.valueOf(pressureDiff));
                                    String secondLine = String.format(locale, "Acc=%.2f cm/s2; RI=%.2f",
                                            Double.valueOf(acceleration), Double.valueOf(resistiveIndex));
                                    Rect firstBounds = new Rect();
                                    paint.getTextBounds(firstLine, 0, firstLine.length(), firstBounds);
                                    Rect secondBounds = new Rect();
                                    paint.getTextBounds(secondLine, 0, secondLine.length(), secondBounds);
                                    // One rectangle covering both lines lets placeTextRect
                                    // position the two-line label as a block; the first line is
                                    // drawn one line height above the second.
                                    Rect textRect = new Rect(firstBounds.left, firstBounds.top,
                                            Math.max(firstBounds.right, secondBounds.right),
                                            firstBounds.height() + secondBounds.height());
                                    PointF textPos = placeTextRect(3, start.x, start.y, end.y, textRect);
                                    canvas.drawText(secondLine, textPos.x, textPos.y, paint);
                                    canvas.drawText(firstLine, textPos.x, textPos.y - secondBounds.height(), paint);
                                } else if (measurementTypes.get(index).intValue() == 125
                                        && measurementRegions.get(index).intValue() == 3) {
                                    // Type 125 repeats the rule of type 120 in the PW area: 120 /
                                    // t rounded, 0 when the time is 0.
                                    canvas.drawLine(start.x, start.y, end.x, end.y, paint);
                                    drawCross(start.x, start.y, canvas, paint);
                                    drawCross(end.x, end.y, canvas, paint);
                                    double time = Math.abs(start.x - end.x) / pixelsPerSecond;
                                    int heartRate = time > 0.0 ? (int) Math.round(120.0 / time) : 0;
                                    String text = String.format(Locale.US, "%d: HR2b=%d b/min; t=%.3f s",
                                            Integer.valueOf(index + 1), Integer.valueOf(heartRate), Double.valueOf(time));
                                    PointF textPos = computeTextPosition(3, start.x, start.y, end.x, end.y, text, paint);
                                    canvas.drawText(text, textPos.x, textPos.y, paint);
                                } else if ((measurementTypes.get(index).intValue() != 123
                                        || measurementRegions.get(index).intValue() != 3)
                                        && measurementTypes.get(index).intValue() == 124) {
                                    measurementRegions.get(index).intValue();
                                }
                            }
                        }
                        canvas.restore();
                        return;
                    }
                }
            }
            return;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DrawFramePW", e, true);
        }
    }

    /**
     * Releases the renderer's four textures (0 to 3) before the GL context goes away; the loop
     * stops at the first failing deletion after reporting it, then the GL thread is paused.
     */
    @Override
    public final void onPause() {
        try {
            FrameRenderer usgProc = this.proc;
            if (usgProc != null) {
                UsgGlRenderer procImp = (UsgGlRenderer) usgProc;
                int texture = 0;
                while (texture < 4) {
                    try {
                        procImp.deleteTexture(texture);
                        texture++;
                    } catch (Exception e) {
                        procImp.reportError("UsgProcImp.deleteTextures", e);
                        break;
                    }
                }
            }
            super.onPause();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.onPause:", e, true);
        }
    }

    /**
     * Marking the renderer uninitialized makes it rebuild its GL state, since the textures were
     * deleted in onPause.
     */
    @Override
    public final void onResume() {
        try {
            FrameRenderer usgProc = this.proc;
            if (usgProc != null) {
                ((UsgGlRenderer) usgProc).initialized = false;
            }
            super.onResume();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.onResume:", e, true);
        }
    }

    /**
     * Passes the new size to the renderer and marks it for re-initialization, lets the UI
     * re-layout via SimpleActionRunnable(0), and refreshes screenOrientation, which all area
     * rectangles depend on.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
            FrameRenderer usgProc = this.proc;
            if (usgProc != null) {
                UsgGlRenderer procImp = (UsgGlRenderer) usgProc;
                try {
                    try {
                        procImp.screenSize = new Size(w, h);
                        procImp.initialized = false;
                    } catch (Exception e) {
                        procImp.reportError("UsgProcImp.resizeSurface", e);
                    }
                    procImp.postLog(15, "Surface size changed.");
                } catch (Exception e) {
                    procImp.reportError("UsgProcImp.onSizeChanged", e);
                }
            }
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new SimpleActionRunnable(0));
            }
            AppLog.writeLog(true, true,
                    (screenOrientation = getResources().getConfiguration().orientation) == 1
                    ? "Using portrait screen orientation."
                    : "Using landscape screen orientation.");
            AppLog.writeLog(true, true,
                    String.format(Locale.US, "Output surface size: %d x %d.", Integer.valueOf(getWidth()),
                    Integer.valueOf(getHeight())));
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.onSizeChanged:", e, true);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent event) {
        // A null event is reported as handled without doing anything.
        if (event == null) {
            return true;
        }
        try {
            // Every touch restarts the 5 s inactivity timer that ends TGC editing in run().
            lastTouchTime = currentTimeMs();
            MainActivity.notifyUserActivity();
            ScaleGestureDetector detector = scaleDetector;
            // The scale detector sees every event first, even ones consumed below, so a pinch is
            // recognized in any branch; onScale itself decides whether it changes zoom.
            if (detector != null) {
                detector.onTouchEvent(event);
            }
            // The lift is in pixels, e.g. 50 dp at density 3 moves points 150 px up.
            float offset = this.density * touchOffsetDp;
            float x = event.getX();
            float y = event.getY();
            Rect bRect = getBRect();
            Rect mRect = getMRect();
            Rect pwRect = getPWRect();
            // Areas are tested in the order M, PW, B, so a point in an overlap goes to M or PW;
            // the B test reaches 100 px beyond its left and top edges.
            int roundX = Math.round(x);
            int roundY = Math.round(y);
            // 1 = B image, 2 = M scan, 3 = PW scan, -1 = outside
            int region = roundX >= mRect.left && roundX <= mRect.right && roundY >= mRect.top
                    && roundY <= mRect.bottom ? 2
                    : roundX >= pwRect.left && roundX <= pwRect.right && roundY >= pwRect.top
                    && roundY <= pwRect.bottom ? 3
                    : roundX >= bRect.left - 100 && roundX <= bRect.right
                    && roundY >= bRect.top - 100 && roundY <= bRect.bottom ? 1 : -1;
            // getAction keeps the pointer index bits for secondary pointers, so those events match
            // none of the values 0 to 4 used here and end in the final return branches without
            // effect.
            int action = event.getAction();
            int cmd = getCommand();
            // The region is fixed only on ACTION_DOWN (0); MOVE (2) and UP (1) reuse it.
            if (action == 0) {
                touchRegion = region;
            }
            // Without a command, gestures that started in the M or PW area keep the raw y; in
            // every other case y is lifted by the offset.
            float shiftedY = y - offset;
            if (cmd == 0) {
                int currentRegion = touchRegion;
                if (currentRegion != 2 && currentRegion != 3) {
                    y = shiftedY;
                }
            } else {
                y = shiftedY;
            }
            float moveX = 0.0F;
            // Clamps the point into the view; the M line and PW gate branches below read the raw
            // event coordinates and so use neither the lift nor the clamp.
            if (y < 0.0F) {
                y = 0.0F;
            }
            if (y > getHeight()) {
                y = getHeight() - 1;
            }
            if (x < 0.0F) {
                x = 0.0F;
            }
            if (x > getWidth()) {
                x = getWidth() - 1;
            }
            int step = 0;
            // The M line and PW gate selections below are active only without a command, while
            // their controls are visible, in the B area, and when not frozen.
            if (cmd == 0) {
                boolean mControlsVisible;
                try {
                    boolean[] result = new boolean[1];
                    Activity activity = MainActivity.instance;
                    if (activity != null) {
                        activity.runOnUiThread(new UiQueryTask(4, result));
                    }
                    mControlsVisible = result[0];
                } catch (Exception e) {
                    AppLog.logError("UsgSurfaceView.MScanningControlsVisible:", e, true);
                    mControlsVisible = false;
                }
                // Selecting the M-mode scan line
                if (mControlsVisible && touchRegion == 1 && !frozen && this.zoom != 0.0F && this.imageScale != 0.0F
                        && scanLineStartX != null && scanLineStartY != null) {
                    float eventY;
                    boolean handled;
                    if (action == 0) {
                        downX = event.getX();
                        eventY = event.getY();
                        downY = eventY;
                        dragging = true;
                        moveX = downX;
                        handled = true;
                    } else if (action == 2) {
                        if (dragging) {
                            moveX = event.getX();
                            eventY = event.getY();
                            handled = true;
                        } else {
                            eventY = 0.0F;
                            handled = false;
                        }
                    } else if (action == 1) {
                        upX = event.getX();
                        eventY = event.getY();
                        upY = eventY;
                        dragging = false;
                        moveX = upX;
                        handled = true;
                    } else {
                        eventY = 0.0F;
                        handled = false;
                    }
                    // Down, move and up all select a line, so the chosen line follows the finger
                    // while it drags.
                    if (handled) {
                        float currentZoom = this.zoom;
                        RectF rect = imageRect;
                        float currentScale = this.imageScale;
                        // Maps the view point back into image pixels: with x 500, shiftX 0, zoom
                        // 1, imageRect.left 100 and scale 2 the image x is 200.
                        float imageX = ((moveX - this.shiftX) / currentZoom - rect.left) / currentScale;
                        float imageY = ((eventY - this.shiftY) / currentZoom - rect.top) / currentScale;
                        int nearest = -1;
                        double minDistance = 999999.0;
                        // The nearest line is chosen by the distance to each line's start point
                        // only, not to the whole line.
                        for (int index = 0; index < scanLineStartX.length; index++) {
                            float lineX = scanLineStartX[index];
                            float lineY = scanLineStartY[index];
                            double distance = Math.sqrt(Math.pow(imageX - lineX, 2.0) + Math.pow(imageY - lineY, 2.0));
                            if (distance < minDistance) {
                                nearest = index;
                                minDistance = distance;
                            }
                        }
                        if (nearest != -1) {
                            Activity activity = MainActivity.getInstance();
                            if (activity != null) {
                                activity.runOnUiThread(new ServiceActionRunnable(nearest, 0));
                            }
                        }
                        usgUpdateOverlay();
                        return true;
                    }
                    // A move without a preceding down in this branch is still consumed.
                    return true;
                }
            }
            // Dragging the PW gate
            if (cmd == 0 && pwScanningControlsVisible() && touchRegion == 1 && !frozen && this.zoom != 0.0F
                    && this.imageScale != 0.0F && this.pwScanLineStartX != null && pwScanLineStartY != null) {
                float eventY;
                boolean handled;
                if (action == 0) {
                    // Element 4 of the computed points is the gate center; its view position is
                    // stored at touch-down so later moves shift the gate by the finger travel
                    // instead of jumping it under the finger.
                    PointF gateCenter = pwCorrectionAnglePointsCalculate(pwLineIndex, pwGateStart,
                            pwGateSize + pwGateStart, new PointF(0.0F, 0.0F))[4];
                    gateDragX = ViewCoordinates.imageToView(gateCenter.x, this.imageScale, imageRect.left, this.zoom) + this.shiftX;
                    gateDragY = ViewCoordinates.imageToView(gateCenter.y, this.imageScale, imageRect.top, this.zoom) + this.shiftY;
                    downX = event.getX();
                    eventY = event.getY();
                    downY = eventY;
                    dragging = true;
                    moveX = downX;
                    handled = true;
                } else if (action == 2) {
                    if (dragging) {
                        moveX = event.getX();
                        eventY = event.getY();
                        handled = true;
                    } else {
                        eventY = 0.0F;
                        handled = false;
                    }
                } else if (action == 1) {
                    upX = event.getX();
                    eventY = event.getY();
                    upY = eventY;
                    dragging = false;
                    moveX = upX;
                    handled = true;
                } else {
                    eventY = 0.0F;
                    handled = false;
                }
                if (handled) {
                    // Adds the finger's travel since the down to the stored gate center, e.g. a
                    // 30-px drag right moves the gate's view x 30 px right.
                    float gateX = gateDragX - (downX - moveX);
                    float gateY = gateDragY - (downY - eventY);
                    float currentZoom = this.zoom;
                    RectF rect = imageRect;
                    float currentScale = this.imageScale;
                    float imageX = ((gateX - this.shiftX) / currentZoom - rect.left) / currentScale;
                    float imageY = ((gateY - this.shiftY) / currentZoom - rect.top) / currentScale;
                    int nearest = -1;
                    double nearestDistanceToStart = 999999.0;
                    double minDistance = 999999.0;
                    // The nearest PW line is chosen by perpendicular distance, and the distance
                    // from that line's start to the dragged point gives the new gate position.
                    for (int index = 0; index < this.pwScanLineStartX.length; index++) {
                        double distanceToStart = getLineLength(imageX, imageY, this.pwScanLineStartX[index],
                                pwScanLineStartY[index]);
                        double distanceToLine = getDistFromPointToLineSegment(imageX, imageY,
                                this.pwScanLineStartX[index], pwScanLineStartY[index], pwScanLineEndX[index],
                                this.pwScanLineEndY[index]);
                        if (distanceToLine < minDistance) {
                            nearest = index;
                            minDistance = distanceToLine;
                            nearestDistanceToStart = distanceToStart;
                        }
                    }
                    double mmScale = pixelsPerMm;
                    if (mmScale > 0.0) {
                        // Converts that distance to mm and centers the gate on the point: 120 px
                        // at 4 px/mm with gate size 2 gives round(30 - 1) = 29.
                        step = (int) Math.round(nearestDistanceToStart / mmScale - pwGateSize / 2.0);
                    }
                    // The gate is sent only on moves and release, so a bare tap does not move it.
                    if (nearest != -1 && action != 0) {
                        Activity activity = MainActivity.getInstance();
                        if (activity != null) {
                            activity.runOnUiThread(new FrameSettingsRunnable(nearest, step));
                        }
                    }
                    usgUpdateOverlay();
                    return true;
                }
                return true;
            }
            // Vertical drag on the PW spectrum
            if (cmd == 0 && pwScanningControlsVisible() && touchRegion == 3 && !frozen && x > pwRect.left + pwEdgeWidth
                    && this.zoom != 0.0F && this.imageScale != 0.0F) {
                // Each move of at least 2 px (rounded) sends a step of 2, negative when the finger
                // moves down; smaller moves send nothing.
                if (action == 0) {
                    downX = event.getX();
                    lastTouchY = downY = event.getY();
                    dragging = true;
                } else if (action == 2) {
                    if (dragging) {
                        event.getX();
                        float eventY = event.getY();
                        float dy = eventY - lastTouchY;
                        int delta = 2;
                        if (Math.round(Math.abs(dy)) >= 2) {
                            if (dy > 0.0F) {
                                delta = -2;
                            }
                        } else {
                            delta = 0;
                        }
                        lastTouchY = eventY;
                        step = delta;
                    }
                } else if (action == 1) {
                    upX = event.getX();
                    float eventY = upY = event.getY();
                    dragging = false;
                    lastTouchY = eventY;
                }
                // Only non-zero steps reach the UI, so down and up alone change nothing.
                if (step != 0) {
                    Activity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.runOnUiThread(new ServiceActionRunnable(step, 1));
                    }
                    usgUpdateOverlay();
                }
                return true;
            }
            // Default tool types: 120 and 119 stay for the M area (region 2) and are replaced for
            // PW and B touches below.
            int distanceType = 120;
            int lineType = 119;
            // On ACTION_DOWN, measurement tools add a new measurement at step 0 or continue the
            // one in progress; without a tool, the down decides between left-strip swipe, TGC
            // hold, PW edge swipe and panning.
            if (action == 0) {
                downX = event.getX();
                float eventY = event.getY();
                downY = eventY;
                float eventX = downX;
                upX = eventX;
                upY = eventY;
                dragging = true;
                // A point tool adds only in the PW area and only when no point is being placed.
                if (cmd == 121 && touchRegion == 3) {
                    if (measurementStep != 0) {
                        return true;
                    }
                    pointAdd(new PointF(x, y), touchRegion, cmd);
                    measurementStep = 1;
                } else if (cmd != 117 && cmd != 119 && cmd != 122) {
                    // A new ellipse starts at step 1; a down at step 2 or 3 moves the end or the
                    // extra point at once, while a down at step 1 is ignored.
                    if (cmd == 118 && touchRegion == 1) {
                        int currentStep = measurementStep;
                        if (currentStep != 0) {
                            if (currentStep != 2 && currentStep != 3) {
                                return true;
                            }
                            ellipseUpdate(new PointF(x, y), measurementStep, touchRegion);
                        } else {
                            ellipseAdd(new PointF(x, y), touchRegion, cmd);
                            measurementStep = 1;
                        }
                    } else if (cmd != 120 && cmd != 125) {
                        // Reached without a measurement tool; lastTouch is set first so the first
                        // move of a pan or swipe measures from this point.
                        lastTouchX = eventX;
                        lastTouchY = eventY;
                        int currentRegion = touchRegion;
                        // A down left of the TGC area in B, with no command and not frozen, starts
                        // a left-strip vertical swipe judged on release.
                        if (currentRegion == 1 && eventX <= this.tgcAreaLeft && !frozen && cmd == 0) {
                            leftEdgeDownY = eventY;
                            leftEdgeUpY = eventY;
                            return true;
                        }
                        // A down in the TGC area, with no command or with TGC editing on, starts
                        // the 1 s hold that run() turns into toggling command 16.
                        if (currentRegion == 1) {
                            int areaLeft = this.tgcAreaLeft;
                            if (eventX > areaLeft && eventX < areaLeft + tgcAreaWidth && !frozen && (cmd == 16 || cmd == 0)) {
                                tgcHoldTime = currentTimeMs();
                                tgcHoldActive = true;
                                usgUpdateOverlay();
                                return true;
                            }
                        }
                        // With TGC editing on and not frozen, a down anywhere in B also starts the
                        // hold, so holding again ends editing.
                        if (currentRegion != 1 || cmd != 16 || frozen) {
                            if (currentRegion == 3 && eventX <= pwRect.left + pwEdgeWidth && !frozen && cmd == 0) {
                                pwEdgeDownY = eventY;
                                pwEdgeUpY = eventY;
                                return true;
                            }
                            // Swipe commands begin each gesture with fresh counters.
                            if (cmd != 16 && cmd != 0 && !frozen && cmd != 117 && cmd != 118
                                    && cmd != 119 && cmd != 120 && cmd != 121 && cmd != 122
                                    && cmd != 123 && cmd != 125) {
                                this.swipeX = 0;
                                this.swipeY = 0;
                            }
                            // Recording the pointer enables the pan code on later moves.
                            activePointerId = event.getPointerId(0);
                            return true;
                        }
                        tgcHoldTime = currentTimeMs();
                        tgcHoldActive = true;
                        usgUpdateOverlay();
                        return true;
                    } else {
                        // Distance tools of type 120 or 125: PW touches become 125, B touches 117,
                        // M touches keep 120. A second down at step 2 moves the end point; a down
                        // at step 1 is ignored.
                        int currentRegion = touchRegion;
                        if (currentRegion == 3) {
                            distanceType = 125;
                        } else if (currentRegion != 2) {
                            distanceType = 117;
                        }
                        int currentStep = measurementStep;
                        if (currentStep != 0) {
                            if (currentStep != 2) {
                                return true;
                            }
                            distanceUpdate(new PointF(x, y), measurementStep, touchRegion);
                        } else {
                            distanceAdd(new PointF(x, y), touchRegion, distanceType);
                            measurementStep = 1;
                        }
                    }
                } else {
                    // Line tools: M touches keep 119, PW touches become 122 and B touches 117.
                    int currentRegion = touchRegion;
                    if (currentRegion != 2) {
                        lineType = currentRegion == 3 ? 122 : 117;
                    }
                    int currentStep = measurementStep;
                    if (currentStep != 0) {
                        if (currentStep != 2) {
                            return true;
                        }
                        distanceUpdate(new PointF(x, y), measurementStep, touchRegion);
                    } else {
                        distanceAdd(new PointF(x, y), touchRegion, lineType);
                        measurementStep = 1;
                    }
                }
                usgUpdateOverlay();
                return true;
            }
            // On ACTION_UP the measurement step advances, or without a tool the gesture is
            // finished: strip swipes are judged, swipe commands fire in mode 2, and a tap resets
            // zoom.
            if (action == 1) {
                upX = event.getX();
                float eventY = event.getY();
                upY = eventY;
                tgcHoldActive = false;
                dragging = false;
                // Anything other than a PW point tool follows the distance, ellipse or no-tool
                // paths below.
                if (cmd != 121 || touchRegion != 3) {
                    if (cmd != 117 && cmd != 119 && cmd != 122) {
                        // Each ellipse release moves to the next step: 1 to 2 (end placed), 2 to 3
                        // (extra placed), 3 to 0 (finished).
                        if (cmd == 118 && touchRegion == 1) {
                            ellipseUpdate(new PointF(x, y), measurementStep, touchRegion);
                            int currentStep = measurementStep;
                            if (currentStep == 1) {
                                measurementStep = 2;
                            } else if (currentStep == 2) {
                                measurementStep = 3;
                            } else if (currentStep >= 3) {
                                measurementStep = 0;
                            }
                        } else {
                            if (cmd != 120 && cmd != 125) {
                                int currentRegion = touchRegion;
                                // A left-strip release more than 5 px from its down point posts
                                // DispatchTask(9, this); shorter moves do nothing.
                                if (currentRegion == 1 && upX <= this.tgcAreaLeft && !frozen && cmd == 0) {
                                    leftEdgeUpY = eventY;
                                    if (Math.abs(leftEdgeDownY - eventY) > 5.0F) {
                                        Activity activity = MainActivity.getInstance();
                                        if (activity != null) {
                                            activity.runOnUiThread(new DispatchTask(9, this));
                                        }
                                        usgUpdateOverlay();
                                    }
                                    leftEdgeDownY = upY;
                                    return true;
                                }
                                // Releasing in the TGC area only repaints; command 16 itself is
                                // toggled by run() after the hold time.
                                if (currentRegion == 1) {
                                    float releaseX = upX;
                                    int areaLeft = this.tgcAreaLeft;
                                    if (releaseX > areaLeft && releaseX < areaLeft + tgcAreaWidth && !frozen) {
                                        usgUpdateOverlay();
                                        return true;
                                    }
                                }
                                // Same 5-px rule for the PW edge strip, which posts
                                // ScanUpdateRunnable(this, 1).
                                if (currentRegion == 3 && upX <= pwRect.left + pwEdgeWidth && !frozen && cmd == 0) {
                                    pwEdgeUpY = eventY;
                                    if (Math.abs(pwEdgeDownY - eventY) > 5.0F) {
                                        Activity activity = MainActivity.getInstance();
                                        if (activity != null) {
                                            activity.runOnUiThread(new ScanUpdateRunnable(this, 1));
                                        }
                                        usgUpdateOverlay();
                                    }
                                    pwEdgeDownY = upY;
                                    return true;
                                }
                                // Commands applied once on release
                                if (cmd != 0 && cmd != 16 && !frozen && cmd != 117 && cmd != 118
                                        && cmd != 119 && cmd != 120 && cmd != 121 && cmd != 122
                                        && cmd != 123 && cmd != 125 && commandMode == 2) {
                                    int direction;
                                    // The axis with the larger count sets the direction and only
                                    // its sign matters, e.g. swipeX = -3 and swipeY = 1 give -1.
                                    if (Math.abs(this.swipeX) > Math.abs(this.swipeY)) {
                                        int horizontal = this.swipeX;
                                        direction = horizontal > 0 ? 1 : horizontal < 0 ? -1 : 0;
                                    } else {
                                        int vertical = this.swipeY;
                                        direction = vertical > 0 ? 1 : vertical < 0 ? -1 : 0;
                                    }
                                    if (direction != 0) {
                                        doCommand(direction);
                                    }
                                }
                                // Counters and panning end with every release.
                                this.swipeX = 0;
                                this.swipeY = 0;
                                activePointerId = -1;
                                float releaseX = upX;
                                float absDx = Math.abs(downX - releaseX);
                                float absDy = Math.abs(downY - upY);
                                // A release within 3 px of its down point in both axes counts as a
                                // tap and resets zoom and pan.
                                if (absDx < 3.0F && absDy < 3.0F) {
                                    zoomReset();
                                    zoomUpdateGui();
                                    return true;
                                }
                                lastTouchX = event.getX();
                                lastTouchY = event.getY();
                                zoomUpdateGui();
                                usgUpdateOverlay();
                                return true;
                            }
                            // Distance tools of type 120 or 125 go from step 1 to 2 on the first
                            // release and back to 0 on the second.
                            distanceUpdate(new PointF(x, y), measurementStep, touchRegion);
                            int currentStep = measurementStep;
                            if (currentStep != 1) {
                                if (currentStep >= 2) {
                                    measurementStep = 0;
                                }
                            } else {
                                measurementStep = 2;
                            }
                        }
                    } else {
                        // Line tools follow the same release steps as the other distance tools.
                        distanceUpdate(new PointF(x, y), measurementStep, touchRegion);
                        int currentStep = measurementStep;
                        if (currentStep != 1) {
                            if (currentStep >= 2) {
                                measurementStep = 0;
                            }
                        } else {
                            measurementStep = 2;
                        }
                    }
                } else {
                    // A point is finished on its first release.
                    pointUpdate(new PointF(x, y), measurementStep, touchRegion);
                    if (measurementStep >= 1) {
                        measurementStep = 0;
                    }
                }
                usgUpdateOverlay();
                return true;
            }
            // CANCEL (3) ends a drag and stops panning unless a measurement tool is active;
            // OUTSIDE (4) stops panning the same way; any other action is consumed without effect.
            if (action != 2) {
                if (action != 3) {
                    if (action != 4 || cmd == 117 || cmd == 118 || cmd == 119 || cmd == 120
                            || cmd == 121 || cmd == 122 || cmd == 123 || cmd == 125) {
                        return true;
                    }
                    activePointerId = -1;
                    return true;
                }
                dragging = false;
                if (cmd != 117 && cmd != 118 && cmd != 119 && cmd != 120 && cmd != 121 && cmd != 122
                        && cmd != 123 && cmd != 125) {
                    activePointerId = -1;
                    return true;
                }
                return true;
            }
            // What remains is ACTION_MOVE: measurement tools drag the point being placed, and a
            // move outside steps 1 to 3 is ignored.
            if (cmd == 121 && touchRegion == 3) {
                if (measurementStep != 1) {
                    return true;
                }
                pointUpdate(new PointF(x, y), measurementStep, touchRegion);
                usgUpdateOverlay();
                return true;
            }
            // Line tools drag both points at step 1 and the end point at step 2.
            if (cmd == 117 || cmd == 119 || cmd == 122) {
                int currentStep = measurementStep;
                if (currentStep != 1 && currentStep != 2) {
                    return true;
                }
                distanceUpdate(new PointF(x, y), measurementStep, touchRegion);
                usgUpdateOverlay();
                return true;
            }
            if (cmd == 118 && touchRegion == 1) {
                int currentStep = measurementStep;
                if (currentStep != 1 && currentStep != 2 && currentStep != 3) {
                    return true;
                }
                ellipseUpdate(new PointF(x, y), measurementStep, touchRegion);
                usgUpdateOverlay();
                return true;
            }
            if (cmd == 120 || cmd == 125) {
                int currentStep = measurementStep;
                if (currentStep != 1 && currentStep != 2) {
                    return true;
                }
                distanceUpdate(new PointF(x, y), measurementStep, touchRegion);
                usgUpdateOverlay();
                return true;
            }
            if (touchRegion == 1 && cmd == 16) {
                // Horizontal drag next to a TGC point adjusts it
                float eventX = 0.0F;
                float eventY;
                try {
                    eventX = event.getX();
                    eventY = event.getY();
                } catch (Exception e) {
                    AppLog.logError("Get pointer coordinates exception:", e, true);
                    eventY = 0.0F;
                }
                float dx = eventX - lastTouchX;
                float dy = eventY - lastTouchY;
                // A TGC drag must move more than 2 px sideways and less than 100 px vertically
                // since the last event; other moves only update the last position.
                if (Math.abs(dx) > 2.0F && Math.abs(dy) < 100.0F) {
                    tgcHoldTime = currentTime = currentTimeMs();
                    tgcSelectedPoint = -1;
                    float minDistance = 99999.0F;
                    int nearest = -1;
                    // The point with the nearest y to the finger is chosen, and only if it is
                    // within 100 px; its one-based index is kept in tgcSelectedPoint.
                    for (int index = 0; index < tgcPointX.length; index++) {
                        float distance = Math.abs(eventY - tgcPointY[index]);
                        if (distance < minDistance) {
                            nearest = index;
                            minDistance = distance;
                        }
                    }
                    if (nearest >= 0 && minDistance < 100.0F) {
                        nearest++;
                        tgcSelectedPoint = nearest;
                        if (tgcLastPoint != nearest) {
                            this.tgcSwipeCount = 0;
                        }
                        tgcLastPoint = nearest;
                        // Right moves raise the count and left moves lower it, so the sign gives
                        // tgcDirection.
                        if (dx < 0.0F) {
                            this.tgcSwipeCount--;
                        } else if (dx > 0.0F) {
                            this.tgcSwipeCount++;
                        }
                        int swipeCount = this.tgcSwipeCount;
                        if (swipeCount > 0) {
                            tgcDirection = 1;
                        } else if (swipeCount < 0) {
                            tgcDirection = -1;
                        }
                    }
                    // The UI applies the TGC change through ScanUpdateRunnable(this, 0) after each
                    // qualifying move, even when no point was near.
                    Activity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.runOnUiThread(new ScanUpdateRunnable(this, 0));
                    }
                }
                usgUpdateOverlay();
                lastTouchX = eventX;
                lastTouchY = eventY;
                return true;
            }
            float eventY = 0.0F;
            if (cmd != 0 && cmd != 16 && !frozen && cmd != 117 && cmd != 118 && cmd != 119
                    && cmd != 120 && cmd != 121 && cmd != 122 && cmd != 123 && cmd != 125) {
                // Swipe gestures for the active command
                float eventX = 0.0F;
                try {
                    eventX = event.getX();
                    eventY = event.getY();
                } catch (Exception e) {
                    AppLog.logError("Get pointer coordinates exception:", e, true);
                }
                float dx = eventX - lastTouchX;
                float dy = eventY - lastTouchY;
                // The deltas are negated, so moving the finger right or down by more than 2 px
                // raises swipeX or lowers swipeY.
                float negatedDx = -dx;
                float negatedDy = -dy;
                if (Math.abs(negatedDx) > Math.abs(negatedDy)) {
                    if (negatedDx > 2.0F) {
                        this.swipeX--;
                    } else if (negatedDx < -2.0F) {
                        this.swipeX++;
                    }
                } else if (negatedDy > 2.0F) {
                    this.swipeY++;
                } else if (negatedDy < -2.0F) {
                    this.swipeY--;
                }
                // Mode 1 fires once a counter passes 1 in size, i.e. after two qualifying moves
                // the same way, then starts counting again.
                if (commandMode == 1) {
                    int direction;
                    if (Math.abs(this.swipeX) > Math.abs(this.swipeY)) {
                        int horizontal = this.swipeX;
                        direction = horizontal > 1 ? 1 : horizontal < -1 ? -1 : 0;
                    } else {
                        int vertical = this.swipeY;
                        direction = vertical > 1 ? 1 : vertical < -1 ? -1 : 0;
                    }
                    if (direction != 0) {
                        doCommand(direction);
                        this.swipeX = 0;
                        this.swipeY = 0;
                    }
                }
                lastTouchX = eventX;
                lastTouchY = eventY;
                return true;
            }
            // Panning needs a pointer recorded on down, which happens only in the no-tool down
            // path.
            if (activePointerId == -1) {
                return true;
            }
            // With zoom 1 and no shift there is nothing to pan.
            if (Math.abs(this.zoom - 1.0F) < 0.001 && Math.abs(this.shiftX) < 0.001
                    && Math.abs(this.shiftY) < 0.001) {
                return true;
            }
            // The recorded pointer may have lifted while others remain; then nothing is panned.
            int pointerIndex = event.findPointerIndex(activePointerId);
            if (pointerIndex == -1) {
                return true;
            }
            // Panning the zoomed image
            float eventX = 0.0F;
            try {
                eventX = event.getX(pointerIndex);
                eventY = event.getY(pointerIndex);
            } catch (Exception e) {
                AppLog.logError("Get pointer coordinates exception:", e, true);
            }
            float absDx = Math.abs(eventX - lastTouchX);
            float absDy = Math.abs(eventY - lastTouchY);
            // && binds tighter than ||, so a horizontal move over 2 px pans when no pinch is
            // running, and a vertical move over 2 px pans when only one pointer is down.
            if (!scaling && absDx > 2.0F || absDy > 2.0F && event.getPointerCount() <= 1) {
                zoomShift(eventX - lastTouchX, eventY - lastTouchY);
            }
            lastTouchX = eventX;
            lastTouchY = eventY;
            return true;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.onTouchEvent:", e, true);
        }
        return true;
    }

    /**
     * Body of the draw thread: loads text sizes and density once, then polls every 10 ms to
     * repaint the overlay when requested and to run the command and TGC timers until drawRunning
     * is cleared.
     */
    @Override
    public final void run() {
        try {
            density = getResources().getDisplayMetrics().density;
            defaultTextSize = getResources().getDimensionPixelSize(R.dimen.default_text_size);
            depthScaleTextSize = getResources().getDimensionPixelSize(R.dimen.depth_scale_text_size);
            velocityScaleTextSize = getResources().getDimensionPixelSize(R.dimen.velocity_scale_text_size);
            long lastOverlayTime = currentTimeMs();
            drawFrameSetPaintParams(textPaint);
            while (this.drawRunning) {
                // The 30-ms gap limits repaints to about 33 per second; a request waits until the
                // gap has passed.
                if (overlayUpdates.get() > 0 && currentTimeMs() - lastOverlayTime > 30L) {
                    overlayUpdates.decrementAndGet();
                    paintOverlay();
                    Bitmap bitmap = offScreen;
                    if (bitmap != null) {
                        FrameRenderer usgProc = this.proc;
                        if (usgProc != null) {
                            UsgGlRenderer procImp = (UsgGlRenderer) usgProc;
                            try {
                                // The overlay is copied so the render thread never reads the
                                // bitmap that paintOverlay keeps drawing into; creation of texture slot 3
                                // is requested only while none exists.
                                procImp.overlayBitmap = Bitmap.createBitmap(bitmap);
                                if (!procImp.textureReady.get(3)) {
                                    procImp.needsCreate.put(3, true);
                                }
                            } catch (Exception e) {
                                procImp.reportError("UsgProcImp.setOverlay", e);
                            }
                        }
                    }
                    // A GL frame is requested after every repaint, even when no renderer is set.
                    refreshSurface();
                    lastOverlayTime = currentTimeMs();
                }
                long now = currentTimeMs();
                int cmd = command;
                // Commands time out after 3 s
                if (cmd != 0 && cmd != 16 && cmd != 117 && cmd != 118 && cmd != 119 && cmd != 120 && cmd != 121
                        && cmd != 122 && cmd != 123 && cmd != 125 && now - commandTime > 3000L) {
                    setCommand(0, 0);
                }
                // Holding on the TGC area for 1 s toggles TGC editing
                if ((currentTime = currentTimeMs()) - tgcHoldTime > 1000L && tgcHoldActive) {
                    tgcHoldActive = false;
                    if (command == 16) {
                        setCommand(0, 0);
                    } else {
                        setCommand(16, 1);
                    }
                    tgcHoldTime = currentTime;
                    tgcSwipeCount = 0;
                }
                // TGC editing ends after 5 s without touches
                if (currentTime - lastTouchTime > 5000L) {
                    tgcHoldActive = false;
                    if (command == 16) {
                        setCommand(0, 0);
                        usgUpdateOverlay();
                    }
                    tgcHoldTime = currentTime;
                    tgcSwipeCount = 0;
                }
                try {
                    // stopDrawThread interrupts this sleep; the exception is ignored and the loop
                    // then sees drawRunning cleared.
                    Thread.sleep(10L);
                } catch (Exception e) {}
            }
            drawThread = null;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.run:", e, true);
        }
    }

    /**
     * The renderer draws from this processor as its scene; the renderer is set only when
     * createRenderer succeeded.
     */
    public void setUsgProc(FrameRenderer proc) {
        try {
            this.proc = proc;
            ImageRenderer imageRenderer = this.renderer;
            if (imageRenderer != null) {
                imageRenderer.scene = proc;
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.setUsgProc:", e, true);
        }
    }

    /**
     * Removes the newest measurement from all five lists and ends any step in progress; when none
     * remain the UI is told, and an empty list returns before any repaint.
     */
    public final void lastMeasurementClear() {
        try {
            int count = 0;
            measurementStep = 0;
            ArrayList<PointF> starts = measurementStartPoints;
            if (starts != null) {
                int last = starts.size() - 1;
                if (last < 0) {
                    return;
                }
                measurementStartPoints.remove(last);
                ArrayList<PointF> ends = measurementEndPoints;
                if (ends != null) {
                    ends.remove(last);
                }
                ArrayList<PointF> extras = measurementExtraPoints;
                if (extras != null) {
                    extras.remove(last);
                }
                ArrayList<Integer> types = measurementTypes;
                if (types != null) {
                    types.remove(last);
                }
                ArrayList<Integer> regions = measurementRegions;
                if (regions != null) {
                    regions.remove(last);
                }
            }
            try {
                ArrayList<PointF> remaining = measurementStartPoints;
                if (remaining != null) {
                    count = remaining.size();
                }
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.GetMeasurementsCount:", e, true);
            }
            if (count == 0) {
                measurementsClearUpdateGui();
            }
            usgUpdateOverlay();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.LastMeasurementClear:", e, true);
        }
    }

    // Returns the two correction angle segments: inner and outer point on each side of the gate center.
    public static PointF[] pwCorrectionAngleLinePointsGet(double angle, PointF lineStart, PointF lineEnd, PointF center) {
        // Rotates the scan line's ends about the gate center, then takes for each side a point 16
        // px and one 66 px from the center toward the rotated end, giving two 50-px marks. With
        // angle 0 the marks lie on the scan line itself.
        try {
            PointF rotatedStart = rotate(angle, lineStart.x, lineStart.y, center.x, center.y);
            PointF rotatedEnd = rotate(angle, lineEnd.x, lineEnd.y, center.x, center.y);
            float startDistance = getPointDistance(center, rotatedStart);
            float endDistance = getPointDistance(center, rotatedEnd);
            // The weights sum to 1, so each point is center + (end - center) * 16 / d (or 66 / d);
            // for d = 160 the inner point lies a tenth of the way from the center.
            float startInnerWeight = 1.0F - 16.0F / startDistance;
            float startInnerRest = 1.0F - startInnerWeight;
            float startOuterWeight = 1.0F - 66.0F / startDistance;
            float startOuterRest = 1.0F - startOuterWeight;
            float endInnerWeight = 1.0F - 16.0F / endDistance;
            float endInnerRest = 1.0F - endInnerWeight;
            float endOuterWeight = 1.0F - 66.0F / endDistance;
            float endOuterRest = 1.0F - endOuterWeight;
            float startInnerSum = startInnerWeight + startInnerRest;
            PointF startInner = new PointF((rotatedStart.x * startInnerRest + center.x * startInnerWeight) / startInnerSum,
                    (startInnerRest * rotatedStart.y + startInnerWeight * center.y) / startInnerSum);
            float startOuterSum = startOuterWeight + startOuterRest;
            PointF startOuter = new PointF((rotatedStart.x * startOuterRest + center.x * startOuterWeight) / startOuterSum,
                    (startOuterRest * rotatedStart.y + startOuterWeight * center.y) / startOuterSum);
            float endInnerSum = endInnerWeight + endInnerRest;
            PointF endInner = new PointF((rotatedEnd.x * endInnerRest + center.x * endInnerWeight) / endInnerSum,
                    (endInnerRest * rotatedEnd.y + endInnerWeight * center.y) / endInnerSum);
            float endOuterSum = endOuterWeight + endOuterRest;
            PointF endOuter = new PointF((rotatedEnd.x * endOuterRest + center.x * endOuterWeight) / endOuterSum,
                    (endOuterRest * rotatedEnd.y + endOuterWeight * center.y) / endOuterSum);
            return new PointF[]{startInner, startOuter, endInner, endOuter};
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PW_CorrectionAngleLinePointsGet:", e, true);
            return new PointF[]{new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F),
                    new PointF(0.0F, 0.0F)};
        }
    }

    /**
     * Two 20-px diagonals centered on the point.
     */
    public static void drawCross(float x, float y, Canvas canvas, Paint paint) {
        float top = y - 10.0F;
        float bottom = y + 10.0F;
        float left = x - 10.0F;
        float right = x + 10.0F;
        canvas.drawLine(left, top, right, bottom, paint);
        canvas.drawLine(left, bottom, right, top, paint);
    }

    /**
     * Milliseconds from System.nanoTime, which is monotonic, so the timers are not affected by
     * wall-clock changes; only differences are meaningful.
     */
    public static long currentTimeMs() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * Returns |cross product| / length, the distance to the infinite line through both points: (5,
     * 3) against (0, 0)-(10, 0) gives 30 / 10 = 3. A zero-length line gives the distance to its
     * end point.
     */
    public static float getDistFromPointToLineSegment(float x, float y, float startX, float startY, float endX, float endY) {
        float length;
        float crossProduct;
        try {
            length = getLineLength(startX, startY, endX, endY);
            if (length <= 0.0F) {
                return getLineLength(x, y, endX, endY);
            }
            crossProduct = Math.abs((startY - y) * (endX - startX) - (endY - startY) * (startX - x));
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.GetDistFromPointToLineSegment:", e, true);
            return 0.0F;
        }
        return crossProduct / length;
    }

    public static float getLineLength(float x1, float y1, float x2, float y2) {
        double sqrt;
        try {
            sqrt = Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0));
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.GetLineLength:", e, true);
            return 0.0F;
        }
        return (float) sqrt;
    }

    public static float getPointDistance(PointF first, PointF second) {
        double sqrt;
        try {
            sqrt = Math.sqrt(Math.pow(first.x - second.x, 2.0) + Math.pow(first.y - second.y, 2.0));
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.GetLineLength:", e, true);
            return 0.0F;
        }
        return (float) sqrt;
    }

    /**
     * Empties all measurement lists and ends any step in progress; the UI and overlay are
     * refreshed only if something was removed.
     */
    public final void measurementsClear() {
        boolean cleared = false;
        try {
            measurementStep = 0;
            ArrayList<PointF> starts = measurementStartPoints;
            if (starts != null && starts.size() != 0) {
                measurementStartPoints.clear();
                cleared = true;
            }
            ArrayList<PointF> ends = measurementEndPoints;
            if (ends != null && ends.size() != 0) {
                measurementEndPoints.clear();
                cleared = true;
            }
            ArrayList<PointF> extras = measurementExtraPoints;
            if (extras != null && extras.size() != 0) {
                measurementExtraPoints.clear();
                cleared = true;
            }
            ArrayList<Integer> types = measurementTypes;
            if (types != null && types.size() != 0) {
                measurementTypes.clear();
                cleared = true;
            }
            ArrayList<Integer> regions = measurementRegions;
            if (regions != null && regions.size() != 0) {
                measurementRegions.clear();
                cleared = true;
            }
            if (cleared) {
                measurementsClearUpdateGui();
                usgUpdateOverlay();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.MeasurementsClear:", e, true);
        }
    }

    // Points: line start, gate start, gate end, line end, gate center, four angle points, angle.
    public final PointF[] pwCorrectionAnglePointsCalculate(int line, int gateStart, int gateEnd, PointF reference) {
        // Returns ten points: line start, gate start, gate end, line end, gate center, the four
        // angle-mark points, and the angle in x of the last; on failure all ten are (0, 0), so
        // callers can always index up to 9.
        try {
            PointF lineStart = pwGetScanLinePt1(line);
            PointF lineEnd = pwGetScanLinePt2(line);
            PointF gateStartPoint = pwGetScanLinePoint(line, gateStart);
            PointF gateEndPoint = pwGetScanLinePoint(line, gateEnd);
            double angle = correctionAngle;
            PointF center = new PointF((gateStartPoint.x + gateEndPoint.x) / 2.0F, (gateStartPoint.y + gateEndPoint.y) / 2.0F);
            // The angle is mirrored when the image is flipped, so the marks tilt the same way on
            // screen.
            if (flipped) {
                angle = -angle;
            }
            PointF[] anglePoints = pwCorrectionAngleLinePointsGet(angle, lineStart, lineEnd, center);
            return new PointF[]{lineStart, gateStartPoint, gateEndPoint, lineEnd, center, anglePoints[0], anglePoints[1],
                    anglePoints[2], anglePoints[3], new PointF((float) angle, 0.0F)};
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PW_CorrectionAnglePointsCalculate:", e, true);
            return new PointF[]{new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F),
                    new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F),
                    new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F), new PointF(0.0F, 0.0F)};
        }
    }

    /**
     * Walks depthIndex millimetres from the line's start toward its end: start (0, 0), end (0,
     * 400), 4 px/mm and index 10 give (0, 40). The result is not limited to the line's length, and
     * a zero-length or missing line gives (0, 0).
     */
    public final PointF pwGetScanLinePoint(int line, int depthIndex) {
        try {
            PointF start = pwGetScanLinePt1(line);
            PointF end = pwGetScanLinePt2(line);
            double length = Math.sqrt(Math.pow(Math.abs(start.x - end.x), 2.0) + Math.pow(Math.abs(start.y - end.y), 2.0));
            if (length <= 0.0) {
                return new PointF(0.0F, 0.0F);
            }
            double distance = depthIndex * pixelsPerMm;
            float startX = start.x;
            double pointX = (end.x - startX) * distance / length + startX;
            float startY = start.y;
            double pointY = distance * (end.y - startY) / length + startY;
            return new PointF((float) pointX, (float) pointY);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PW_GetScanLinePt:", e, true);
            return new PointF(0.0F, 0.0F);
        }
    }

    /**
     * Returns (0, 0) when the arrays are missing, differ in length, or the index is out of range,
     * so drawing code sees a zero-length line instead of an exception.
     */
    public final PointF pwGetScanLinePt1(int line) {
        try {
            float[] startX = this.pwScanLineStartX;
            if (startX != null) {
                float[] startY = this.pwScanLineStartY;
                if (startY != null) {
                    if (startX.length != startY.length) {
                        return new PointF(0.0F, 0.0F);
                    }
                    if (line >= 0 && line < startX.length) {
                        return new PointF(this.pwScanLineStartX[line], this.pwScanLineStartY[line]);
                    }
                    return new PointF(0.0F, 0.0F);
                }
            }
            return new PointF(0.0F, 0.0F);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PW_GetScanLinePt1:", e, true);
            return new PointF(0.0F, 0.0F);
        }
    }

    public final PointF pwGetScanLinePt2(int line) {
        try {
            float[] endX = this.pwScanLineEndX;
            if (endX != null) {
                float[] endY = this.pwScanLineEndY;
                if (endY != null) {
                    if (endX.length != endY.length) {
                        return new PointF(0.0F, 0.0F);
                    }
                    if (line >= 0 && line < endX.length) {
                        return new PointF(this.pwScanLineEndX[line], this.pwScanLineEndY[line]);
                    }
                    return new PointF(0.0F, 0.0F);
                }
            }
            return new PointF(0.0F, 0.0F);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PW_GetScanLinePt2:", e, true);
            return new PointF(0.0F, 0.0F);
        }
    }

    /**
     * Draws the whole overlay into the offscreen bitmap on the draw thread; the lock keeps the
     * bitmap from being replaced while run() copies it.
     */
    public final void paintOverlay() {
        try {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            synchronized (offScreenSynch) {
                Bitmap bitmap = offScreen;
                // The bitmap follows the view size, so a resize produces a new bitmap and canvas
                // target on the next repaint.
                if (bitmap == null || bitmap.getWidth() != width || offScreen.getHeight() != height) {
                    Bitmap newBitmap = offScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    offScreenCanvas.setBitmap(newBitmap);
                }
                drawFrames(offScreenCanvas, offScreenPaint);
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PaintOverlay:", e, true);
        }
    }

    /**
     * Adds a single-point measurement in the PW area only; the same PointF is stored as start, end
     * and extra, which is harmless because updates replace list entries instead of changing the
     * object.
     */
    public final void pointAdd(PointF point, int region, int type) {
        try {
            ArrayList<PointF> starts = measurementStartPoints;
            if (starts == null || measurementEndPoints == null || measurementExtraPoints == null) {
                return;
            }
            if (region != 3) {
                return;
            }
            starts.add(point);
            measurementEndPoints.add(point);
            measurementExtraPoints.add(point);
            measurementTypes.add(Integer.valueOf(type));
            measurementRegions.add(Integer.valueOf(region));
            if (measurementStartPoints.size() == 1) {
                measurementsClearUpdateGui();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PointAdd:", e, true);
        }
    }

    /**
     * Moves the point being placed while it is at step 1 and belongs to the same area.
     */
    public final void pointUpdate(PointF point, int step, int region) {
        try {
            ArrayList<PointF> starts = measurementStartPoints;
            if (starts == null) {
                return;
            }
            if (region != 3) {
                return;
            }
            int last = starts.size() - 1;
            if (last < 0) {
                return;
            }
            if (measurementRegions.get(last).intValue() == region && step == 1) {
                measurementStartPoints.set(last, point);
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.PointUpdate:", e, true);
        }
    }

    /**
     * Asks GLSurfaceView for one frame, which in mode 0 is the only way the overlay texture
     * reaches the screen.
     */
    public final void refreshSurface() {
        try {
            synchronized (renderLock) {
                requestRender();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.RefreshSurface:", e, true);
        }
    }

    /**
     * The delay is counted in setUsgImgDataB calls, not in time.
     */
    public final void setMLineDelayedShow(int frames) {
        try {
            mLineShowDelay.set(frames);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.SetMLineDelayedShow:", e, true);
        }
    }

    public final void setPWLineDelayedShow() {
        try {
            pwLineShowDelay.set(2);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.SetPWLineDelayedShow:", e, true);
        }
    }

    /**
     * Changing the state moves the areas, so measurements drawn in the old layout are cleared and
     * the current zoom is pushed to the B processor with the new B rectangle.
     */
    public final void setScanState(int scanState) {
        try {
            this.scanState = scanState;
            measurementsClear();
            usgSetZoomAndShift(zoom, shiftX, shiftY);
            usgUpdateOverlay();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.SetScanState:", e, true);
        }
    }

    // The drawn baseline is the renderer's pwOffset, taken from the PW processor's baseline.
    public final void setPwBaseline() {
        if (proc != null) {
            ((UsgGlRenderer) proc).updateScanConversion();
        }
        usgUpdateOverlay();
    }

    // A selected preset changes the values the overlay shows.
    public final void setPreset(int preset) {
        usgUpdateOverlay();
    }

    /**
     * The check and increment are separate steps, so racing callers may rarely push the count one
     * above 3; the draw loop still spends it one per 30 ms.
     */
    public final void usgUpdateOverlay() {
        try {
            if (overlayUpdates.get() < 3) {
                overlayUpdates.incrementAndGet();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.UsgUpdateOverlay:", e, true);
        }
    }

    public final float getZoom() {
        return zoom;
    }

    /**
     * Restores zoom 1 and no shift; the processor and overlay are updated only when something
     * changed.
     */
    public final void zoomReset() {
        try {
            boolean changed = !(zoom == 1.0F && shiftX == 0.0F && shiftY == 0.0F);
            zoom = 1.0F;
            zoomFocusX = 0.0F;
            zoomFocusY = 0.0F;
            shiftX = 0.0F;
            shiftY = 0.0F;
            if (changed) {
                usgSetZoomAndShift(1.0F, 0.0F, 0.0F);
                usgUpdateOverlay();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.ZoomReset:", e, true);
        }
    }

    /**
     * Keeps the center of imageRect fixed: shift += center * (oldZoom - newZoom). With left 100,
     * right 900 and zoom 1 to 2, shiftX becomes -500, and 500 * 2 - 500 = 500 keeps the center in
     * place.
     */
    public final void zoomSet(float zoom) {
        try {
            RectF rect = imageRect;
            if (rect != null) {
                float horizontalSum = rect.left + rect.right;
                float zoomDelta = this.zoom - zoom;
                shiftX = horizontalSum * zoomDelta / 2.0F + shiftX;
                shiftY = (rect.top + rect.bottom) * zoomDelta / 2.0F + shiftY;
            }
            this.zoom = zoom;
            usgSetZoomAndShift(zoom, shiftX, shiftY);
            usgUpdateOverlay();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.ZoomSet:", e, true);
        }
    }

    /**
     * Pans by a view-pixel delta; measurements stored in unzoomed coordinates follow because they
     * are drawn with the shift added.
     */
    public final void zoomShift(float dx, float dy) {
        try {
            float newShiftX = shiftX += dx;
            float newShiftY = shiftY += dy;
            usgSetZoomAndShift(zoom, newShiftX, newShiftY);
            usgUpdateOverlay();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.ZoomShift:", e, true);
        }
    }

    /**
     * Starts the draw loop only with a ready surface and no existing thread; zoom is reset each
     * time so a new surface starts unzoomed.
     */
    public final void startDrawThread() {
        if (surfaceReady && drawThread == null) {
            zoomReset();
            try {
                (drawThread = new Thread(this, "Draw Thread")).setPriority(10);
                this.drawRunning = true;
                drawThread.start();
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.startDrawThread", e, true);
            }
        }
    }

    /**
     * Clears the loop flag, interrupts the sleep and waits up to 200 ms for the thread to end,
     * retrying only after exceptions, at most five times; drawThread is cleared even if the thread
     * is still finishing.
     */
    public final void stopDrawThread() {
        Thread thread = this.drawThread;
        if (thread == null) {
            return;
        }
        int attempts = 0;
        this.drawRunning = false;
        try {
            thread.interrupt();
        } catch (Exception e) {}
        while (attempts < 5) {
            try {
                Thread current = this.drawThread;
                if (current != null) {
                    current.join(200L);
                }
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.stopDrawThread", e, true);
                attempts++;
                continue;
            }
            break;
        }
        this.drawThread = null;
    }

    /**
     * Starts a distance measurement with start, end and extra at the same point; B points are
     * stored unzoomed, other areas keep view pixels.
     */
    public final void distanceAdd(PointF point, int region, int type) {
        try {
            if (measurementStartPoints == null || measurementEndPoints == null || measurementExtraPoints == null) {
                return;
            }
            // B-mode points are stored in unzoomed coordinates
            if (region == 1 && this.zoom != 0.0F) {
                float currentZoom;
                point = new PointF((point.x - shiftX) / (currentZoom = this.zoom), (point.y - shiftY) / currentZoom);
            }
            measurementStartPoints.add(point);
            measurementEndPoints.add(point);
            measurementExtraPoints.add(point);
            measurementTypes.add(Integer.valueOf(type));
            measurementRegions.add(Integer.valueOf(region));
            if (measurementStartPoints.size() == 1) {
                measurementsClearUpdateGui();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DistanceAdd:", e, true);
        }
    }

    /**
     * Step 1 moves both points of the newest distance together, step 2 only its end; other steps,
     * an empty list or another area leave it unchanged.
     */
    public final void distanceUpdate(PointF point, int step, int region) {
        try {
            if (measurementStartPoints != null) {
                ArrayList<PointF> ends = measurementEndPoints;
                if (ends != null) {
                    int last = ends.size() - 1;
                    if (last < 0) {
                        return;
                    }
                    if (region == 1 && this.zoom != 0.0F) {
                        float currentZoom;
                        point = new PointF((point.x - shiftX) / (currentZoom = this.zoom), (point.y - shiftY) / currentZoom);
                    }
                    if (measurementRegions.get(last).intValue() == region) {
                        if (step == 1) {
                            measurementStartPoints.set(last, point);
                        } else if (step != 2) {
                            return;
                        }
                        measurementEndPoints.set(last, point);
                    }
                    return;
                }
            }
            return;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DistanceUpdate:", e, true);
        }
    }

    /**
     * Draws the B area: info and message texts, then, when image data exist, the depth and
     * horizontal scales, focus marker, TGC points, scan-direction bitmap, B measurements and the M
     * or PW scan line with its gate. Everything follows zoom and shift, and imageRect and
     * imageScale are refreshed here for the touch code.
     */
    public final void drawFrameB(Canvas canvas, Paint paint) {
        try {
            Rect rect = getBRect();
            int width = rect.width();
            int height = rect.height();
            // Without image size, a positive pixels-per-mm or a non-empty area only the texts are
            // drawn, centered in the whole view if the area is empty.
            boolean noImage = !(imageWidth > 0 && imageHeight > 0 && !(pixelsPerMm <= 0.0) && width > 0 && height > 0);
            canvas.save();
            canvas.clipRect(rect);
            paint.setTextSize(this.depthScaleTextSize);
            int textAreaHeight;
            int textAreaWidth;
            if (width > 0 && height > 0) {
                textAreaHeight = height;
                textAreaWidth = width;
            } else {
                textAreaWidth = getWidth();
                textAreaHeight = getHeight();
            }
            String info = infoText;
            paint.getTextBounds(info, 0, info.length(), this.infoTextBounds);
            // The info text is anchored 40 px from the right and 20 px from the bottom; the
            // message is centered and moved 100 px down.
            canvas.drawText(infoText, textAreaWidth - this.infoTextBounds.width() - 40,
                    textAreaHeight - this.infoTextBounds.height() - 20, paint);
            String message = this.messageText;
            paint.getTextBounds(message, 0, message.length(), messageTextBounds);
            canvas.drawText(this.messageText, ((float) textAreaWidth - messageTextBounds.width()) / 2.0F,
                    ((float) textAreaHeight - messageTextBounds.height()) / 2.0F + 100.0F, paint);
            if (noImage) {
                canvas.restore();
                return;
            }
            float imageHeightPx = height;
            // The image is fitted to the area's height and centered across: a 400 x 400 image in a
            // 1000 x 800 area gives scale 2, width 800, left 100, right 900.
            float scale = this.imageScale = imageHeightPx / imageHeight;
            int scaledWidth = Math.round(this.imageWidth * scale);
            float imageLeft = (width - scaledWidth) / 2.0F;
            float imageRight = scaledWidth + imageLeft;
            RectF image = imageRect;
            image.left = imageLeft;
            image.top = 0.0F;
            image.right = imageRight;
            image.bottom = imageHeightPx;
            float currentZoom = this.zoom;
            float currentShiftX = this.shiftX;
            float zoomedLeft = imageLeft * currentZoom + currentShiftX;
            float currentShiftY = this.shiftY;
            RectF zoomed = this.zoomedImageRect;
            zoomed.left = zoomedLeft;
            zoomed.top = currentZoom * 0.0F + currentShiftY;
            zoomed.right = imageRight * currentZoom + currentShiftX;
            zoomed.bottom = currentZoom * imageHeightPx + currentShiftY;
            Rect source = this.srcRect;
            source.left = 0;
            source.top = 0;
            source.right = this.imageWidth;
            source.bottom = imageHeight;
            this.dstRect.left = Math.round(zoomedLeft);
            this.dstRect.top = Math.round(this.zoomedImageRect.top);
            this.dstRect.right = Math.round(this.zoomedImageRect.right);
            this.dstRect.bottom = Math.round(this.zoomedImageRect.bottom);
            int origin = originY;
            float tickY = origin;
            float scaledOriginY = this.imageScale * tickY;
            float topLabelY = 8.0F + scaledOriginY;
            // When depth 0 is at the image's top the top label moves down to 25 px so it stays
            // readable.
            if (origin <= 0) {
                topLabelY = scaledOriginY + 25.0F;
            }
            paint.setTextSize(this.depthScaleTextSize);
            if (this.depthTopValue != 0) {
                this.depthTopValue = 0;
                depthTopText = Integer.toString(0);
            }
            canvas.drawText(depthTopText, 45.0F, this.zoom * topLabelY + this.shiftY, paint);
            // Depth ticks every 10 mm, a long one every 50 mm
            int tickIndex = 0;
            int lastDepth = 0;
            int depth = 0;
            float prevTickY = 0.0F;
            // Depth ticks are counted in image pixels from originY, every 10 mm, until the image's
            // height; the last tick's depth becomes the bottom label.
            while (tickY < imageHeight) {
                int tickLength = tickIndex % 5 != 0 ? 15 : 30;
                float firstTickOffset = firstTickOffsetMode == 1 && tickIndex == 0 ? 1.0F : 0.0F;
                float lineY = ViewCoordinates.imageToView(this.imageScale, tickY, firstTickOffset, this.zoom) + this.shiftY;
                canvas.drawLine(0.0F, lineY, 0.0F + tickLength, lineY, paint);
                float originOffset = originY;
                tickIndex++;
                float nextTickY = (float) tickIndex * (float) pixelsPerMm * 10.0F + originOffset;
                lastDepth = depth;
                depth += 10;
                prevTickY = tickY;
                tickY = nextTickY;
            }
            // The bottom label is kept 20 image px above the bottom only at zoom 1.
            if (this.zoom == 1.0F && prevTickY + 20.0F >= imageHeight) {
                prevTickY = imageHeight - 20;
            }
            if (depthBottomValue != lastDepth) {
                depthBottomValue = lastDepth;
                this.depthBottomText = Integer.toString(lastDepth);
            }
            canvas.drawText(this.depthBottomText, 45.0F, prevTickY * this.imageScale * this.zoom + this.shiftY, paint);
            // Horizontal ticks every 10 mm
            float tickX = 0.0F;
            float lineX = 0.0F;
            int horizontalIndex = 0;
            // Horizontal ticks along the B image's bottom edge every 10 mm from view x 0 (plus
            // shift), with long ticks every 50 mm.
            while (lineX <= width) {
                int tickLength = horizontalIndex % 5 == 0 ? 30 : 15;
                lineX = tickX * this.imageScale * this.zoom + this.shiftX;
                canvas.drawLine(lineX, imageHeightPx, lineX, imageHeightPx - tickLength, paint);
                horizontalIndex++;
                tickX = (float) horizontalIndex * (float) pixelsPerMm * 10.0F;
            }
            // Focus depth marker
            float focusOrigin = originY;
            // The focus triangle is 30 px tall and 20 px wide at x 12..32, placed at the focus
            // depth after scale, zoom and shift.
            float focusY = (float) focusDepth * (float) pixelsPerMm + focusOrigin;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(12.0F, this.imageScale * focusY * this.zoom + 15.0F + this.shiftY);
            path.lineTo(12.0F, this.imageScale * focusY * this.zoom - 15.0F + this.shiftY);
            path.lineTo(32.0F, this.imageScale * focusY * this.zoom + this.shiftY);
            path.lineTo(12.0F, focusY * this.imageScale * this.zoom + 15.0F + this.shiftY);
            path.close();
            canvas.drawPath(path, paint);
            // TGC curve points
            float tgcLeft = tgcAreaLeft;
            float pointY = originY;
            float prevPointX = 0.0F;
            float prevPointY = 0.0F;
            // Point i is placed at originY + i * (imageHeight - originY - 1) / 4 down the image;
            // with originY 0 and height 401 that is 0, 100, 200, 300, 400. Positions are always
            // computed, but points and dashed links are drawn only under command 16.
            for (int index = 0; index < tgcValues.length; index++) {
                if (index > 0) {
                    prevPointX = tgcPointX[index - 1];
                    prevPointY = tgcPointY[index - 1];
                }
                tgcPointX[index] = (float) tgcAreaWidth * tgcValues[index] / 100.0F + tgcLeft;
                tgcPointY[index] = pointY * this.imageScale * this.zoom + this.shiftY;
                if (getCommand() == 16) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(tgcPointX[index], tgcPointY[index], 7.0F, paint);
                }
                int pointOrigin = originY;
                pointY = (float) (index + 1) * (imageHeight - pointOrigin - 1) / (tgcValues.length - 1) + pointOrigin;
                if (index > 0 && getCommand() == 16) {
                    paint.setStyle(Paint.Style.STROKE);
                    float[] dashes = {5.0F, 5.0F};
                    paint.setPathEffect(new DashPathEffect(dashes, 0.0F));
                    canvas.drawLine(prevPointX, prevPointY, tgcPointX[index], tgcPointY[index], paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setPathEffect(null);
                }
            }
            float bitmapX = 100.0F;
            // With a 1000-px area the flipped bitmap sits at x 810 instead of 100.
            if (flipped) {
                bitmapX = rect.width() - 190;
            }
            Bitmap scanDirBitmap = null;
            // The frozen bitmap is used while frozen or in state 16, falling back to the live one
            // if it failed to load.
            if (frozen || this.scanState == 16) {
                scanDirBitmap = this.scanDirFrozenBitmap;
            }
            if (scanDirBitmap == null) {
                scanDirBitmap = scanDirLiveBitmap;
            }
            if (scanDirBitmap != null) {
                canvas.drawBitmap(scanDirBitmap, bitmapX, 10.0F, paint);
            }
            paint.setColor(COLOR_MEASUREMENT);
            ArrayList<PointF> starts = measurementStartPoints;
            if (starts != null && measurementEndPoints != null && measurementExtraPoints != null
                    && starts.size() == measurementEndPoints.size()
                    && measurementStartPoints.size() == measurementExtraPoints.size()) {
                for (int index = 0; index < measurementStartPoints.size(); index++) {
                    paint.setColor(measurementStep != 0 && index == measurementStartPoints.size() - 1
                            ? COLOR_MEASUREMENT_ACTIVE : COLOR_MEASUREMENT);
                    PointF start = measurementStartPoints.get(index);
                    PointF end = measurementEndPoints.get(index);
                    PointF extra = measurementExtraPoints.get(index);
                    // Type 117 in B: the pixel length of the stored unzoomed points is divided by
                    // pixelsPerMm * imageScale, so 200 px at 4 px/mm and scale 2 gives 25.0 mm,
                    // independent of zoom.
                    if (measurementTypes.get(index).intValue() == 117 && measurementRegions.get(index).intValue() == 1) {
                        float lineZoom = this.zoom;
                        float lineShiftX = this.shiftX;
                        float lineShiftY = this.shiftY;
                        canvas.drawLine(start.x * lineZoom + lineShiftX, start.y * lineZoom + lineShiftY,
                                end.x * lineZoom + lineShiftX, lineShiftY + lineZoom * end.y, paint);
                        drawCross(start.x * this.zoom + this.shiftX, this.zoom * start.y + this.shiftY, canvas, paint);
                        drawCross(end.x * this.zoom + this.shiftX, this.zoom * end.y + this.shiftY, canvas, paint);
                        float dx = start.x - end.x;
                        float dy = start.y - end.y;
                        double distance = Math.sqrt(dy * dy + dx * dx) / (pixelsPerMm * this.imageScale);
                        String text = String.format(Locale.US, "%d: %.1f mm", Integer.valueOf(index + 1),
                                Double.valueOf(distance));
                        float textZoom = this.zoom;
                        float textShiftX = this.shiftX;
                        float textShiftY = this.shiftY;
                        PointF textPos = computeTextPosition(1, start.x * textZoom + textShiftX,
                                start.y * textZoom + textShiftY, end.x * textZoom + textShiftX,
                                textZoom * end.y + textShiftY, text, paint);
                        canvas.drawText(text, textPos.x, textPos.y, paint);
                    } else if (measurementTypes.get(index).intValue() == 118 && measurementRegions.get(index).intValue() == 1) {
                        // Ellipse: start/end give the main axis, the extra point the other semi-axis
                        double axisLength = Math.sqrt(Math.pow(start.x - end.x, 2.0) + Math.pow(start.y - end.y, 2.0));
                        double axisMm = axisLength / (pixelsPerMm * this.imageScale);
                        double crossProduct = Math.abs(start.x * end.y - end.x * start.y
                                + ((end.x - start.x) * extra.y + (start.y - end.y) * extra.x));
                        boolean hasAxis = axisLength != 0.0;
                        double semiAxis;
                        boolean fixedSemiAxis;
                        double semiAxisMm;
                        if (hasAxis) {
                            semiAxis = crossProduct / axisLength;
                            // While the newest ellipse is still being placed (steps 1 and 2, or
                            // step 3 between drags) the semi-axis is drawn as 50 px so the shape
                            // is visible.
                            if (index == measurementStartPoints.size() - 1) {
                                int currentStep = measurementStep;
                                fixedSemiAxis = currentStep > 0 && currentStep < 3 || currentStep == 3 && !dragging;
                                if (fixedSemiAxis) {
                                    semiAxis = 50.0;
                                }
                            } else {
                                fixedSemiAxis = false;
                            }
                            semiAxisMm = semiAxis / (pixelsPerMm * this.imageScale);
                        } else {
                            semiAxis = 0.0;
                            semiAxisMm = 0.0;
                            fixedSemiAxis = false;
                        }
                        float middleX = (start.x + end.x) / 2.0F;
                        float middleY = (start.y + end.y) / 2.0F;
                        float halfDx = end.x - middleX;
                        double halfDxSquared = Math.pow(halfDx, 2.0);
                        float halfDy = end.y - middleY;
                        float halfLength = (float) Math.sqrt(halfDxSquared + Math.pow(halfDy, 2.0));
                        float semiAxisF = (float) semiAxis;
                        float negSemiAxis = -semiAxisF;
                        // Two candidate markers sit perpendicular to the axis midpoint on either
                        // side; the one nearer the extra point is drawn, or the second one while
                        // the semi-axis is fixed.
                        float markerX = negSemiAxis * halfDy / halfLength + middleX;
                        float markerY = semiAxisF * halfDx / halfLength + middleY;
                        float otherMarkerX = halfDy * semiAxisF / halfLength + middleX;
                        float otherMarkerY = halfDx * negSemiAxis / halfLength + middleY;
                        float markerDistance = (float) Math.sqrt(Math.pow(markerX - extra.x, 2.0) + Math.pow(markerY - extra.y, 2.0));
                        if ((float) Math.sqrt(Math.pow(otherMarkerX - extra.x, 2.0) + Math.pow(otherMarkerY - extra.y, 2.0)) < markerDistance
                                || fixedSemiAxis) {
                            markerY = otherMarkerY;
                            markerX = otherMarkerX;
                        }
                        canvas.save();
                        float ovalZoom = this.zoom;
                        float axisLengthF = (float) axisLength;
                        float angle = 0.0F;
                        // The oval is drawn in a frame moved to the start point and turned by the
                        // axis angle, so its rectangle runs from 0 to the axis length along x and
                        // ±semi-axis across.
                        RectF oval = new RectF(0.0F, negSemiAxis * ovalZoom, axisLengthF * ovalZoom, ovalZoom * semiAxisF);
                        if (hasAxis) {
                            // acos of the cosine gives 0..180 degrees, and the sign comes from
                            // whether the end is below the start.
                            angle = end.y > start.y ? (float) Math.toDegrees(Math.acos((end.x - start.x) / axisLengthF))
                                    : -(float) Math.toDegrees(Math.acos((end.x - start.x) / axisLengthF));
                        }
                        canvas.translate(start.x * this.zoom + this.shiftX, this.zoom * start.y + this.shiftY);
                        canvas.rotate(angle);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawOval(oval, paint);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.restore();
                        drawCross(start.x * this.zoom + this.shiftX, this.zoom * start.y + this.shiftY, canvas, paint);
                        drawCross(end.x * this.zoom + this.shiftX, this.zoom * end.y + this.shiftY, canvas, paint);
                        drawCross(markerX * this.zoom + this.shiftX, this.zoom * markerY + this.shiftY, canvas, paint);
                        // Area, perimeter and volume use the axis and semi-axis in mm: axis 20 and
                        // semi-axis 5 give 1.571 cm2, P = pi * sqrt((400 + 100) / 2) = 49.7 mm and
                        // V = pi * 20 * 25 * 4 / 6000 = 1.047 cm3.
                        double area = axisMm / 2.0 * 3.141592653589793 * semiAxisMm / 100.0;
                        double perimeter = Math.sqrt((Math.pow(axisMm, 2.0) + Math.pow(semiAxisMm * 2.0, 2.0)) / 2.0)
                                * 3.141592653589793;
                        double volume = 3.141592653589793 * axisMm * semiAxisMm * semiAxisMm * 4.0 / 6000.0;
                        // Areas below 1 get three decimals instead of two.
                        String text = area < 1.0
                                ? String.format(Locale.US, "%d: %.3f cm2; P=%.1f mm; V=%.3f cm3",
                                Integer.valueOf(index + 1), Double.valueOf(area), Double.valueOf(perimeter),
                                Double.valueOf(volume))
                                : String.format(Locale.US, "%d: %.2f cm2; P=%.1f mm; V=%.3f cm3",
                                Integer.valueOf(index + 1), Double.valueOf(area), Double.valueOf(perimeter),
                                Double.valueOf(volume));
                        float textZoom = this.zoom;
                        float textShiftX = this.shiftX;
                        float textShiftY = this.shiftY;
                        PointF textPos = computeTextPosition(1, start.x * textZoom + textShiftX,
                                start.y * textZoom + textShiftY, textShiftX + end.x * textZoom,
                                textShiftY + textZoom * end.y, text, paint);
                        canvas.drawText(text, textPos.x, textPos.y, paint);
                    }
                }
            }
            int lineColor = COLOR_M_LINE;
            int lineIndex = mLineIndex;
            boolean showMLine;
            int state = this.scanState;
            // The M line shows in states 3 and 5 once its delay reaches 0, and in states 4 and 6
            // always.
            if (mLineShowDelay.get() == 0 && (state == 3 || state == 5)) {
                lineIndex = mLineIndex;
                showMLine = true;
            } else if (state != 4 && state != 6) {
                showMLine = false;
            } else {
                lineIndex = mLineIndex;
                showMLine = true;
            }
            boolean showPWLine;
            // The PW line follows the same rule for states 9, 11, 15 and 10, 12, 16, 17, 18, and
            // then the PW index is used.
            if (pwLineShowDelay.get() == 0 && (state == 9 || state == 11 || state == 15)) {
                lineColor = COLOR_PW_LINE;
                lineIndex = pwLineIndex;
                showPWLine = true;
            } else if (state != 10 && state != 12 && state != 16 && state != 17 && state != 18) {
                showPWLine = false;
            } else {
                lineColor = COLOR_PW_LINE;
                lineIndex = pwLineIndex;
                showPWLine = true;
            }
            PointF mLineStart = getScanLinePt1(lineIndex);
            PointF mLineEnd = getScanLinePt2(lineIndex);
            boolean mLineValid;
            // A line whose ends are within 1 px vertically counts as missing and another repaint
            // is requested, so the overlay keeps repainting until line data arrive.
            if (Math.abs(mLineStart.y - mLineEnd.y) <= 1.0F) {
                usgUpdateOverlay();
                mLineValid = false;
            } else {
                mLineValid = true;
            }
            if (showMLine && mLineValid) {
                paint.setColor(lineColor);
                paint.setStyle(Paint.Style.STROKE);
                float[] dashes = {10.0F, 10.0F};
                paint.setPathEffect(new DashPathEffect(dashes, 0.0F));
                PointF start = getScanLinePt1(lineIndex);
                PointF end = getScanLinePt2(lineIndex);
                RectF image1 = imageRect;
                float startX = ViewCoordinates.imageToView(start.x, this.imageScale, image1.left, this.zoom) + this.shiftX;
                float endX = (end.x * this.imageScale + image1.left) * this.zoom + this.shiftX;
                float startY = ViewCoordinates.imageToView(start.y, this.imageScale, image1.top, this.zoom) + this.shiftY;
                canvas.drawLine(startX, startY, endX, this.shiftY + (end.y * this.imageScale + image1.top) * this.zoom, paint);
            }
            PointF pwLineStart = pwGetScanLinePt1(lineIndex);
            PointF pwLineEnd = pwGetScanLinePt2(lineIndex);
            boolean pwLineValid;
            if (Math.abs(pwLineStart.y - pwLineEnd.y) <= 1.0F) {
                usgUpdateOverlay();
                pwLineValid = false;
            } else {
                pwLineValid = true;
            }
            if (showPWLine && pwLineValid) {
                paint.setColor(lineColor);
                paint.setStyle(Paint.Style.STROKE);
                float[] dashes = {10.0F, 10.0F};
                paint.setPathEffect(new DashPathEffect(dashes, 0.0F));
                paint.setStyle(Paint.Style.STROKE);
                float[] dots = {3.0F, 20.0F};
                paint.setPathEffect(new DashPathEffect(dots, 0.0F));
                PointF reference = new PointF(0.0F, 0.0F);
                int gateStartIndex = pwGateStart;
                PointF[] points = pwCorrectionAnglePointsCalculate(lineIndex, gateStartIndex, pwGateSize + gateStartIndex, reference);
                PointF lineStart = points[0];
                PointF gateStart = points[1];
                PointF gateEnd = points[2];
                PointF lineEnd = points[3];
                PointF angleStartInner = points[5];
                PointF angleStartOuter = points[6];
                PointF angleEndInner = points[7];
                PointF angleEndOuter = points[8];
                RectF image2 = imageRect;
                // Scan line outside the gate
                canvas.drawLine(ViewCoordinates.imageToView(lineStart.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                        ViewCoordinates.imageToView(lineStart.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                        this.shiftX + (gateStart.x * this.imageScale + image2.left) * this.zoom,
                        (gateStart.y * this.imageScale + image2.top) * this.zoom + this.shiftY, paint);
                canvas.drawLine(ViewCoordinates.imageToView(gateEnd.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                        ViewCoordinates.imageToView(gateEnd.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                        this.shiftX + (lineEnd.x * this.imageScale + image2.left) * this.zoom,
                        (lineEnd.y * this.imageScale + image2.top) * this.zoom + this.shiftY, paint);
                // Correction angle marks
                if (correctionAngle != 0) {
                    canvas.drawLine(ViewCoordinates.imageToView(angleStartInner.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                            ViewCoordinates.imageToView(angleStartInner.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                            this.shiftX + (angleStartOuter.x * this.imageScale + image2.left) * this.zoom,
                            (angleStartOuter.y * this.imageScale + image2.top) * this.zoom + this.shiftY, paint);
                    canvas.drawLine(ViewCoordinates.imageToView(angleEndInner.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                            ViewCoordinates.imageToView(angleEndInner.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                            this.shiftX + (angleEndOuter.x * this.imageScale + image2.left) * this.zoom,
                            (angleEndOuter.y * this.imageScale + image2.top) * this.zoom + this.shiftY, paint);
                }
                paint.setPathEffect(null);
                paint.setStrokeWidth(1.0F);
                // Gate start mark, perpendicular to the scan line
                PointF rotatedUp = rotate(90.0, lineStart.x, lineStart.y, gateStart.x, gateStart.y);
                float startLength = getPointDistance(lineStart, gateStart);
                PointF startMarkA;
                // A zero-length segment leaves the mark's end on the gate point instead of
                // dividing by zero.
                if (startLength > 0.0F) {
                    startMarkA = new PointF((rotatedUp.x - gateStart.x) * 18.0F / startLength + gateStart.x,
                            (rotatedUp.y - gateStart.y) * 18.0F / startLength + gateStart.y);
                } else {
                    startMarkA = gateStart;
                }
                PointF rotatedDown = rotate(-90.0, lineStart.x, lineStart.y, gateStart.x, gateStart.y);
                PointF startMarkB = gateStart;
                if (startLength > 0.0F) {
                    startMarkB = new PointF((rotatedDown.x - gateStart.x) * 18.0F / startLength + gateStart.x,
                            (rotatedDown.y - gateStart.y) * 18.0F / startLength + gateStart.y);
                }
                canvas.drawLine(ViewCoordinates.imageToView(startMarkA.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                        ViewCoordinates.imageToView(startMarkA.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                        this.shiftX + (startMarkB.x * this.imageScale + image2.left) * this.zoom,
                        this.shiftY + (startMarkB.y * this.imageScale + image2.top) * this.zoom, paint);
                // Gate end mark
                PointF rotatedEndUp = rotate(90.0, lineEnd.x, lineEnd.y, gateEnd.x, gateEnd.y);
                float endLength = getPointDistance(lineEnd, gateEnd);
                PointF endMarkA;
                if (endLength > 0.0F) {
                    endMarkA = new PointF((rotatedEndUp.x - gateEnd.x) * 18.0F / endLength + gateEnd.x,
                            (rotatedEndUp.y - gateEnd.y) * 18.0F / endLength + gateEnd.y);
                } else {
                    endMarkA = gateEnd;
                }
                PointF rotatedEndDown = rotate(-90.0, lineEnd.x, lineEnd.y, gateEnd.x, gateEnd.y);
                PointF endMarkB = gateEnd;
                if (endLength > 0.0F) {
                    endMarkB = new PointF((rotatedEndDown.x - gateEnd.x) * 18.0F / endLength + gateEnd.x,
                            (rotatedEndDown.y - gateEnd.y) * 18.0F / endLength + gateEnd.y);
                }
                canvas.drawLine(ViewCoordinates.imageToView(endMarkA.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                        ViewCoordinates.imageToView(endMarkA.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                        this.shiftX + (endMarkB.x * this.imageScale + image2.left) * this.zoom,
                        this.shiftY + (endMarkB.y * this.imageScale + image2.top) * this.zoom, paint);
                // Second gate
                if (secondGateSize > 0 && secondGateStart >= 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    float[] shortDashes = {3.0F, 3.0F};
                    paint.setPathEffect(new DashPathEffect(shortDashes, 0.0F));
                    int secondStart = secondGateStart;
                    PointF[] secondPoints = pwCorrectionAnglePointsCalculate(lineIndex, secondStart,
                            secondGateSize + secondStart, reference);
                    PointF secondLineStart = secondPoints[0];
                    PointF secondGateStartPoint = secondPoints[1];
                    PointF secondGateEndPoint = secondPoints[2];
                    PointF secondLineEnd = secondPoints[3];
                    PointF secondRotatedUp = rotate(90.0, secondLineStart.x, secondLineStart.y,
                            secondGateStartPoint.x, secondGateStartPoint.y);
                    float secondStartLength = getPointDistance(secondLineStart, secondGateStartPoint);
                    PointF secondStartMarkA;
                    if (secondStartLength > 0.0F) {
                        secondStartMarkA = new PointF(
                                (secondRotatedUp.x - secondGateStartPoint.x) * 18.0F / secondStartLength + secondGateStartPoint.x,
                                (secondRotatedUp.y - secondGateStartPoint.y) * 18.0F / secondStartLength + secondGateStartPoint.y);
                    } else {
                        secondStartMarkA = secondGateStartPoint;
                    }
                    PointF secondRotatedDown = rotate(-90.0, secondLineStart.x, secondLineStart.y,
                            secondGateStartPoint.x, secondGateStartPoint.y);
                    PointF secondStartMarkB = secondGateStartPoint;
                    if (secondStartLength > 0.0F) {
                        secondStartMarkB = new PointF(
                                (secondRotatedDown.x - secondGateStartPoint.x) * 18.0F / secondStartLength + secondGateStartPoint.x,
                                (secondRotatedDown.y - secondGateStartPoint.y) * 18.0F / secondStartLength + secondGateStartPoint.y);
                    }
                    canvas.drawLine(ViewCoordinates.imageToView(secondStartMarkA.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                            ViewCoordinates.imageToView(secondStartMarkA.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                            (secondStartMarkB.x * this.imageScale + image2.left) * this.zoom + this.shiftX,
                            (secondStartMarkB.y * this.imageScale + image2.top) * this.zoom + this.shiftY, paint);
                    PointF secondRotatedEndUp = rotate(90.0, secondLineEnd.x, secondLineEnd.y,
                            secondGateEndPoint.x, secondGateEndPoint.y);
                    float secondEndLength = getPointDistance(secondLineEnd, secondGateEndPoint);
                    PointF secondEndMarkA;
                    if (secondEndLength > 0.0F) {
                        secondEndMarkA = new PointF(
                                (secondRotatedEndUp.x - secondGateEndPoint.x) * 18.0F / secondEndLength + secondGateEndPoint.x,
                                (secondRotatedEndUp.y - secondGateEndPoint.y) * 18.0F / secondEndLength + secondGateEndPoint.y);
                    } else {
                        secondEndMarkA = secondGateEndPoint;
                    }
                    PointF secondRotatedEndDown = rotate(-90.0, secondLineEnd.x, secondLineEnd.y,
                            secondGateEndPoint.x, secondGateEndPoint.y);
                    PointF secondEndMarkB = secondGateEndPoint;
                    if (secondEndLength > 0.0F) {
                        secondEndMarkB = new PointF(
                                (secondRotatedEndDown.x - secondGateEndPoint.x) * 18.0F / secondEndLength + secondGateEndPoint.x,
                                (secondRotatedEndDown.y - secondGateEndPoint.y) * 18.0F / secondEndLength + secondGateEndPoint.y);
                    }
                    canvas.drawLine(ViewCoordinates.imageToView(secondEndMarkA.x, this.imageScale, image2.left, this.zoom) + this.shiftX,
                            ViewCoordinates.imageToView(secondEndMarkA.y, this.imageScale, image2.top, this.zoom) + this.shiftY,
                            this.shiftX + (secondEndMarkB.x * this.imageScale + image2.left) * this.zoom,
                            (secondEndMarkB.y * this.imageScale + image2.top) * this.zoom + this.shiftY, paint);
                }
            }
            canvas.restore();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DrawFrameB", e, true);
        }
    }

    public int getNewDataCountB() {
        return 0;
    }

    public int getSceenOrientation() {
        return screenOrientation;
    }

    /**
     * Resets the paint to the base overlay style before each area, since drawing code changes
     * color, style, size and path effect.
     */
    public final void drawFrameSetPaintParams(Paint paint) {
        if (paint == null) {
            return;
        }
        try {
            paint.setTextSize(defaultTextSize * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setStrokeWidth(4.0F);
            paint.setTypeface(typeface);
            paint.setColor(COLOR_TEXT);
            paint.setFlags(1026);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DrawFrameSetPaintParams:", e, true);
        }
    }

    /**
     * Clears the bitmap and draws each area the current state uses; a state may draw both B and M
     * or B and PW. When the overlay is hidden it returns before clearing, so the bitmap keeps its
     * last content.
     */
    public final void drawFrames(Canvas canvas, Paint paint) {
        try {
            if (MainActivity.overlayHidden || canvas == null || paint == null) {
                return;
            }
            canvas.drawColor(COLOR_BLACK, PorterDuff.Mode.CLEAR);
            paint.setColor(COLOR_TEXT);
            int state = this.scanState;
            if (state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 9
                    || state == 10 || state == 11 || state == 12 || state == 15 || state == 16 || state == 17
                    || state == 18 || state == -1) {
                drawFrameSetPaintParams(paint);
                drawFrameB(canvas, paint);
            }
            int stateM = this.scanState;
            if (stateM == 5 || stateM == 6 || stateM == 7 || stateM == 8) {
                drawFrameSetPaintParams(paint);
                drawFrameM(canvas, paint);
            }
            int statePW = this.scanState;
            if (statePW == 11 || statePW == 12 || statePW == 13 || statePW == 14 || statePW == 15 || statePW == 16
                    || statePW == 17 || statePW == 18) {
                drawFrameSetPaintParams(paint);
                drawFramePW(canvas, paint);
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.DrawFrames", e, true);
        }
    }

    /**
     * Starts an ellipse with all three points at the touch, stored in unzoomed coordinates
     * whatever the area.
     */
    public final void ellipseAdd(PointF point, int region, int type) {
        try {
            if (measurementStartPoints == null || measurementEndPoints == null || measurementExtraPoints == null) {
                return;
            }
            if (this.zoom != 0.0F) {
                float currentZoom;
                point = new PointF((point.x - shiftX) / (currentZoom = this.zoom), (point.y - shiftY) / currentZoom);
            }
            measurementStartPoints.add(point);
            measurementEndPoints.add(point);
            measurementExtraPoints.add(point);
            measurementTypes.add(Integer.valueOf(type));
            measurementRegions.add(Integer.valueOf(region));
            if (measurementStartPoints.size() == 1) {
                measurementsClearUpdateGui();
            }
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.EllipseAdd:", e, true);
        }
    }

    /**
     * Step 1 moves all three points, step 2 the end and extra point, step 3 only the extra point;
     * other steps or a different area change nothing.
     */
    public final void ellipseUpdate(PointF point, int step, int region) {
        try {
            if (measurementStartPoints != null && measurementEndPoints != null) {
                ArrayList<PointF> extras = measurementExtraPoints;
                if (extras != null) {
                    int last = extras.size() - 1;
                    if (last < 0) {
                        return;
                    }
                    if (this.zoom != 0.0F) {
                        float currentZoom;
                        point = new PointF((point.x - shiftX) / (currentZoom = this.zoom), (point.y - shiftY) / currentZoom);
                    }
                    if (measurementRegions.get(last).intValue() == region) {
                        if (step == 1) {
                            measurementStartPoints.set(last, point);
                            measurementEndPoints.set(last, point);
                        } else if (step == 2) {
                            measurementEndPoints.set(last, point);
                        } else if (step != 3) {
                            return;
                        }
                        measurementExtraPoints.set(last, point);
                    }
                    return;
                }
            }
            return;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.EllipseUpdate:", e, true);
        }
    }

    public final int getCommand() {
        return command;
    }

    /**
     * Measures the text and lets placeTextRect choose where it goes.
     */
    public final PointF computeTextPosition(int area, float startX, float startY, float endX, float endY, String text,
            Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return placeTextRect(area, startX, startY, endY, bounds);
    }

    // Places a text block next to a measurement, kept inside the area when not zoomed.
    public final PointF placeTextRect(int area, float x, float y, float endY, Rect textBounds) {
        Rect areaRect;
        if (area == 2) {
            areaRect = getMRect();
        } else if (area == 3) {
            areaRect = getPWRect();
        } else {
            areaRect = getBRect();
        }
        float textWidth = textBounds.width();
        float textHeight = textBounds.height();
        float textX = x + 10.0F;
        boolean keepInside = false;
        // The M and PW areas always keep labels inside; B does so only at zoom 1 and when no pinch
        // is running, since zoomed points may lie outside the area.
        if (area == 2 || area == 3 || Math.abs(zoom - 1.0F) < 0.01 && !scaling) {
            keepInside = true;
        }
        float below;
        // A single point near the top is pushed below the top edge by one text height and 10 px.
        if (keepInside && Math.abs(y - endY) < 0.01 && y < areaRect.top + textHeight + 10.0F) {
            float areaTop = areaRect.top;
            y = areaTop + textHeight + 10.0F;
        } else if (keepInside && (below = y + 10.0F) > areaRect.bottom) {
            y = Math.min(below, y - 30.0F);
        } else if (!(endY > y) && !(Math.abs(y - endY) < 0.01)) {
            if (endY < y) {
                y = y + 30.0F + textHeight;
                if (keepInside) {
                    int bottom = areaRect.bottom;
                    if (y + 10.0F > bottom) {
                        bottom -= 10;
                        y = bottom;
                    }
                }
            }
        } else {
            y -= 30.0F;
            if (keepInside) {
                float areaTop = areaRect.top;
                if (y < areaTop + textHeight + 10.0F) {
                    y = areaTop + textHeight + 10.0F;
                }
            }
        }
        // Kept inside means at least 10 px from the left and from the area's right edge.
        if (keepInside && textX < 10.0F) {
            textX = Math.max(textX, 10.0F);
        } else if (keepInside) {
            float areaRight = areaRect.right;
            if (textX + textWidth + 10.0F > areaRight) {
                textX = areaRight - textWidth - 10.0F;
            }
        }
        return new PointF(textX, y);
    }

    public void setUsgProcB(UsgProcessorB procB) {
        this.procB = procB;
    }

    public void setUsgProcM(UsgProcessorM procM) {
        this.procM = procM;
    }

    public void setUsgProcPW(UsgProcessorPW procPW) {
        this.procPW = procPW;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            super.surfaceCreated(holder);
            if (this.drawRunning) {
                return;
            }
            Thread thread = this.drawThread;
            if (thread != null) {
                this.drawRunning = false;
                try {
                    thread.join();
                } catch (Exception e) {}
            }
            surfaceReady = true;
            startDrawThread();
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.surfaceCreated:", e, true);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // The draw thread is stopped before the surface goes away.
        try {
            stopDrawThread();
            surfaceReady = false;
            super.surfaceDestroyed(holder);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.surfaceDestroyed:", e, true);
        }
    }

    /**
     * States 1-4, 9 and 10 give the whole view; 5 and 6 share it with M, and 11, 12 and 15-18 with
     * PW, taking the top half in portrait or everything left of the other area in landscape; other
     * states give an empty rectangle, which hides B. Landscape 1920 x 1080 with a 600-px M area
     * gives B right edge 1308.
     */
    public final Rect getBRect() {
        int state = this.scanState;
        if (state != 1 && state != 2 && state != 3 && state != 4 && state != 9 && state != 10) {
            if (state != 5 && state != 6) {
                if (state != 11 && state != 12 && state != 15 && state != 16 && state != 17 && state != 18) {
                    return new Rect(0, 0, 0, 0);
                }
                if (screenOrientation == 1) {
                    return new Rect(0, 2, getWidth(), getHeight() / 2);
                }
                Rect pwRect = getPWRect();
                return new Rect(0, 2, pwRect.left - 1, getHeight());
            }
            if (screenOrientation == 1) {
                return new Rect(0, 0, getWidth(), getHeight() / 2);
            }
            Rect mRect = getMRect();
            return new Rect(0, 0, mRect.left - 1, getHeight());
        }
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * States 7 and 8 center the M area over the full height; states 5 and 6 put it centered in the
     * bottom half in portrait, or 10 px from the right in landscape: 1920 - 600 - 1 - 10 = 1309.
     */
    public final Rect getMRect() {
        int state = this.scanState;
        if (state != 7 && state != 8) {
            if (state != 5 && state != 6) {
                return new Rect(0, 0, 0, 0);
            }
            if (screenOrientation == 1) {
                int left = (getWidth() - mScanWidth) / 2;
                int top = getHeight() / 2 + 1;
                int right = mScanWidth + left + 1;
                int height = getHeight();
                return new Rect(left, top, right, height);
            }
            int left = getWidth() - mScanWidth - 1 - 10;
            int right = getWidth() - 10;
            int height = getHeight();
            return new Rect(left, 0, right, height);
        }
        int width = getWidth();
        int scanWidth = mScanWidth;
        int left = (width - scanWidth) / 2;
        int height = getHeight();
        return new Rect(left, 2, scanWidth + left + 1, height);
    }

    /**
     * Same layout as getMRect, using pwScanWidth, with states 13 and 14 full height and 11, 12 and
     * 15-18 shared with B.
     */
    public final Rect getPWRect() {
        int state = this.scanState;
        if (state != 13 && state != 14) {
            if (state != 11 && state != 12 && state != 15 && state != 16 && state != 17 && state != 18) {
                return new Rect(0, 0, 0, 0);
            }
            if (screenOrientation == 1) {
                int left = (getWidth() - pwScanWidth) / 2;
                int top = getHeight() / 2 + 1;
                int right = pwScanWidth + left + 1;
                int height = getHeight();
                return new Rect(left, top, right, height);
            }
            int left = getWidth() - pwScanWidth - 1 - 10;
            int right = getWidth() - 10;
            int height = getHeight();
            return new Rect(left, 0, right, height);
        }
        int width = getWidth();
        int scanWidth = pwScanWidth;
        int left = (width - scanWidth) / 2;
        int height = getHeight();
        return new Rect(left, 2, scanWidth + left + 1, height);
    }

    /**
     * Returns (0, 0) for missing, mismatched or out-of-range data, which drawFrameB treats as no
     * line.
     */
    public final PointF getScanLinePt1(int line) {
        try {
            float[] startX = scanLineStartX;
            if (startX != null) {
                float[] startY = scanLineStartY;
                if (startY != null) {
                    if (startX.length != startY.length) {
                        return new PointF(0.0F, 0.0F);
                    }
                    if (line >= 0 && line < startX.length) {
                        return new PointF(scanLineStartX[line], scanLineStartY[line]);
                    }
                    return new PointF(0.0F, 0.0F);
                }
            }
            return new PointF(0.0F, 0.0F);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.GetScanLinePt1:", e, true);
            return new PointF(0.0F, 0.0F);
        }
    }

    public final PointF getScanLinePt2(int line) {
        try {
            float[] endX = scanLineEndX;
            if (endX != null) {
                float[] endY = scanLineEndY;
                if (endY != null) {
                    if (endX.length != endY.length) {
                        return new PointF(0.0F, 0.0F);
                    }
                    if (line >= 0 && line < endX.length) {
                        return new PointF(scanLineEndX[line], scanLineEndY[line]);
                    }
                    return new PointF(0.0F, 0.0F);
                }
            }
            return new PointF(0.0F, 0.0F);
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.GetScanLinePt2:", e, true);
            return new PointF(0.0F, 0.0F);
        }
    }

    // Asks the renderer for a copy of the next frame and waits up to about 10 s for it.
    public final Bitmap getSurfaceBitmap() {
        try {
            ImageRenderer imageRenderer = this.renderer;
            if (imageRenderer == null) {
                return null;
            }
            // The flags are reset before the request so an earlier capture is not taken as the new
            // one.
            imageRenderer.captured = false;
            imageRenderer.capturePending = true;
            refreshSurface();
            // Polls every 10 ms for at most 1000 rounds, so the wait is capped near 10 s; on
            // timeout the previous bitmap is returned, which may be stale or null.
            for (int i = 0; i < 1000 && !this.renderer.captured; i++) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            }
            ImageRenderer current = this.renderer;
            current.capturePending = false;
            current.captured = false;
            return current.bitmap;
        } catch (Exception e) {
            AppLog.logError("UsgSurfaceView.GetSurfaceBitmap:", e, true);
            return null;
        }
    }

    /**
     * Pinch handler for zoom in the B area. Zoom changes only with no command, no M or PW controls
     * visible, and a focus inside the B rectangle.
     */
    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public static final int INITIAL_COUNT = 0;
        /**
         * Counts pinch steps that hit the zoom limit; after eleven it posts ModeRunnable(1) and
         * starts again.
         */
        public int unchangedCount = 0;

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            try {
                UsgSurfaceView.this.lastTouchTime = UsgSurfaceView.currentTimeMs();
                if (detector != null && UsgSurfaceView.this.command == 0) {
                    boolean mControlsVisible;
                    try {
                        boolean[] result = new boolean[1];
                        Activity activity = MainActivity.instance;
                        if (activity != null) {
                            activity.runOnUiThread(new UiQueryTask(4, result));
                        }
                        mControlsVisible = result[0];
                    } catch (Exception e) {
                        AppLog.logError("UsgSurfaceView.MScanningControlsVisible:", e, true);
                        mControlsVisible = false;
                    }
                    if (!mControlsVisible) {
                        if (!UsgSurfaceView.pwScanningControlsVisible()) {
                            float focusX = detector.getFocusX();
                            float focusY = detector.getFocusY();
                            if (!UsgSurfaceView.this.getBRect().contains((int) focusX, (int) focusY)) {
                                return true;
                            }
                            UsgSurfaceView view = UsgSurfaceView.this;
                            view.scaling = true;
                            boolean beyondTolerance;
                            try {
                                float currentSpan = detector.getCurrentSpan();
                                beyondTolerance = Math.abs(view.lastSpan - currentSpan) > view.gestureTolerance;
                            } catch (Exception e) {
                                AppLog.logError("UsgSurfaceView.gestureTolerance:", e, true);
                                beyondTolerance = false;
                            }
                            if (beyondTolerance) {
                                // The zoom is clamped to 0.5..3; when the clamped value equals the
                                // current one the step counts toward the limit notice.
                                float newZoom = UsgSurfaceView.this.zoom * detector.getScaleFactor();
                                if (newZoom < 0.5F) {
                                    newZoom = 0.5F;
                                }
                                if (newZoom > 3.0F) {
                                    newZoom = 3.0F;
                                }
                                if (Math.abs(UsgSurfaceView.this.zoom - newZoom) < 0.001) {
                                    // Zoom limit reached repeatedly
                                    if (++unchangedCount > 10) {
                                        unchangedCount = 0;
                                        Activity activity = MainActivity.instance;
                                        if (activity != null) {
                                            activity.runOnUiThread(new ModeRunnable(1));
                                        }
                                    }
                                    return true;
                                }
                                // Zooms about the pinch focus: shift -= focus * (newZoom - zoom).
                                // From zoom 1 to 1.5 with focus x 400 the shift becomes -200, and
                                // 400 * 1.5 - 200 = 400 keeps the focus point still.
                                if (detector.isInProgress()) {
                                    UsgSurfaceView.this.zoomFocusX = detector.getFocusX();
                                    UsgSurfaceView.this.zoomFocusY = detector.getFocusY();
                                    UsgSurfaceView zoomView = UsgSurfaceView.this;
                                    float oldShiftX = zoomView.shiftX;
                                    float focusPointX = zoomView.zoomFocusX;
                                    float zoomDelta = newZoom - zoomView.zoom;
                                    float newShiftX = zoomView.shiftX = oldShiftX - focusPointX * zoomDelta;
                                    float newShiftY = zoomView.shiftY -= zoomDelta * zoomView.zoomFocusY;
                                    zoomView.zoom = newZoom;
                                    zoomView.usgSetZoomAndShift(newZoom, newShiftX, newShiftY);
                                }
                                UsgSurfaceView zoomView = UsgSurfaceView.this;
                                float currentZoom = zoomView.zoom;
                                // lastSpan moves only while zoom differs from 1, so at zoom 1
                                // later spans are still measured from the start of the pinch.
                                if (currentZoom > 1.0F || currentZoom < 1.0F) {
                                    zoomView.lastSpan = detector.getCurrentSpan();
                                }
                            }
                            UsgSurfaceView.this.usgUpdateOverlay();
                            return true;
                        }
                    }
                }
                // Rejected pinches clear scaling so placeTextRect and panning treat the gesture as
                // not scaling.
                UsgSurfaceView.this.scaling = false;
                return true;
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.MyOnScaleGestureListener.onScale:", e, true);
            }
            return true;
        }

        @Override
        public final boolean onScaleBegin(ScaleGestureDetector detector) {
            if (detector == null) {
                return true;
            }
            try {
                UsgSurfaceView.this.lastTouchTime = UsgSurfaceView.currentTimeMs();
                UsgSurfaceView view = UsgSurfaceView.this;
                view.scaling = true;
                view.lastSpan = detector.getCurrentSpan();
                UsgSurfaceView.this.usgUpdateOverlay();
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.MyOnScaleGestureListener.onScaleBegin:", e, true);
            }
            return true;
        }

        @Override
        public final void onScaleEnd(ScaleGestureDetector detector) {
            try {
                UsgSurfaceView.this.lastTouchTime = UsgSurfaceView.currentTimeMs();
                UsgSurfaceView view = UsgSurfaceView.this;
                view.scaling = false;
                view.zoomUpdateGui();
                UsgSurfaceView.this.usgUpdateOverlay();
            } catch (Exception e) {
                AppLog.logError("UsgSurfaceView.MyOnScaleGestureListener.onScaleEnd:", e, true);
            }
        }
    }
}
