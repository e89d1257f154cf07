/*
 * Callback that receives one frame's bytes with its width and height.
 */
package app.render;

public interface FrameSink {

	void onFrame(byte[] frame, int w, int h);
}
