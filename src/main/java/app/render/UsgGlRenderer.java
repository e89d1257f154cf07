/*
 * Displays ultrasound data with OpenGL ES 2.0: a B-mode image drawn as a sector fan or a linear
 * quad, M-mode and PW strip images, and a full-screen bitmap overlay. Acquisition code writes raw
 * byte frames through setBFrameData, setMFrameData and setPwFrameData into direct buffers guarded
 * by bLock, mLock and pwLock. On the GL thread, onDrawFrame compares the current view rectangles
 * and settings with its last applied copies to decide when to reallocate those buffers, rebuild
 * the shared vertex buffer in createVertexData, and queue texture deletion and creation. Each
 * frame then uploads the buffers into luminance textures on slots 0 to 2 and draws each mode into
 * its own scissored viewport with one shader program, whose uniforms choose a palette and an
 * optional filter kernel. initializeGl must succeed on the GL thread before any texture or shader
 * exists, and onDrawFrame calls it first on every frame.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Size;
import android.util.SparseBooleanArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL10;

import app.ui.ExceptionLogRunnable;
import app.ui.LogOrCallbackTask;
import lt.Garvavo.EchoWaveA.MainActivity;
import lt.Garvavo.UsgfA.UsgProcBImp;
import lt.Garvavo.UsgfA.UsgProcPWImp;

/**
 * Most settings are plain public fields that callers write directly. Each frame, onDrawFrame
 * compares them with copies it keeps (depth, mDepth, pwSpan, mode, lastDirection, the stored
 * rectangles), and a difference marks geometry dirty. The byte buffers are the only per-frame data
 * passed between threads, and they are swapped and filled under their own locks.
 */
public final class UsgGlRenderer implements FrameRenderer {

    /**
     * Indexed by texture slot: 0 is B, 1 is M, 2 is PW and 3 is the overlay, matching modeName,
     * the textureIds offsets and the keys of the three SparseBooleanArrays. The sampler uniform is
     * given the same index before each draw.
     */
    public static final int[] TEXTURE_UNITS = {
            GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3
    };

    // image sources
    public UsgProcBImp bModeSource = null;
    /**
     * Supplies the M view rectangle and the redLut, greenLut and blueLut palettes. The M draw
     * branch is reached only when this is non-null, because mRectNow is read from it.
     */
    public UsgFrameProcessor mModeSource = null;
    /**
     * Supplies the PW view rectangle, the floatMapR/G/B palettes, and the polarity,
     * brightnessOffset and correctionAngle values read in updateScanConversion.
     */
    public UsgProcPWImp pwModeSource = null;
    /**
     * Cast to MainActivity in postLog and reportError so that log and error tasks run on the UI
     * thread. While it is null, every log line and error report is dropped.
     */
    public ActivityHost host = null;
    public int bFrameBeams = 0, bFrameSamples = 0; // dimensions of the allocated B frame buffer
    /**
     * mode is the applied copy of newMode. When the two differ, onDrawFrame copies newMode and
     * marks all three geometry sets dirty.
     */
    public int mode = 0;
    public int newMode;
    /**
     * needsInit guards the one-time allocation of textureIds and the matrices. initialized lets
     * initializeGl return before taking initLock once a setup pass has completed.
     */
    public boolean needsInit = true; // initialize gl
    public boolean initialized = false;
    public final Object initLock = new Object(); // initialize gl
    /**
     * Any of these flags causes one createVertexData call, which rebuilds every section of the
     * vertex buffer. Individually, the flags only decide which sources receive onGeometryChanged.
     */
    public boolean bDirty = false, mDirty = false, pwDirty = false; // vertex data must be rebuilt
    /**
     * A change to any edge, including a move that keeps the same size, counts as an update. The
     * copy is replaced as part of handling that update.
     */
    public Rect bRect = new Rect(0, 0, 0, 0), mRect = new Rect(0, 0, 0, 0), pwRect = new Rect(0, 0, 0, 0); // last seen view rectangles
    /**
     * These are the B source's scale, offset and range settings as last applied. If any of its
     * getters returns something different, B geometry is rebuilt.
     */
    public float bSetting1 = 0.0f, bSetting2 = 0.0f, bSetting3 = 0.0f;
    /**
     * Drawn over everything each frame once texture slot 3 is ready. Its pixels are uploaded only
     * while its size equals screenSize exactly.
     */
    public Bitmap overlayBitmap = null;
    /**
     * glGenTextures writes each texture name at the offset equal to its slot. Five entries are
     * allocated, and the slot loops here use 0 to 3.
     */
    public int[] textureIds;
    /**
     * Held while deleteTexture or uploadTexture issues GL texture calls, so deletion and creation
     * of slots do not interleave.
     */
    public final Object textureLock = new Object();
    /**
     * Applied copy of newDepth. It sets the vertical scale of the B geometry, and mRatioX is
     * divided by it, so a change marks both B and M dirty.
     */
    public float depth = 0.0f; // max visible depth
    /**
     * Applied copy of direction0. A change mirrors the B geometry.
     */
    public int lastDirection = 0;
    /**
     * Applied copy of newMDepth; mRatioY divides the M view width by it.
     */
    public float mDepth = 0.0f;
    /**
     * Applied copy of newPwSpan; pwRatioY divides the PW view width by it.
     */
    public float pwSpan = 0.0f;

    // vertex data: B strip, overlay, M and PW quads
    public FloatBuffer vertexData;
    /**
     * Number of B vertices at the start of vertexData: 4 for the linear quad and 2·stripLength for
     * the sector strip.
     */
    public int bVertexCount;
    /**
     * These are vertex indices, not float offsets. Each quad has 4 vertices, and the buffer order
     * is B geometry, overlay, M, PW. For example, the linear layout puts the overlay at 4, M at 8
     * and PW at 12.
     */
    public int mModeCount, mModeStart;
    public int pwCount, pwStart;
    public int overlayCount, overlayStart;

    // frame buffers and the locks guarding them
    public ByteBuffer bFrameData, mFrameData, pwFrameData;
    /**
     * bLock guards bFrameData across the writer's copy, the GL thread's reallocation, sub-image
     * upload and initial texture upload. mLock and pwLock do the same for their buffers.
     */
    public final Object bLock = new Object(), mLock = new Object(), pwLock = new Object();

    /**
     * mvpMatrix is shared by all three modes. Before each draw it is rewritten (B by
     * updateBModeMatrix, M and PW to identity) and then passed with glUniformMatrix4fv.
     * overlayMatrix stays the identity set in initializeGl.
     */
    public float[] mvpMatrix, overlayMatrix;

    // shader handles
    public int attribPosition, attribTexture;
    /**
     * Locations come from prepareShaderHandles. A name missing from the linked program yields -1,
     * and GL ignores glUniform calls made with -1.
     */
    public int uniformTextureUnit, uniformMatrix, uniformDataType;
    public int uniformPaletteR, uniformPaletteG, uniformPaletteB;
    public int uniformTexelWidth, uniformTexelHeight;
    public int uniformEnhancementId, uniformEnhancementKernel;

    /**
     * Used for the bottom-up viewport y, the overlay texture size and the full-screen overlay
     * viewport. A zero size skips the viewport setup in initializeGl and makes overlay texture
     * creation fail.
     */
    public Size screenSize = new Size(0, 0);
    /**
     * Pending delete requests per slot. The texture loop in onDrawFrame processes them before
     * creation, and a request is cleared only when deleteTexture returns true.
     */
    public final SparseBooleanArray needsDelete = new SparseBooleanArray();
    /**
     * Pending create requests per slot. A request is cleared only when uploadTexture returns true,
     * so a failed creation is retried every frame.
     */
    public final SparseBooleanArray needsCreate = new SparseBooleanArray();
    /**
     * True from a successful uploadTexture until deleteTexture. SparseBooleanArray.get returns
     * false for a key never put, so untouched slots count as not ready.
     */
    public final SparseBooleanArray textureReady = new SparseBooleanArray();
    // internal usg data
    public int centerX = 0, offsetY = 0;
    /**
     * Written by updateScanConversion. centerX is half the B image width. offsetY is the probe
     * arc's sag in pixels (0 in linear mode). pixelsPerDepth maps depth to pixels. viewHeight is
     * the pixel height of the depth span. arcOffset and scale2 are computed in createVertexData.
     */
    public double pixelsPerDepth = 1.0, depthCopy = 0.0, viewHeight = 0.0, arcOffset = 0.0, scale2 = 1.0;
    /**
     * mRatioX is mViewHeight/depth and mRatioY is mViewWidth/mDepth. For example, a 600-pixel-high
     * M view at depth 15 gives 40 pixels per depth unit; each ratio is 0 when its divisor is not
     * positive.
     */
    public double mRatioX = 0.0, mRatioY = 0.0;
    /**
     * pwRatioX is pwViewHeight/pwDepth and pwRatioY is pwViewWidth/pwSpan. Each is 0 when its
     * divisor is not positive.
     */
    public double pwOffset = 0.0, pwRatioX = 0.0, pwRatioY = 0.0;
    /**
     * Start (x0, y0) and end (x1, y1) pixel positions of each beam, relative to the B image
     * rectangle's top-left corner. createBeamArrays sizes them to beamCount, and createVertexData
     * fills them.
     */
    public float[] beamX0 = null, beamY0 = null, beamX1 = null, beamY1 = null;

