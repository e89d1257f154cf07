// Stand-in for the platform's GL surface (tests and the start): Robolectric never creates the
// view's surface nor runs its GL thread, so this plays both, with a GL10 whose calls do nothing.
package standin.host;

import android.graphics.PixelFormat;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

import lt.Garvavo.EchoWaveA.UsgSurfaceView;

/**
 * Tells the view its surface was created and sized, as the platform does, and runs a render loop
 * that calls the view's renderer as GLSurfaceView's GL thread would (created, sized, then a frame
 * every 20 ms). The renderer's GLES calls are no-ops under Robolectric; the frame data stays in its
 * buffers.
 */
public final class GlSurfaceStandin {
    /**
     * Every GL10 call does nothing and returns false, 0 or null, so glGetError always gives 0 and
     * calls that fill an array leave it untouched, unlike a real GL context.
     */
    private static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return Boolean.FALSE;
                }
                return type == int.class ? (Object) 0 : null;
            });

    private final UsgSurfaceView view;
    private final Thread renderLoop;
    private volatile boolean running = true;

    private GlSurfaceStandin(UsgSurfaceView view) {
        this.view = view;
        // GLSurfaceView's own GL thread has no native EGL under Robolectric and would die on the
        // first surface: it ends here, and the render loop below takes its place.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mGLThread"), "requestExitAndWait");
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        renderLoop = new Thread(() -> {
            view.renderer.onSurfaceCreated(NO_OP_GL, null);
            view.renderer.onSurfaceChanged(NO_OP_GL, view.getWidth(), view.getHeight());
            // Frames come every 20 ms whatever render mode the view set, while GLSurfaceView in
            // RENDERMODE_WHEN_DIRTY draws only after requestRender.
            while (running) {
                view.renderer.onDrawFrame(NO_OP_GL);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "GlSurfaceStandin");
        renderLoop.start();
    }

    /** The view's surface is created: the view is told, and a render loop starts. */
    public static GlSurfaceStandin create(UsgSurfaceView view) {
        return new GlSurfaceStandin(view);
    }

    /** The surface goes away: the render loop ends and the view is told. */
    public void destroy() throws InterruptedException {
        running = false;
        renderLoop.join();
        view.surfaceDestroyed(view.getHolder());
    }
}
