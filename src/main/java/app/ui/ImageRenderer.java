/*
 * Forwards GL surface callbacks to a scene cast to UsgGlRenderer and can read the rendered frame
 * back into an ARGB_8888 Bitmap. onSurfaceChanged records the new size, passes it to the scene,
 * clears the scene's initialized flag, then captures once. onDrawFrame draws and, while
 * capturePending is true, captures after each frame. The readback buffers are reused between
 * captures and rebuilt only when the size changes or one is missing. Exceptions in every callback
 * are swallowed, so they do not propagate out of the GL thread's callbacks.
 */
package app.ui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Size;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.render.FrameRenderer;
import app.render.UsgGlRenderer;

public final class ImageRenderer implements GLSurfaceView.Renderer {
    public int viewWidth;

    public int viewHeight;
    public FrameRenderer scene = null;

    public Bitmap bitmap = null;

    public boolean capturePending = false;

    public boolean captured = false;

    public int lastWidth = 0;

    public int lastHeight = 0;

    public ByteBuffer pixelBuffer = null;

    public byte[] flippedBytes = null;

    @Override
    public final void onSurfaceChanged(GL10 unused, int width, int height) {
        try {
            this.viewWidth = width;
            this.viewHeight = height;

            if (this.scene != null) {
                // A scene of another FrameRenderer type throws ClassCastException here; the outer
                // catch takes it, which also skips the capture below.
                UsgGlRenderer renderer = (UsgGlRenderer) this.scene;
                try {
                    try {
                        renderer.screenSize = new Size(width, height);
                        renderer.initialized = false;
                    } catch (Exception e) {
                        renderer.reportError("UsgProcImp.resizeSurface", e);
                    }
                    renderer.postLog(15, "Surface changed.");
                } catch (Exception e) {
                    renderer.reportError("UsgProcImp.onSurfaceChangedProc", e);
                }
            }

            this.captureFrame(unused);
        } catch (Exception ignored) {
        }
    }

    public final void captureFrame(GL10 unused) {
        if (unused == null) return;

        try {
            unused.glFlush();

            boolean isCreate = this.pixelBuffer == null || this.flippedBytes == null || this.bitmap == null;

            // Comparing against lastWidth and lastHeight, not only null checks, means a resize
            // rebuilds all three buffers.
            if (this.lastWidth != this.viewWidth || this.lastHeight != this.viewHeight) {
                this.lastWidth = this.viewWidth;
                this.lastHeight = this.viewHeight;
                isCreate = true;
            }

            if (isCreate) {
                // Four bytes per pixel: a 1080 by 1920 view needs 1080*1920*4 = 8294400 bytes in
                // each of the two arrays.
                this.flippedBytes = new byte[this.viewWidth * this.viewHeight * 4];
                this.pixelBuffer = ByteBuffer.allocate(this.viewWidth * this.viewHeight * 4);
                this.bitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
            }

            if (this.pixelBuffer != null && this.flippedBytes != null && this.bitmap != null) {
                // The position is reset so glReadPixels fills from the start; array() then exposes
                // the heap buffer's whole backing array regardless of position.
                this.pixelBuffer.position(0);
                unused.glReadPixels(0, 0, this.viewWidth, this.viewHeight, 6408, 5121, this.pixelBuffer);
                this.pixelBuffer.position(0);
                byte[] bytes = this.pixelBuffer.array();
                // GL rows start at the bottom; flip them for the bitmap
                for (int y = 0; y < this.viewHeight; y++) {
                    // Row y lands at row viewHeight-1-y: with height 4, row 0 goes to row 3 and
                    // row 3 to row 0, each copy moving viewWidth*4 bytes.
                    System.arraycopy(bytes, y * this.viewWidth * 4, this.flippedBytes, (this.viewHeight - y - 1) * this.viewWidth * 4, this.viewWidth * 4);
                }

                this.bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(this.flippedBytes));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onDrawFrame(GL10 unused) {
        try {
            if (this.scene != null)
                ((UsgGlRenderer) this.scene).onDrawFrame(unused);

            if (this.capturePending) {
                // captureFrame does not clear capturePending, so every frame drawn while it is
                // true is read back; captured is set after the first such read.
                this.captureFrame(unused);
                this.captured = true;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 unused, EGLConfig config) {
        try {
            if (this.scene != null)
                ((UsgGlRenderer) this.scene).initializeGl(unused);
        } catch (Exception ignored) {
        }
    }
}