    // requested settings
    public int scanMode; // 0 - sector, 1 - linear
    /**
     * The used fraction of the sector angle or probe width is lineDensity·beamCount/scanLength.
     * For example, lineDensity 2, beamCount 64 and scanLength 128 use the whole sectorAngle.
     */
    public int lineDensity;
    /**
     * sectorAngle is in degrees (it is converted with π/180). probeRadius is the arc chord length
     * in the sector case and the width base in the linear case.
     */
    public float sectorAngle, probeRadius;
    /**
     * Requested depth, applied to depth at the next onDrawFrame.
     */
    public float newDepth;
    /**
     * Divisor for the span and width calculations; 0 gives a zero span or width.
     */
    public int scanLength;
    /**
     * Number of B texture rows and fan beams, and the length of the beam arrays. The B buffer
     * holds beamCount·bSampleCount bytes.
     */
    public int beamCount;
    /**
     * Samples per beam, which is the B texture width. createVertexData also uses it to set the
     * ring count, bSampleCount/100 by integer division, so 1008 gives 10.
     */
    public int bSampleCount = 1008;
    /**
     * In linear mode only 1 mirrors the quad and the beam order. In sector mode any value other
     * than 0 reverses the beam angles.
     */
    public int direction0 = 0;
    /**
     * renderedFrames advances once per draw that sees any new B frame, so several frames arriving
     * between two draws count once.
     */
    public AtomicLong frameCounter = new AtomicLong(0L), lastFrameSeen = new AtomicLong(-1L), renderedFrames = new AtomicLong(0L);
    /**
     * Requested M horizontal depth scale, copied into mDepth by onDrawFrame.
     */
    public float newMDepth = 2.0f;
    /**
     * mSampleCount is the M texture width, and mViewWidth is its height, one texture row per
     * screen column. The prev* fields record what mFrameData was sized for. mViewWidth and
     * mViewHeight are refreshed from the M view rectangle each frame.
     */
    public int mSampleCount = 884, prevMSampleCount = 0, mViewWidth = 512, prevMViewWidth = 0, mViewHeight = 0;
    /**
     * Requested PW span, copied into pwSpan by onDrawFrame.
     */
    public float newPwSpan = 2.0f;
    /**
     * Divisor for pwRatioX; the result is 0 when this is not positive.
     */
    public float pwDepth = 100.0f;
    /**
     * The PW counterparts of the M sizes: pwSampleCount is the texture width, pwViewWidth the
     * texture height, and the prev* fields give the sizing of pwFrameData.
     */
    public int pwSampleCount = 884, prevPwSampleCount = 0, pwViewWidth = 512, prevPwViewWidth = 0, pwViewHeight = 0;

    /**
     * No GL work happens here; all GL setup waits for the first onDrawFrame on the GL thread.
     */
    public UsgGlRenderer() {
        screenSize = new Size(0, 0);
    }

    /**
     * Steps run in a fixed order: initialize, read the view rectangles, flag changes, reallocate
     * buffers, apply settings, rebuild geometry, process texture requests, clear, upload frames,
     * draw B, M, PW and overlay, then count frames. An exception anywhere skips the rest of the
     * frame and is reported.
     */
    public final void onDrawFrame(final GL10 gl) {
        try {
            // check screen size and initialize gl
            boolean isNewScreen = false;
            // True only on the call that completes setup. The B matrix is computed then so
            // mvpMatrix holds a valid transform.
            if (initializeGl(gl)) {
                updateBModeMatrix();
                isNewScreen = true;
            }

            // Rectangles are fetched fresh each frame. A missing source gives null, and that mode
            // neither updates nor draws this frame.
            Rect bRectNow = (bModeSource != null) ? bModeSource.getViewRect() : null;
            Rect mRectNow = (mModeSource != null) ? mModeSource.getViewRect() : null;
            Rect pwRectNow = (pwModeSource != null) ? pwModeSource.getViewRect() : null;

            boolean doUpdateB = false, doUpdateM = false, doUpdatePW = false;
            boolean doDrawB = false, doDrawM = false, doDrawPW = false;

            // B-mode data
            if (bRectNow != null) {
                // Compared edge by edge against the copy from the last update. Drawing
                // additionally needs a positive width and height.
                doUpdateB = !(bRectNow.left == bRect.left && bRectNow.right == bRect.right
                        && bRectNow.top == bRect.top && bRectNow.bottom == bRect.bottom);
                if (bRectNow.width() > 0 && bRectNow.height() > 0) doDrawB = true;
            }
            // M-mode data
            if (mRectNow != null) {
                // Taken before the buffer checks below, so the M buffer and texture follow the
                // current view width.
                mViewWidth = mRectNow.width();
                mViewHeight = mRectNow.height();
                doUpdateM = !(mRectNow.left == mRect.left && mRectNow.right == mRect.right
                        && mRectNow.top == mRect.top && mRectNow.bottom == mRect.bottom);
                if (mRectNow.width() > 0 && mRectNow.height() > 0) doDrawM = true;
            }
            // PW-mode data
            if (pwRectNow != null) {
                pwViewWidth = pwRectNow.width();
                pwViewHeight = pwRectNow.height();
                doUpdatePW = !(pwRectNow.left == pwRect.left && pwRectNow.right == pwRect.right
                        && pwRectNow.top == pwRect.top && pwRectNow.bottom == pwRect.bottom);
                if (pwRectNow.width() > 0 && pwRectNow.height() > 0) doDrawPW = true;
            }

            // A B change or a new screen also forces M and PW updates, so all three rectangles are
            // re-copied and every ready texture is queued for recreation.
            if (doUpdateB || isNewScreen) {
                // Recreation is queued only for an existing texture. When the slot is not ready, a
                // create request from initializeGl or from a failed attempt is already pending.
                if (textureReady.get(0)) {
                    needsDelete.put(0, true);
                    needsCreate.put(0, true);
                }
                // Copied so that later changes to the source's Rect object do not alter the stored
                // comparison value.
                bRect = new Rect(bRectNow);
                bDirty = true;
                doUpdateM = true;
                doUpdatePW = true;
            }
            if (doUpdateM) {
                if (textureReady.get(1)) {
                    needsDelete.put(1, true);
                    needsCreate.put(1, true);
                }
                mRect = new Rect(mRectNow);
                mDirty = true;
            }
            if (doUpdatePW) {
                if (textureReady.get(2)) {
                    needsDelete.put(2, true);
                    needsCreate.put(2, true);
                }
                pwRect = new Rect(pwRectNow);
                pwDirty = true;
            }

            // source frames
            final boolean newBData = ((bFrameData == null) || (bFrameBeams != beamCount || bFrameSamples != bSampleCount || beamCount * bSampleCount != bFrameData.capacity()));
            final boolean newMData = ((mFrameData == null) || (prevMViewWidth != mViewWidth || prevMSampleCount != mSampleCount || mViewWidth * mSampleCount != mFrameData.capacity()));
            final boolean newPwData = ((pwFrameData == null) || (prevPwViewWidth != pwViewWidth || prevPwSampleCount != pwSampleCount || pwViewWidth * pwSampleCount != pwFrameData.capacity()));

            if (newBData) {
                synchronized (bLock) {
                    // allocateDirect returns a zero-filled buffer. Swapping under bLock means
                    // setBFrameData cannot write into a buffer while it is being replaced.
                    bFrameData = ByteBuffer.allocateDirect(beamCount * bSampleCount);
                }
                // glTexSubImage2D cannot change a texture's size, so a resized buffer needs the
                // texture deleted and recreated at the new size.
                if (textureReady.get(0)) {
                    needsDelete.put(0, true);
                    needsCreate.put(0, true);
                }
                bFrameBeams = beamCount;
                bFrameSamples = bSampleCount;
                bDirty = true;
            }
            // Same rule as B, with the M view width standing in for the beam count. For example,
            // width 512 × 884 samples gives 452608 bytes.
            if (newMData) {
                synchronized (mLock) {
                    mFrameData = ByteBuffer.allocateDirect(mViewWidth * mSampleCount);
                }
                if (textureReady.get(1)) {
                    needsDelete.put(1, true);
                    needsCreate.put(1, true);
                }
                prevMViewWidth = mViewWidth;
                prevMSampleCount = mSampleCount;
                mDirty = true;
            }
            // Same rule for PW, sized pwViewWidth × pwSampleCount.
            if (newPwData) {
                synchronized (pwLock) {
                    pwFrameData = ByteBuffer.allocateDirect(pwViewWidth * pwSampleCount);
                }
                if (textureReady.get(2)) {
                    needsDelete.put(2, true);
                    needsCreate.put(2, true);
                }
                prevPwViewWidth = pwViewWidth;
                prevPwSampleCount = pwSampleCount;
                pwDirty = true;
            }

            // update vertex data if some settings change
            if (depth != newDepth) {
                depth = newDepth;
                bDirty = true;
                mDirty = true;
            }
            if (lastDirection != direction0) {
                lastDirection = direction0;
                bDirty = true;
            }
            if (bModeSource != null) {
                // The getters are read twice, once to compare and once to store. Any difference
                // rebuilds B geometry.
                if (bSetting1 != bModeSource.getScaleSetting() || bSetting2 != bModeSource.getOffsetSetting() || bSetting3 != bModeSource.getRangeSetting()) {
                    bSetting1 = bModeSource.getScaleSetting();
                    bSetting2 = bModeSource.getOffsetSetting();
                    bSetting3 = bModeSource.getRangeSetting();
                    bDirty = true;
                }
            }
            if (mDepth != newMDepth) {
                mDepth = newMDepth;
                mDirty = true;
            }
            if (pwSpan != newPwSpan) {
                pwSpan = newPwSpan;
                pwDirty = true;
            }
            // A mode change rebuilds all three geometry sets and notifies every present source.
            if (mode != newMode) {
                mode = newMode;
                bDirty = true;
                mDirty = true;
                pwDirty = true;
            }

            if (bDirty || mDirty || pwDirty) {
                // update vertex data
                createVertexData();
                // The flags are copied and cleared before the sources are notified. A flag set
                // again during onGeometryChanged therefore survives to the next frame.
                boolean tmpB = bDirty, tmpM = mDirty, tmpPw = pwDirty;
                bDirty = false;
                mDirty = false;
                pwDirty = false;
                if (bModeSource != null && tmpB) bModeSource.onGeometryChanged();
                if (mModeSource != null && tmpM) mModeSource.onGeometryChanged();
                if (pwModeSource != null && tmpPw) pwModeSource.onGeometryChanged();
            }

            // delete or create textures
            for (int i = 0; i < 4; i++) {
                if (needsDelete.get(i) && deleteTexture(i)) needsDelete.put(i, false);
                if (needsCreate.get(i) && uploadTexture(i)) needsCreate.put(i, false);
            }

            // clear screen
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // upload B-mode frame
            if (doDrawB) {
                // Under bLock so a writer is never mid-copy during the upload. The capacity check
                // skips the upload when beamCount or bSampleCount changed after the buffer was
                // allocated.
                synchronized (bLock) {
                    if (textureReady.get(0) && (bSampleCount * beamCount == bFrameData.capacity())) {
                        bFrameData.position(0);
                        // Selects the slot's unit. The texture bound there by generateTexture
                        // receives the sub-image: bSampleCount wide and beamCount high, one beam
                        // per row.
                        GLES20.glActiveTexture(TEXTURE_UNITS[0]);
                        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0,
                                0, 0,
                                bSampleCount, beamCount,
                                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                                bFrameData);
                    }
                }
            }
            // upload M-mode frame
            if (doDrawM) {
                synchronized (mLock) {
                    // Same guard as B: the upload happens only if the buffer still matches
                    // mSampleCount × mViewWidth.
                    if (textureReady.get(1) && (mSampleCount * mViewWidth == mFrameData.capacity())) {
                        mFrameData.position(0);
                        GLES20.glActiveTexture(TEXTURE_UNITS[1]);
                        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0,
                                0, 0,
                                mSampleCount, mViewWidth,
                                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mFrameData);
                    }
                }
            }
            // upload PW-mode frame
            if (doDrawPW) {
                synchronized (pwLock) {
                    // Same guard for PW: the buffer must match pwSampleCount × pwViewWidth.
                    if (textureReady.get(2) && (pwSampleCount * pwViewWidth == pwFrameData.capacity())) {
                        pwFrameData.position(0);
                        GLES20.glActiveTexture(TEXTURE_UNITS[2]);
                        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0,
                                0, 0,
                                pwSampleCount, pwViewWidth,
                                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pwFrameData);
                    }
                }
            }

            // draw image data textures
            // draw B
            if (doDrawB && textureReady.get(0)) {
                // Step used by the shader between filter taps. For example, 1008 samples give
                // 2/1008 ≈ 0.00198; the same value is sent as both width and height.
                float texelWidth = 2f / bSampleCount;
                GLES20.glUniform1f(uniformTexelWidth, texelWidth);
                GLES20.glUniform1f(uniformTexelHeight, texelWidth);
                // The kernel type picks the filter branch in the fragment shader: 1 to 7 select a
                // filter, and any other value means palette lookup only.
                GLES20.glUniform1i(uniformEnhancementId, bModeSource.getKernelType());
                float[] kernel = bModeSource.kernelCoeffs;
                // The fragment shader declares 25 kernel floats; the Java array's length is passed
                // as the count.
                GLES20.glUniform1fv(uniformEnhancementKernel, kernel.length, kernel, 0);
                // Three 256-entry colour tables, indexed in the shader by int(val·255).
                GLES20.glUniform1fv(uniformPaletteR, 256, bModeSource.gammaFloatA, 0);
                GLES20.glUniform1fv(uniformPaletteG, 256, bModeSource.gammaFloatB, 0);
                GLES20.glUniform1fv(uniformPaletteB, 256, bModeSource.gammaFloatC, 0);
                GLES20.glUniform1i(uniformDataType, 1);
                // GL viewports count y from the bottom, Android rectangles from the top. For
                // example, screen height 1920, top 200 and height 800 give y = 920.
                int y = screenSize.getHeight() - bRectNow.top - bRectNow.height();
                GLES20.glViewport(bRectNow.left, y, bRectNow.width(), bRectNow.height());
                // The scissor keeps the fan inside the B view when gain or offsets push geometry
                // beyond it.
                GLES20.glScissor(bRectNow.left, y, bRectNow.width(), bRectNow.height());
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // Recomputed on every draw so gain and offset changes on the source take effect
                // without rebuilding vertices.
                updateBModeMatrix();
                GLES20.glUniformMatrix4fv(uniformMatrix, 1, false, mvpMatrix, 0);
                GLES20.glUniform1i(uniformTextureUnit, 0);
                // The B strip begins at vertex 0 of vertexData.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, bVertexCount);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
            // draw M
            if (doDrawM && textureReady.get(1)) {
                // Width and height here come from the view width and the sample count, unlike B,
                // which uses one value for both.
                float texelWidth = 2f / (float) mViewWidth;
                float texelHeight = 2f / (float) mSampleCount;
                GLES20.glUniform1f(uniformTexelWidth, texelWidth);
                GLES20.glUniform1f(uniformTexelHeight, texelHeight);
                GLES20.glUniform1fv(uniformPaletteR, 256, mModeSource.redLut, 0);
                GLES20.glUniform1fv(uniformPaletteG, 256, mModeSource.greenLut, 0);
                GLES20.glUniform1fv(uniformPaletteB, 256, mModeSource.blueLut, 0);
                // Type 2 selects the plain palette lookup branch with no filtering.
                GLES20.glUniform1i(uniformDataType, 2);
                int y = screenSize.getHeight() - mRectNow.top - mRectNow.height();
                GLES20.glViewport(mRectNow.left, y, mRectNow.width(), mRectNow.height());
                GLES20.glScissor(mRectNow.left, y, mRectNow.width(), mRectNow.height());
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                // With the identity matrix, the M quad spans clip space -1 to 1 and fills the
                // viewport.
                updateMModeMatrix();
                GLES20.glUniformMatrix4fv(uniformMatrix, 1, false, mvpMatrix, 0);
                GLES20.glUniform1i(uniformTextureUnit, 1);
                // The M quad's texture coordinates run the sample axis down the screen and the row
                // index across, so texture row r becomes screen column r.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, mModeStart, mModeCount);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
            // draw PW
            if (doDrawPW && textureReady.get(2)) {
                float texelWidth = 2f / (float) pwViewWidth;
                float texelHeight = 2f / (float) pwSampleCount;
                GLES20.glUniform1f(uniformTexelWidth, texelWidth);
                GLES20.glUniform1f(uniformTexelHeight, texelHeight);
                GLES20.glUniform1fv(uniformPaletteR, 256, pwModeSource.floatMapR, 0);
                GLES20.glUniform1fv(uniformPaletteG, 256, pwModeSource.floatMapG, 0);
                GLES20.glUniform1fv(uniformPaletteB, 256, pwModeSource.floatMapB, 0);
                // Type 3 selects the PW palette lookup, with the same quad orientation as M.
                GLES20.glUniform1i(uniformDataType, 3);
                int y = screenSize.getHeight() - pwRectNow.top - pwRectNow.height();
                GLES20.glViewport(pwRectNow.left, y, pwRectNow.width(), pwRectNow.height());
                GLES20.glScissor(pwRectNow.left, y, pwRectNow.width(), pwRectNow.height());
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                updatePwMatrix();
                GLES20.glUniformMatrix4fv(uniformMatrix, 1, false, mvpMatrix, 0);
                GLES20.glUniform1i(uniformTextureUnit, 2);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, pwStart, pwCount);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }

            // draw overlay
            if (overlayBitmap != null && screenSize != null && textureReady.get(3)) {
                GLES20.glUniform1i(uniformDataType, 5);
                GLES20.glActiveTexture(TEXTURE_UNITS[3]);
                // The slot-3 texture was allocated at screenSize. A bitmap of another size is
                // skipped and the texture keeps its previous contents.
                if (screenSize.getWidth() == overlayBitmap.getWidth() && screenSize.getHeight() == overlayBitmap.getHeight())
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, overlayBitmap);
                // Full-screen viewport with no scissor, so the overlay covers every mode's area.
                GLES20.glViewport(0, 0, screenSize.getWidth(), screenSize.getHeight());
                GLES20.glUniformMatrix4fv(uniformMatrix, 1, false, overlayMatrix, 0);
                GLES20.glEnable(GLES20.GL_BLEND);
                // Premultiplied-alpha blending: result = source + destination·(1 − source alpha).
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glUniform1i(uniformTextureUnit, 3);
                // The overlay quad maps bitmap row 0 to the top of the screen.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, overlayStart, overlayCount);
                GLES20.glDisable(GLES20.GL_BLEND);
            }

            // count frames that reached the renderer
            if (frameCounter.get() > lastFrameSeen.get()) {
                renderedFrames.incrementAndGet();
                // lastFrameSeen takes a fresh read of the counter. For example, counter 10 against
                // last seen 7 adds one rendered frame and stores 10.
                lastFrameSeen.set(frameCounter.get());
            }

            // Drains every GL error queued during the frame into the log.
            checkGlError("UsgProcImp.onDrawFrameProc");
        } catch (Exception e) { reportError("UsgProcImp.onDrawFrameProc", e); }
    }

    /**
     * Callable from any thread. It copies up to the buffer capacity: 100000 bytes into a
     * 129024-byte buffer leave the tail from earlier frames, and longer data is truncated. The
     * frame counter advances only after a copy.
     */
    public final void setBFrameData(final byte[] data) {
        try {
            synchronized (bLock) {
                // Null or empty data, or a buffer not yet allocated by onDrawFrame, drops the
                // frame without counting it.
                if (data == null || bFrameData == null || data.length <= 0) return;
                bFrameData.position(0);
                bFrameData.put(data, 0, Math.min(data.length, bFrameData.capacity()));
                frameCounter.incrementAndGet();
            }
        } catch (Exception e) { reportError("UsgProcImp.setFrameDataB", e); }
    }

    /**
     * M frames must match the buffer length exactly. Any other length is dropped silently, and no
     * frame counter is touched.
     */
    public final void setMFrameData(final byte[] data) {
        try {
            synchronized (mLock) {
                if (data == null || mFrameData == null || data.length != mFrameData.capacity()) return;
                mFrameData.position(0);
                mFrameData.put(data);
            }
        } catch (Exception e) { reportError("UsgProcImp.setFrameDataM", e); }
    }

    /**
     * Like setMFrameData: PW data must fill pwFrameData exactly or it is ignored.
     */
    public final void setPwFrameData(final byte[] data) {
        try {
            synchronized (pwLock) {
                if (data == null || pwFrameData == null || data.length != pwFrameData.capacity()) return;
                pwFrameData.position(0);
                pwFrameData.put(data);
            }
        } catch (Exception e) { reportError("UsgProcImp.setFrameDataPW", e); }
    }

    /**
     * Builds mvpMatrix = T·S, so vertices are scaled first and then translated. For example, a
     * 1000×800 image rectangle with gain 1 gives x' = 0.8x. An offsetX of 100 shifts x by 0.2 clip
     * units.
     */
    public final void updateBModeMatrix() {
        try {
            float xScale2 = 1f, yScale2 = 1f, xTrans2 = 0f, yTrans2 = 0f;
            if (bModeSource != null) {
                int w = bModeSource.imageRect.width(), h = bModeSource.imageRect.height();
                // The h/w factor makes one clip unit along x span as many pixels as along y. The
                // vertex x values were built in height-based units.
                xScale2 = ((w != 0) ? ((float) h) / ((float) w) : 1f);
                yScale2 = bModeSource.gain;
                xTrans2 = (w != 0) ? (bModeSource.offsetX * 2f / w) : 0f;
                yTrans2 = (w != 0) ? (bModeSource.offsetY * 2f / h) : 0f;
            }
            if (mvpMatrix != null) {
                Matrix.setIdentityM(mvpMatrix, 0);
                // y is negated because the source offsets count downward in pixels while clip y
                // grows upward.
                Matrix.translateM(mvpMatrix, 0, xTrans2, -yTrans2, 0f);
                Matrix.scaleM(mvpMatrix, 0, xScale2 * yScale2, yScale2, 1f);
            }
        } catch (Exception e) { reportError("UsgProcImp.updateMatrixB", e); }
    }

    // called from onDrawFrame
    public final void updateMModeMatrix() {
        // Resets mvpMatrix to identity so the M quad fills the viewport exactly.
        try {
            if (mvpMatrix != null) {
                Matrix.setIdentityM(mvpMatrix, 0);
            }
        } catch (Exception e) { reportError("UsgProcImp.updateMatrixM", e); }
    }

    // called from onDrawFrame
    public final void updatePwMatrix() {
        // Resets mvpMatrix to identity so the PW quad fills the viewport exactly.
        try {
            if (mvpMatrix != null) {
                Matrix.setIdentityM(mvpMatrix, 0);
            }
        } catch (Exception e) { reportError("UsgProcImp.updateMatrixPW", e); }
    }

    /**
     * Derives pixel mappings from the current depth and the B image rectangle. createVertexData
     * calls it after setting scale2 and arcOffset, and initializeGl calls it when the screen size
     * is known.
     */
    public final void updateScanConversion() {
        try {
            switch (scanMode) {
                // Linear: no arc, so offsetY is 0 and depth maps straight onto the image height.
                case 1: { // linear
                    centerX = (bModeSource != null) ? (bModeSource.imageRect.width() / 2) : 0;
                    offsetY = 0;
                    // For example, height 800 at depth 16 gives 50 pixels per depth unit; with no
                    // positive depth it is 0.
                    pixelsPerDepth = (bModeSource != null && depth > 0) ? ((double) bModeSource.imageRect.height() / depth) : 0;
                    depthCopy = depth;
                    viewHeight = (bModeSource != null) ? bModeSource.imageRect.height() : viewHeight;
                    break;
                }
                // Sector: the image height covers the arc sag plus the depth, and scale2 is
                // already pixels per depth unit.
                case 0: { // sector
                    centerX = (bModeSource != null) ? (bModeSource.imageRect.width() / 2) : 0;
                    // Converts the sag to pixels, clamped at 0. For example, sag 2.68 × scale2
                    // 42.8 rounds to 115.
                    offsetY = (int) Math.round(arcOffset * scale2);
                    if (offsetY < 0) offsetY = 0;
                    pixelsPerDepth = scale2;
                    depthCopy = depth;
                    // Pixel height of the depth span below the arc.
                    viewHeight = pixelsPerDepth * depthCopy;
                    break;
                }
            }
            if (mModeSource != null) {
                // Needs mModeSource present; each ratio is 0 when its depth is not positive.
                mRatioX = (depth > 0) ? (((double) mViewHeight) / ((double) depth)) : 0;
                mRatioY = (mDepth > 0) ? (((double) mViewWidth) / ((double) mDepth)) : 0;
            }
            if (pwModeSource != null) {
                // The baseline row lies in 0..pwViewHeight−1. With polarity 0 it is
                // baseline·(H−1)/255, otherwise (255−baseline)·(H−1)/255. For example, baseline
                // 128 with H 256 gives 128.
                pwOffset = ((255 - ((pwModeSource.polarity == 0) ? (255 - pwModeSource.brightnessOffset) : pwModeSource.brightnessOffset)) * (pwViewHeight - 1)) / 255.0;
                // Pixels per unit of pwDepth down the view and per unit of pwSpan across it.
                pwRatioX = (pwDepth > 0) ? (((double) pwViewHeight) / ((double) pwDepth)) : 0;
                pwRatioY = (pwSpan > 0) ? (((double) pwViewWidth) / ((double) pwSpan)) : 0;
                int lookDir = Math.abs(pwModeSource.correctionAngle);
                if (lookDir != 90) {
                    double cosAngle = Math.cos(Math.toRadians(pwModeSource.correctionAngle));
                }
            }
        } catch (Exception e) { reportError("UsgProcImp.updateScanConversionParams", e); }
    }

    /**
     * Returns true only from the call that finishes setup. A call that throws returns false and is
     * retried on the next frame, skipping the allocations already done.
     */
    public final boolean initializeGl(final GL10 gl) {
        try {
            // Checked without the lock so later frames skip initLock entirely.
            if (initialized) return false;
            synchronized (initLock) {
                if (needsInit) { // this is executed only once
                    needsInit = false;
                    String logText = "OpenGL: " + gl.glGetString(GL10.GL_VENDOR) + " " + gl.glGetString(GL10.GL_RENDERER) + "; " +
                            gl.glGetString(GL10.GL_VERSION) + "; " + gl.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION) + "; ";
                    // Logs the GL vendor, renderer, version and shading language version at level
                    // 15.
                    postLog(15, logText);
                    textureIds = new int[5];
                    mvpMatrix = new float[16];
                    overlayMatrix = new float[16];
                }
                Matrix.setIdentityM(mvpMatrix, 0);
                Matrix.setIdentityM(overlayMatrix, 0);
                // apply the screen size if it is known
                if (screenSize != null && screenSize.getWidth() != 0 && screenSize.getHeight() != 0) {
                    GLES20.glViewport(0, 0, screenSize.getWidth(), screenSize.getHeight());
                    updateScanConversion();
                }
                // set boolean params
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                checkGlError("glDisable");
                GLES20.glDepthMask(false);
                checkGlError("glDepthMask");
                GLES20.glDisable(GLES20.GL_DITHER);
                checkGlError("glDisable");
                // Compiles, links and binds the one program used for every draw, and caches its
                // locations.
                prepareShaderHandles();

                // All four slots are marked not ready and queued for both delete and create.
                // Deleting a not-ready slot returns true at once, so the first texture loop goes
                // straight to creation.
                for (int i = 0; i < 4; i++) {
                    textureReady.put(i, false);
                    needsDelete.put(i, true);
                    needsCreate.put(i, true);
                }

                // Marking all geometry dirty makes the first frame build the vertex buffer.
                bDirty = true;
                mDirty = true;
                pwDirty = true;
                initialized = true;
                return true;
            }
        } catch (Exception e) {
            reportError("UsgProcImp.Initialize", e);
            return false;
        }
    }

    /**
     * Returns true when the slot ends up with no texture. It returns false only when an exception
     * interrupted deletion, which keeps the request pending.
     */
    public final boolean deleteTexture(int unit) {
        try {
            // Nothing to delete counts as success, so the request clears.
            if (!textureReady.get(unit)) return true;
            synchronized (textureLock) {
                try {
                    GLES20.glActiveTexture(TEXTURE_UNITS[unit]);
                    checkGlError("glActiveTexture");
                    // The slot's unit is unbound before its texture name is deleted.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    checkGlError("glBindTexture");
                    // The name is read from textureIds at offset unit, where generateTexture
                    // stored it.
                    GLES20.glDeleteTextures(1, textureIds, unit);
                    checkGlError("glDeleteTextures");
                    textureReady.put(unit, false);
                    return true;
                } catch (Exception e) { reportError("UsgProcImp.deleteTexture", e); }
            }
        } catch (Exception e) { reportError("UsgProcImp.deleteTexture", e); }
        return false;
    }

    /**
     * Creates the texture for one slot and fills it from the matching buffer, or from a black
     * bitmap for slot 3. It returns true and marks the slot ready only when the image was
     * uploaded.
     */
    public final boolean uploadTexture(int unit) {
        boolean tx = false;
        try {
            synchronized (textureLock) {
                switch (unit) {
                    case 0: {
                        // generateTexture returns false while the slot is still ready, so a delete
                        // must have succeeded first.
                        if (generateTexture(0, GLES20.GL_LINEAR, GLES20.GL_LINEAR)) {
                            synchronized (bLock) {
                                if (bFrameData == null) {
                                    postLog(5, "Texture " + modeName(unit) + " buffer is null.");
                                    // break leaves the switch, not just the synchronized block, so
                                    // tx stays false and the slot is logged as failed.
                                    break;
                                }
                                bFrameData.position(0);
                                // The buffer must match the current beamCount × bSampleCount, or
                                // the upload is skipped and retried on the next frame.
                                if (beamCount * bSampleCount != bFrameData.capacity()) {
                                    postLog(5, "Texture " + modeName(unit) + " glTexImage2D skipped. Usg data=" + (beamCount * bSampleCount) + "; Buf len=" + bFrameData.capacity() + ".");
                                    break;
                                }
                                // Allocates texture storage bSampleCount wide and beamCount high
                                // and fills it from the buffer in one call.
                                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                                        GLES20.GL_LUMINANCE, bSampleCount, beamCount, 0,
                                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bFrameData);
                                tx = true;
                            }
                        } else { postLog(5, "Texture " + modeName(unit) + " generateTexture failed."); }
                        break;
                    }
                    case 1: {
                        if (generateTexture(1, GLES20.GL_LINEAR, GLES20.GL_LINEAR)) {
                            synchronized (mLock) {
                                if (mFrameData == null) {
                                    postLog(5, "Texture " + modeName(unit) + " buffer is null.");
                                    break;
                                }
                                mFrameData.position(0);
                                // M size rule: mViewWidth × mSampleCount must equal the buffer
                                // capacity.
                                if (mViewWidth * mSampleCount != mFrameData.capacity()) {
                                    postLog(5, "Texture " + modeName(unit) + " glTexImage2D skipped. Usg data=" + (mViewWidth * mSampleCount) + "; Buf len=" + mFrameData.capacity() + ".");
                                    break;
                                }
                                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0,
                                        GLES20.GL_LUMINANCE, mSampleCount, mViewWidth,
                                        0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mFrameData);
                                tx = true;
                            }
                        } else { postLog(5, "Texture " + modeName(unit) + " generateTexture failed."); }
                        break;
                    }
                    case 2: {
                        if (generateTexture(2, GLES20.GL_LINEAR, GLES20.GL_LINEAR)) {
                            synchronized (pwLock) {
                                if (pwFrameData == null) {
                                    postLog(5, "Texture " + modeName(unit) + " buffer is null.");
                                    break;
                                }
                                pwFrameData.position(0);
                                // PW size rule: pwViewWidth × pwSampleCount must equal the buffer
                                // capacity.
                                if (pwViewWidth * pwSampleCount != pwFrameData.capacity()) {
                                    postLog(5, "Texture " + modeName(unit) + " glTexImage2D skipped. Usg data=" + (pwViewWidth * pwSampleCount) + "; Buf len=" + pwFrameData.capacity() + ".");
                                    break;
                                }
                                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                                        pwSampleCount, pwViewWidth,
                                        0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pwFrameData);
                                tx = true;
                            }
                        } else { postLog(5, "Texture " + modeName(unit) + " generateTexture failed."); }
                        break;
                    }
                    case 3: {
                        // The overlay texture is screen-sized, so a missing or zero screen size
                        // makes creation fail and retry.
                        if (screenSize == null) {
                            postLog(5, "Texture " + modeName(unit) + " screen size is null.");
                            break;
                        } else if (screenSize.getWidth() <= 0 || screenSize.getHeight() <= 0) {
                            postLog(5, "Texture " + modeName(unit) + " screen width or height is 0.");
                            break;
                        }
                        // A temporary opaque-black ARGB bitmap sets the texture's size and initial
                        // contents.
                        Bitmap bitmap = Bitmap.createBitmap(screenSize.getWidth(), screenSize.getHeight(), Bitmap.Config.ARGB_8888);
                        if (bitmap == null) {
                            postLog(5, "Texture " + modeName(unit) + " overlay bitmap is null.");
                            break;
                        }
                        bitmap.eraseColor(0xFF000000);
                        // Clears a slot still marked ready so generateTexture proceeds.
                        deleteTexture(3);
                        if (generateTexture(3, GLES20.GL_NEAREST, GLES20.GL_NEAREST)) {
                            // Allocates screen-sized RGBA storage, which onDrawFrame later
                            // overwrites with texSubImage2D from overlayBitmap.
                            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                            checkGlError("texImage2D");
                            // GL holds its own copy after texImage2D, so the temporary bitmap's
                            // pixels are released.
                            bitmap.recycle();
                            tx = true;
                        } else { postLog(5, "Texture " + modeName(unit) + " generateTexture failed."); }
                        break;
                    }
                }
                // Only a completed upload marks the slot ready. Every other path logs a failure,
                // and the create request stays pending.
                if (tx) textureReady.put(unit, true);
                else {
                    postLog(5, "Texture " + modeName(unit) + " creation failed.");
                }
            }
        } catch (Exception e) { reportError("UsgProcImp.createTexture", e); }
        return tx;
    }

    /**
     * Slot names for log messages; any slot outside 0 to 3 reads "Unknown".
     */
    public static String modeName(int u) {
        switch (u) {
            case 0: return "B";
            case 1: return "M";
            case 2: return "PW";
            case 3: return "OVERLAY";
            default: return "Unknown";
        }
    }

    /**
     * Rebuilds the B geometry for the current scanMode, then appends the overlay, M and PW quads.
     * Every vertex is four floats (x, y, texture s, texture t). The whole array goes into a new
     * direct buffer bound to the shader attributes. scanMode values other than 0 and 1 leave the
     * previous buffer in place.
     */
    public final void createVertexData() {
        try {
            int vertexOffset = 0;
            // Without a B source, an empty rectangle keeps widths and heights at 0.
            Rect b = new Rect(0, 0, 0, 0);
            if (bModeSource != null) b = bModeSource.imageRect;
            float[] tmpDataArr;
            if (scanMode != 0) {
                if (scanMode != 1) {
                    tmpDataArr = null;
                } else {
                    // linear scan: a single quad
                    bVertexCount = 4;
                    tmpDataArr = new float[64];
                    createBeamArrays();
                    // Maps the depth range onto clip height 2, so y runs from 1 at the probe to -1
                    // at full depth.
                    float yScale = (depth > 0) ? (2.0f / depth) : 0.0f;
                    // For example, lineDensity 1, probeRadius 8, beamCount 128 and scanLength 128
                    // give a width of 8.
                    float lineWidth = (scanLength > 0) ? (lineDensity * probeRadius * beamCount / scanLength) : 0.0f;
                    // Half the width in clip units. With width 8 and depth 16, yScale is 0.125 and
                    // halfWidth 0.5.
                    float halfWidth = (yScale > 0) ? ((lineWidth / 2.0f) * yScale) : 0.0f;
                    // Pixels per depth unit: for example, 800 pixels over depth 16 gives 50.
                    if (depth > 0) scale2 = (double) b.height() / depth;
                    float scaleFactor;
                    if (yScale > 0) {
                        // scale2/yScale simplifies to half the image height, which converts clip
                        // units to pixels.
                        scaleFactor = (float) scale2 / yScale;
                    } else {
                        arcOffset = 0;
                        scaleFactor = 0.0f;
                    }
                    // Runs after scale2 is set so the linear pixel mapping uses current values.
                    updateScanConversion();
                    // A factor of -1 swaps the quad's left and right edges, which mirrors the
                    // image.
                    float directionFactor = (direction0 == 1) ? -1f : 1f;
                    // vertex 1: position xy, texture xy
                    tmpDataArr[0] = (-halfWidth * directionFactor);
                    tmpDataArr[1] = 1.0f;
                    tmpDataArr[2] = 0;
                    tmpDataArr[3] = 0;
                    // vertex 2
                    tmpDataArr[4] = tmpDataArr[0];
                    tmpDataArr[5] = -1.0f;
                    tmpDataArr[6] = 1;
                    tmpDataArr[7] = 0;
                    // vertex 3
                    tmpDataArr[8] = (halfWidth * directionFactor);
                    tmpDataArr[9] = tmpDataArr[1];
                    tmpDataArr[10] = 0;
                    tmpDataArr[11] = 1;
                    // vertex 4
                    tmpDataArr[12] = tmpDataArr[8];
                    tmpDataArr[13] = tmpDataArr[5];
                    tmpDataArr[14] = 1;
                    tmpDataArr[15] = 1;
                    // beam positions in screen pixels, centered horizontally
                    double xStart = (b.width() - lineWidth * scale2) / 2.0;
                    if (beamCount > 0 && beamX0 != null && beamY0 != null && beamX1 != null && beamY1 != null) {
                        // Clip-space step between beams; negative when mirrored. For example,
                        // 1.0/128 ≈ 0.0078.
                        float xSpacing = (tmpDataArr[8] - tmpDataArr[0]) / beamCount;
                        // Starts at 0 when not mirrored and at the full width when mirrored, so
                        // beam pixels run left-to-right or right-to-left.
                        double shiftX = tmpDataArr[0] + halfWidth;
                        for (int i = 0; i < beamCount; i++) {
                            beamX0[i] = (float) shiftX * scaleFactor + (float) xStart;
                            shiftX += xSpacing;
                        }
                        // Every linear beam is vertical, from row 0 to the last image row.
                        Arrays.fill(beamY0, 0.0f);
                        System.arraycopy(beamX0, 0, beamX1, 0, beamX1.length);
                        Arrays.fill(beamY1, b.height() - 1.0f);
                    }
                    // Leaves 16 floats, four vertices, ahead of the overlay quad.
                    vertexOffset = 16;
                }
            } else {
                // sector scan: directions, angles - in degrees
                final int eCount = bSampleCount / 100; // flat lines
                // Each ring needs two vertices per beam, plus two duplicates to join it to the
                // next ring. In total: 2·beamCount·eCount + 2·(eCount − 1) = 2·stripLength. For
                // example, 128 beams and 10 rings give 1289 and 2578 vertices.
                final int stripLength = (beamCount + 1) * eCount - 1;
                bVertexCount = stripLength * 2;
                // stripLength·8 floats for the strip vertices plus 48 for the quads. With the
                // figures above, that is 10360 floats.
                tmpDataArr = new float[stripLength * 8 + 48];
                createBeamArrays();
                // Used sector angle in degrees. With lineDensity·beamCount equal to scanLength it
                // equals sectorAngle.
                double sectorSpan2 = (scanLength > 0) ? (lineDensity * sectorAngle * beamCount / scanLength) : 0;
                // Radius whose arc spanning sectorAngle has a chord of probeRadius. For example,
                // chord 20 over 60° gives 10/sin 30° = 20.
                double r0 = (sectorAngle > 0) ? (probeRadius / 2 / Math.sin(sectorAngle / 2 * (Math.PI / 180))) : 0;
                double dAngleRadians2 = sectorSpan2 * (Math.PI / 180);
                // Sag of the arc: radius 20 over 60° gives 20 − 20·cos 30° ≈ 2.68.
                arcOffset = r0 - Math.cos(dAngleRadians2 / 2) * r0; // translateY
                float xScale;
                if (depth > 0) {
                    // Scales sag plus depth onto clip height 2, so the fan spans y = 1 at its top
                    // edge to y = -1 at its deepest point.
                    double fullHeight = arcOffset + depth;
                    scale2 = b.height() / fullHeight;
                    xScale = 2.0f / (float) fullHeight;
                } else {
                    xScale = 0.0f;
                }
                // scale2/xScale simplifies to half the image height in pixels.
                float scaleFactor = (xScale > 0) ? ((float) scale2 / xScale) : 0.0f;
                float radiusUnit = (float) r0 * xScale; // r0 units
                float depthUnit = depth * xScale; // depth units
                float yOffset2 = (float) arcOffset * xScale; // Y offset units
                updateScanConversion();
                double[] azimuthRadiansPlaces = new double[1];
                if (beamCount > 0) azimuthRadiansPlaces = new double[beamCount];
                float texPlaceX = (beamCount > 0) ? (1f / beamCount) : 0;
                double azimuthIncrement2 = (beamCount > 0) ? (sectorSpan2 / beamCount) : 0;
                // Shifts the fan so the inner arc's ends at 270° ± span/2 land at y = 1. Those
                // points sit radiusUnit·cos(span/2) below the centre, and radiusUnit − that equals
                // yOffset2.
                float centerAdjustY = radiusUnit + 1.0f - yOffset2;
                float half_screen_width = b.width() / 2.0f;
                // With 4 beams over 60°, the step is 15° and the half-step offset gives 247.5°,
                // 262.5°, 277.5° and 292.5°, symmetric about 270°, which points straight down.
                double x_offset = (beamCount % 2 == 0) ? 0.5 : 0.0;
                // fan beams
                for (int i = 0; i < beamCount; i++) {
                    // Direction 0 sweeps angles upward from the left edge; any other value walks
                    // the same angles in reverse.
                    double azimuthOffset = (direction0 == 0)
                            ? ((i + x_offset) * azimuthIncrement2 + ((180.0 - sectorSpan2) / 2.0 + 180.0))
                            : ((180.0 - sectorSpan2) / 2.0 + 180.0 + sectorSpan2 - (i + x_offset) * azimuthIncrement2);
                    double beamRadians = azimuthOffset * (Math.PI / 180);
                    azimuthRadiansPlaces[i] = beamRadians;
                    double beamLineTexX0 = radiusUnit * Math.cos(beamRadians);
                    double beamLineTexY0 = radiusUnit * Math.sin(beamRadians);
                    if (beamX0 != null && beamY0 != null) {
                        // Converts clip coordinates to pixels: x is centred on the image, and y
                        // becomes (1 − clip y)·half height, counted down from the top.
                        beamX0[i] = (float) beamLineTexX0 * scaleFactor + half_screen_width;
                        beamY0[i] = (1.0f - (float) beamLineTexY0 - centerAdjustY) * scaleFactor;
                    }
                    double outerRadius = radiusUnit + depthUnit;
                    double beamLineTexX1 = Math.cos(beamRadians) * outerRadius;
                    double beamLineTexY1 = outerRadius * Math.sin(beamRadians);
                    if (beamX1 != null && beamY1 != null) {
                        beamX1[i] = (float) beamLineTexX1 * scaleFactor + half_screen_width;
                        beamY1[i] = (1.0f - (float) beamLineTexY1 - centerAdjustY) * scaleFactor;
                    }
                }
                // one triangle strip ring per depth step, joined by repeated vertices
                float innerRadius = radiusUnit;
                for (int j = 0; j < eCount; j++) {
                    int stepNext = j + 1;
                    // Outer radius of ring j. For example, with 10 rings, ring 0 reaches one tenth
                    // of the depth beyond the arc.
                    float radiusUnit2 = stepNext * depthUnit / eCount + radiusUnit;
                    for (int i = 0; i < beamCount; i++) {
                        double beamRadians = azimuthRadiansPlaces[i];
                        // Repeats the first inner vertex of every ring after the first. Together
                        // with the repeated last outer vertex, this forms zero-area triangles that
                        // link the rings into one strip.
                        int addMultiplier = (j != 0 && i == 0) ? 2 : 1;
                        for (int k = 0; k < addMultiplier; k++) {
                            tmpDataArr[vertexOffset] = (float) Math.cos(beamRadians) * innerRadius; // trans x
                            tmpDataArr[vertexOffset + 1] = (float) Math.sin(beamRadians) * innerRadius + centerAdjustY; // trans y
                            // Texture s is the ring's depth fraction and t is the beam index over
                            // beamCount. For example, with 10 rings, ring 3 reads samples from 0.3
                            // to 0.4.
                            tmpDataArr[vertexOffset + 2] = j / (float) eCount; // texture x
                            tmpDataArr[vertexOffset + 3] = i * texPlaceX; // texture y
                            vertexOffset += 4;
                        }
                        // and for the outer line
                        int lastStep = eCount - 1;
                        addMultiplier = (j != lastStep && i == (beamCount - 1)) ? 2 : 1;
                        // The final ring's last outer vertex is written once, so the count matches
                        // bVertexCount exactly.
                        if (j == lastStep && i == (beamCount - 1)) addMultiplier = 1;
                        for (int k2 = 0; k2 < addMultiplier; k2++) {
                            tmpDataArr[vertexOffset] = (float) Math.cos(beamRadians) * radiusUnit2; // trans x
                            tmpDataArr[vertexOffset + 1] = (float) Math.sin(beamRadians) * radiusUnit2 + centerAdjustY; // trans y
                            tmpDataArr[vertexOffset + 2] = stepNext / (float) eCount; // texture x
                            tmpDataArr[vertexOffset + 3] = i * texPlaceX; // texture y
                            vertexOffset += 4;
                        }
                    }
                    innerRadius = radiusUnit2;
                }
            }
            // A null array means an unsupported scanMode, and the previous vertex buffer stays in
            // use.
            if (tmpDataArr != null) {
                // overlay quad
                overlayStart = vertexOffset / 4;
                overlayCount = 4;
                tmpDataArr[vertexOffset] = -1.0f;
                tmpDataArr[vertexOffset + 1] = 1.0f;
                tmpDataArr[vertexOffset + 2] = 0;
                tmpDataArr[vertexOffset + 3] = 0;
                tmpDataArr[vertexOffset + 4] = -1.0f;
                tmpDataArr[vertexOffset + 5] = -1.0f;
                tmpDataArr[vertexOffset + 6] = 0;
                tmpDataArr[vertexOffset + 7] = 1;
                tmpDataArr[vertexOffset + 8] = 1.0f;
                tmpDataArr[vertexOffset + 9] = 1.0f;
                tmpDataArr[vertexOffset + 10] = 1;
                tmpDataArr[vertexOffset + 11] = 0;
                tmpDataArr[vertexOffset + 12] = 1.0f;
                tmpDataArr[vertexOffset + 13] = -1.0f;
                tmpDataArr[vertexOffset + 14] = 1;
                tmpDataArr[vertexOffset + 15] = 1;
                // M-mode quad
                vertexOffset += 16;
                // Unlike the overlay, texture s runs down the screen and t across it. This makes
                // each texture row one screen column.
                mModeStart = vertexOffset / 4;
                mModeCount = 4;
                tmpDataArr[vertexOffset] = -1.0f;
                tmpDataArr[vertexOffset + 1] = 1.0f;
                tmpDataArr[vertexOffset + 2] = 0;
                tmpDataArr[vertexOffset + 3] = 0;
                tmpDataArr[vertexOffset + 4] = -1.0f;
                tmpDataArr[vertexOffset + 5] = -1.0f;
                tmpDataArr[vertexOffset + 6] = 1;
                tmpDataArr[vertexOffset + 7] = 0;
                tmpDataArr[vertexOffset + 8] = 1.0f;
                tmpDataArr[vertexOffset + 9] = 1.0f;
                tmpDataArr[vertexOffset + 10] = 0;
                tmpDataArr[vertexOffset + 11] = 1;
                tmpDataArr[vertexOffset + 12] = 1.0f;
                tmpDataArr[vertexOffset + 13] = -1.0f;
                tmpDataArr[vertexOffset + 14] = 1;
                tmpDataArr[vertexOffset + 15] = 1;
                // PW quad
                vertexOffset += 16;
                pwStart = vertexOffset / 4;
                pwCount = 4;
                tmpDataArr[vertexOffset] = -1.0f;
                tmpDataArr[vertexOffset + 1] = 1.0f;
                tmpDataArr[vertexOffset + 2] = 0;
                tmpDataArr[vertexOffset + 3] = 0;
                tmpDataArr[vertexOffset + 4] = -1.0f;
                tmpDataArr[vertexOffset + 5] = -1.0f;
                tmpDataArr[vertexOffset + 6] = 1;
                tmpDataArr[vertexOffset + 7] = 0;
                tmpDataArr[vertexOffset + 8] = 1.0f;
                tmpDataArr[vertexOffset + 9] = 1.0f;
                tmpDataArr[vertexOffset + 10] = 0;
                tmpDataArr[vertexOffset + 11] = 1;
                tmpDataArr[vertexOffset + 12] = 1.0f;
                tmpDataArr[vertexOffset + 13] = -1.0f;
                tmpDataArr[vertexOffset + 14] = 1;
                tmpDataArr[vertexOffset + 15] = 1;
                // set up vertex buffer
                vertexData = ByteBuffer.allocateDirect(tmpDataArr.length * Float.BYTES)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertexData.put(tmpDataArr);
                // attach data to surface shader
                bindVertexData();
            }
        } catch (Exception e) { reportError("UsgProcImp.createVertexData", e); }
    }

    /**
     * Reallocates all four arrays together when beamX0's length differs from beamCount; otherwise
     * the existing arrays are reused. A beamCount of 0 or less leaves them as they are.
     */
    public final void createBeamArrays() {
        try {
            if (beamCount <= 0) return;
            boolean needCreate = (beamX0 == null || beamX0.length != beamCount);
            if (needCreate) {
                beamX0 = new float[beamCount];
                beamY0 = new float[beamCount];
                beamX1 = new float[beamCount];
                beamY1 = new float[beamCount];
            }
        } catch (Exception e) { reportError("UsgProcImp.createBeamsArrB", e); }
    }

    /**
     * Points both shader attributes at the interleaved vertexData. It must run again after each
     * new buffer, which createVertexData does.
     */
    public final void bindVertexData() {
        try {
            if (vertexData == null) {
                postLog(5, "UsgProcImp.bindData vertexData is null.");
                return;
            }
            vertexData.position(0);
            // Position is the first two floats of each 16-byte vertex.
            GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, Float.BYTES * 4, vertexData);
            checkGlError("glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(attribPosition);
            checkGlError("glEnableVertexAttribArray");
            // Moving the position to float 2 makes the texture attribute read the second pair of
            // each vertex.
            vertexData.position(2);
            GLES20.glVertexAttribPointer(attribTexture, 2, GLES20.GL_FLOAT, false, Float.BYTES * 4, vertexData);
            checkGlError("glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(attribTexture);
            checkGlError("glEnableVertexAttribArray");
        } catch (Exception e) { reportError("UsgProcImp.bindData", e); }
    }

    public final void prepareShaderHandles() {
        try {
            // createProgram returns 0 when compiling or linking fails.
            int program = createProgram();
            GLES20.glUseProgram(program);
            checkGlError("glUseProgram");
            //Position
            attribPosition = GLES20.glGetAttribLocation(program, "a_Position");
            checkGlError("glGetAttribLocation");
            attribTexture = GLES20.glGetAttribLocation(program, "a_Texture");
            checkGlError("glGetAttribLocation");
            //Texture
            uniformTextureUnit = GLES20.glGetUniformLocation(program, "u_TextureUnit");
            checkGlError("glGetUniformLocation");
            uniformMatrix = GLES20.glGetUniformLocation(program, "u_Matrix");
            checkGlError("glGetUniformLocation");
            uniformDataType = GLES20.glGetUniformLocation(program, "u_DataTypeId");
            checkGlError("glGetUniformLocation");
            uniformPaletteR = GLES20.glGetUniformLocation(program, "u_PaletteArrR");
            checkGlError("glGetUniformLocation");
            uniformPaletteG = GLES20.glGetUniformLocation(program, "u_PaletteArrG");
            checkGlError("glGetUniformLocation");
            uniformPaletteB = GLES20.glGetUniformLocation(program, "u_PaletteArrB");
            checkGlError("glGetUniformLocation");
            uniformTexelWidth = GLES20.glGetUniformLocation(program, "u_TexelWidth");
            checkGlError("glGetUniformLocation");
            uniformTexelHeight = GLES20.glGetUniformLocation(program, "u_TexelHeight");
            checkGlError("glGetUniformLocation");
            uniformEnhancementId = GLES20.glGetUniformLocation(program, "u_ImageEnhancementId");
            checkGlError("glGetUniformLocation");
            uniformEnhancementKernel = GLES20.glGetUniformLocation(program, "u_ImageEnhancementKernel");
            checkGlError("glGetUniformLocation");
        } catch (Exception e) { reportError("UsgProcImp.prepareShaderData", e); }
    }

    /**
     * Compiles the vertex and fragment shaders and links them into a program. A shader that fails
     * to compile is replaced by 0, and a failed link returns 0.
     */
    public final int createProgram() {
        try {
            int loadedShader;
            try {
                loadedShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
                checkGlError("glCreateShader");
                // Passes each vertex through u_Matrix and forwards its texture coordinate to the
                // fragment shader.
                String vertexSource =
                        "precision highp float;"
                                + "attribute vec4 a_Position;"
                                + "attribute vec2 a_Texture;"
                                + "varying vec2 v_Texture;"
                                + "uniform mat4 u_Matrix;"
                                + "void main() {"
                                + "     gl_Position = u_Matrix *  a_Position;"
                                + "     v_Texture = a_Texture; } "; // passing coordinates to fragment shader
                GLES20.glShaderSource(loadedShader, vertexSource);
                checkGlError("glShaderSource");
                GLES20.glCompileShader(loadedShader);
                int status = checkShaderStatus(loadedShader, vertexSource);
                // A failed compile deletes the shader. The 0 left in its place then fails at
                // attach or link.
                if (status != GLES20.GL_TRUE) {
                    GLES20.glDeleteShader(loadedShader);
                    loadedShader = 0;
                }
            } catch (Exception e) {
                reportError("UsgProcImp.loadShader", e);
                loadedShader = 0;
            }
            // Fragment data types: 1 filters B samples and looks up the palette, 2 and 3 only look
            // up the palette, 5 copies the texture colour for the overlay, and any other value
            // gives black with the sampled alpha.
            int fragmentShader;
            try {
                fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
                checkGlError("glCreateShader");
                // B filters read the texture's red channel. Ids 1 and 2 weight a 5×5 neighbourhood
                // with the kernel, stored row by row as index (dy+2)·5 + (dx+2). Id 3 takes the
                // midpoint of the 3×3 minimum and maximum. Ids 4 and 5 use the three middle kernel
                // rows (indices 5 to 19), and ids 6 and 7 the three middle columns. Each filter
                // applies only away from the borders, and its result is clamped to 0 to 1. For
                // example, val 0.5 then indexes palette entry 127.
                String fragmentSource =
                        "precision highp float;"
                                + "uniform sampler2D u_TextureUnit; varying vec2 v_Texture; uniform int u_DataTypeId; uniform float u_PaletteArrR[256]; uniform float u_PaletteArrG[256]; uniform float u_PaletteArrB[256]; uniform float u_TexelWidth;"
                                + "uniform float u_TexelHeight;"
                                + "uniform int u_ImageEnhancementId; uniform float u_ImageEnhancementKernel[25]; void main() {"
                                + "     vec4 clr = texture2D(u_TextureUnit, v_Texture);"
                                + "     float val = clr.r;"
                                + "     if (u_DataTypeId == 1)"
                                + "     {"
                                + "         float TexelWidth2 = 2.0*u_TexelWidth;"
                                + "         float TexelHeight2 = 2.0*u_TexelHeight;"
                                + "         if ((u_ImageEnhancementId == 1) || (u_ImageEnhancementId == 2))"
                                + "         {"
                                + "             if ((v_Texture.x > TexelWidth2) && (v_Texture.y > TexelHeight2) && (v_Texture.x < (1.0 - TexelWidth2)) && (v_Texture.y < (1.0 - TexelHeight2)) )"
                                + "            {"
                                + "                 float enh_sum = 0.0;"
                                + "                 enh_sum += u_ImageEnhancementKernel[0]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[1]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[2]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[3]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[4]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[5]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[6]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[7]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[8]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[9]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[10]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[11]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[12]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[13]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[14]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[15]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[16]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[17]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[18]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[19]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[20]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[21]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[22]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[23]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[24]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, TexelHeight2)).r;"
                                + "                 if (enh_sum < 0.0) enh_sum = 0.0; else if (enh_sum > 1.0) enh_sum = 1.0;   "
                                + "                 val = enh_sum;"
                                + "             }"
                                + "         }"
                                + "         else if (u_ImageEnhancementId == 3)"
                                + "        {"
                                + "             if ((v_Texture.x > u_TexelWidth) && (v_Texture.y > u_TexelHeight) && (v_Texture.x < (1.0 - u_TexelWidth)) && (v_Texture.y < (1.0 - u_TexelHeight)) )"
                                + "            {"
                                + "                 float min_v = 1.0;"
                                + "                 float max_v = 0.0;"
                                + "                 float v = texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, -u_TexelHeight)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(0.0, -u_TexelHeight)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, -u_TexelHeight)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, 0.0)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(0.0, 0.0)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, 0.0)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, u_TexelHeight)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(0.0, u_TexelHeight)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, u_TexelHeight)).r; if (v < min_v) min_v = v; if (v > max_v) max_v = v;"
                                + "                 v = (min_v + max_v) / 2.0;"
                                + "                 if (v < 0.0) v = 0.0; else if (v > 1.0) v = 1.0;   "
                                + "                 val = v;"
                                + "             }"
                                + "         }"
                                + "         else if ((u_ImageEnhancementId == 4) || (u_ImageEnhancementId == 5))"
                                + "         {"
                                + "             if ((v_Texture.x > TexelWidth2) && (v_Texture.y > u_TexelHeight) && (v_Texture.x < (1.0 - TexelWidth2)) && (v_Texture.y < (1.0 - u_TexelHeight)) )"
                                + "            {"
                                + "                 float enh_sum = 0.0;"
                                + "                 enh_sum += u_ImageEnhancementKernel[5]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[6]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[7]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[8]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[9]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[10]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[11]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[12]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[13]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[14]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[15]*texture2D(u_TextureUnit, v_Texture + vec2(-TexelWidth2, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[16]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[17]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[18]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[19]*texture2D(u_TextureUnit, v_Texture + vec2(TexelWidth2, u_TexelHeight)).r;"
                                + "                 if (enh_sum < 0.0) enh_sum = 0.0; else if (enh_sum > 1.0) enh_sum = 1.0;   "
                                + "                 val = enh_sum;"
                                + "             }"
                                + "         }"
                                + "         else if ((u_ImageEnhancementId == 6) || (u_ImageEnhancementId == 7))"
                                + "         {"
                                + "             if ((v_Texture.x > u_TexelWidth) && (v_Texture.y > TexelHeight2) && (v_Texture.x < (1.0 - u_TexelWidth)) && (v_Texture.y < (1.0 - TexelHeight2)) )"
                                + "            {"
                                + "                 float enh_sum = 0.0;"
                                + "                 float TexelWidth2 = 2.0 * u_TexelWidth;"
                                + "                 float TexelHeight2 = 2.0 * u_TexelHeight;"
                                + "                 enh_sum += u_ImageEnhancementKernel[1]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[2]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[3]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, -TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[6]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[7]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[8]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, -u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[11]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[12]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[13]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, 0.0)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[16]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[17]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[18]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, u_TexelHeight)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[21]*texture2D(u_TextureUnit, v_Texture + vec2(-u_TexelWidth, TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[22]*texture2D(u_TextureUnit, v_Texture + vec2(0.0, TexelHeight2)).r;"
                                + "                 enh_sum += u_ImageEnhancementKernel[23]*texture2D(u_TextureUnit, v_Texture + vec2(u_TexelWidth, TexelHeight2)).r;"
                                + "                 if (enh_sum < 0.0) enh_sum = 0.0; else if (enh_sum > 1.0) enh_sum = 1.0;   "
                                + "                 val = enh_sum;"
                                + "             }"
                                + "         }"
                                + "         int idx = int(val * 255.0);"
                                + "         if (idx < 0) idx = 0; else if (idx > 255) idx = 255;"
                                + "        gl_FragColor = vec4(u_PaletteArrR[idx], u_PaletteArrG[idx], u_PaletteArrB[idx], 1.0);"
                                + "     }"
                                + "     else if (u_DataTypeId == 2)"
                                + "     {"
                                + "         int idx = int(val * 255.0);"
                                + "         if (idx < 0) idx = 0; else if (idx > 255) idx = 255;"
                                + "        gl_FragColor = vec4(u_PaletteArrR[idx], u_PaletteArrG[idx], u_PaletteArrB[idx], 1.0);"
                                + "     }"
                                + "     else if (u_DataTypeId == 3)"
                                + "     {"
                                + "         int idx = int(val * 255.0);"
                                + "         if (idx < 0) idx = 0; else if (idx > 255) idx = 255;"
                                + "        gl_FragColor = vec4(u_PaletteArrR[idx], u_PaletteArrG[idx], u_PaletteArrB[idx], 1.0);"
                                + "     }"
                                + "     else if (u_DataTypeId == 5)"
                                + "         gl_FragColor = clr;"
                                + "     else"
                                + "         gl_FragColor = vec4(0.0, 0.0, 0.0, clr.a); } ";
                // The compile status check logs the full source with the info log on failure.
                GLES20.glShaderSource(fragmentShader, fragmentSource);
                checkGlError("glShaderSource");
                GLES20.glCompileShader(fragmentShader);
                int status = checkShaderStatus(fragmentShader, fragmentSource);
                if (status != GLES20.GL_TRUE) {
                    GLES20.glDeleteShader(fragmentShader);
                    fragmentShader = 0;
                }
            } catch (Exception e) {
                reportError("UsgProcImp.loadShader", e);
                fragmentShader = 0;
            }
            // Both shaders are attached and linked even when one is 0; the status check below then
            // decides the result.
            int program = GLES20.glCreateProgram();
            checkGlError("glCreateProgram");
            GLES20.glAttachShader(program, loadedShader);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(program, fragmentShader);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            checkGlError("glLinkProgram");
            // Combines link and validation status; anything other than GL_TRUE deletes the
            // program.
            int program_status = checkProgramStatus(program);
            if (program_status != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            return program;
        } catch (Exception e) { reportError("UsgProcImp.createProgram", e); }
        return 0;
    }

    /**
     * Logs the source and compiler log when compilation fails, and returns the compile status.
     */
    public final int checkShaderStatus(int shader, String shaderCode) {
        try {
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] != GLES20.GL_TRUE) {
                postLog(5, "-----\r\nResults of compiling source:\r\n" + shaderCode + "\r\n:" + GLES20.glGetShaderInfoLog(shader) + "\r\n-----\r\n");
            }
            return compileStatus[0];
        } catch (Exception e) { reportError("UsgProcImp.checkShaderStatus", e); }
        // After a reported exception this returns 1, which equals GL_TRUE, so createProgram keeps
        // the shader.
        return 1;
    }

    /**
     * Returns the link status, or the validation status when only validation failed.
     */
    public final int checkProgramStatus(int program) {
        try {
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                postLog(5, "-----\r\nProgram link failed.\r\n" + program + "\r\n:" + GLES20.glGetProgramInfoLog(program) + "\r\n-----\r\n");
            }
            // Validation checks whether the program can run in the current GL state, so its result
            // reflects state at link time.
            GLES20.glValidateProgram(program);
            int[] validateStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, validateStatus, 0);
            if (validateStatus[0] != GLES20.GL_TRUE) {
                int status = linkStatus[0] != GLES20.GL_TRUE ? linkStatus[0] : validateStatus[0]; // a link failure takes precedence
                postLog(5, "-----\r\nProgram validation status: " + validateStatus[0] + "\r\n:" + GLES20.glGetProgramInfoLog(program) + "\r\n-----\r\n");
                return status;
            }

            return linkStatus[0];
        } catch (Exception e) { reportError("UsgProcImp.checkProgramStatus", e); }
        // After a reported exception this returns GL_TRUE, so createProgram keeps the program.
        return GLES20.GL_TRUE;
    }

    /**
     * Generates a texture name for the slot, binds it on that slot's unit and sets the sampling
     * state. The caller must upload image data while it is still bound.
     */
    public final boolean generateTexture(int unit, int minFilter, int magFilter) {
        try {
            if (textureIds == null) {
                postLog(5, "UsgProcImp.generateTexture textureIds is null.");
                return false;
            }
            // Refuses a slot still marked ready, so an existing texture is never overwritten
            // without deletion.
            if (textureReady.get(unit)) return false;
            GLES20.glGenTextures(1, textureIds, unit);
            checkGlError("glGenTextures");
            GLES20.glActiveTexture(TEXTURE_UNITS[unit]);
            checkGlError("glActiveTexture");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[unit]);
            checkGlError("glBindTexture");
            // Clamping stops linear sampling and filter taps at an edge from blending in texels
            // from the opposite edge.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameteri");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("glTexParameteri");
            // The image slots use linear filtering. The overlay uses nearest filtering, which
            // keeps its pixels exact at a 1:1 screen size.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            checkGlError("glTexParameteri");
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
            checkGlError("glTexParameteri");
            // Luminance rows are tightly packed bytes. With the default alignment of 4, a width
            // such as 1001 would be read with padding between rows.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            checkGlError("glPixelStorei");
            return true;
        } catch (Exception e) { reportError("UsgProcImp.generateTexture", e); }
        return false;
    }

    // debug functions
    public final void postLog(int log_level, String text) {
        // Posts the message to the UI thread. Any exception is swallowed so logging cannot
        // interrupt drawing.
        try {
            if (host != null) ((MainActivity) host).runOnUiThread(new LogOrCallbackTask(log_level, 1, text));
        } catch (Exception e) { /* do nothing */ }
    }

    public final void checkGlError(String op) {
        int error;
        // glGetError returns one error flag per call, so the loop keeps reading until GL_NO_ERROR
        // and logs each one.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            postLog(15, op + " glError = " + error + "; " + GLUtils.getEGLErrorString(error));
        }
    }

    public final void reportError(String sub_method, Exception e) {
        try {
            // Hands the exception and the method label to the UI thread; failures during reporting
            // are ignored.
            if (host != null) ((MainActivity) host).runOnUiThread(new ExceptionLogRunnable(e, sub_method));
        } catch (Exception e2) { /* do nothing */ }
    }

} // class
