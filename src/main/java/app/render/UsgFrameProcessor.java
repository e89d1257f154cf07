/*
 * Builds M-mode frames and color curves for a GL renderer. processFrameData writes each incoming
 * line of lineLength samples as one row of a ring buffer of frameRect.width() rows. It stretches
 * levels above blackLevel, optionally averages each row against the previous one, and passes the
 * buffer to the renderer. applyToneCurve remaps the reference color maps through a gamma,
 * contrast, brightness and negative function into byte curves and float LUTs. configure pushes the
 * view size, depths and sample count to the renderer, and errors are posted to the UI thread
 * through reportError.
 */
package app.render;

import android.graphics.Rect;

import java.util.Arrays;

import app.ui.ActivityTask;
import app.ui.ErrorLogRunnable;
import lt.Garvavo.EchoWaveA.MainActivity;

public final class UsgFrameProcessor implements UsgProcessorM {

	// Loads the native processing library.
	static {
        System.loadLibrary("UsgProcImpLib");
    }
	
	/**
	 * Equals frameRect.width() * lineLength for the current buffer; a change reallocates
	 * frameBuffer and restarts at row 0.
	 */
	public int lastFrameSize = 0;
	public byte[] frameBuffer = null;

	/**
	 * Inputs at or below blackLevel become 0 and inputs at or above 255 - blackLevel become 255; a
	 * value of 0 copies samples unchanged.
	 */
	public int blackLevel = 5;
	public int lineLength = 884;
	/**
	 * Next ring-buffer row to write; it wraps to 0 at frameRect.width().
	 */
	public int writeRow = 0;
	public UsgGlRenderer sink = null;
	public ActivityHost activity = null;

	public Rect frameRect = new Rect(0, 0, 0, 0);
	
	public byte[] redCurve = new byte[256];
	public byte[] greenCurve = new byte[256];
	public byte[] blueCurve = new byte[256];
	public float[] redLut = new float[256];
	public float[] greenLut = new float[256];
	public float[] blueLut = new float[256];
	/**
	 * Reference maps, identity by default, from which applyToneCurve derives the byte curves and
	 * float LUTs.
	 */
	public byte[] refRedMap;
	public byte[] refGreenMap;
	public byte[] refBlueMap;
	public int[] remapTable = new int[256];
	public int contrastPercent = 100;
	public int gammaSetting = 0;
	public int brightnessSetting = 0;
	public int negativeMode = 0;
	/** M line averaging: each row is the running mean over about this many lines (1 = off). */
	public int lineAveraging = 1;
  
	public UsgFrameProcessor(UsgGlRenderer sink) {
		
		try {  
			this.sink = sink;
			this.refRedMap = new byte[256];
			this.refGreenMap = new byte[256];
			this.refBlueMap = new byte[256];
			for (int i = 0; i < 256; i++) {
				byte b = (byte) (i & 0xFF);
				float f = ((float) i) / 255.0f;
				this.refRedMap[i] = b;
				this.refGreenMap[i] = b;
				this.refBlueMap[i] = b;
				this.redLut[i] = f;
				this.greenLut[i] = f;
				this.blueLut[i] = f;
			}
			this.redCurve = Arrays.copyOf(this.refRedMap, 256);
			this.greenCurve = Arrays.copyOf(this.refGreenMap, 256);
			this.blueCurve = Arrays.copyOf(this.refBlueMap, 256);
		} catch (Exception e) {
			this.reportError("UsgProcMImp constructor", e);
		}
	}

	// Rebuilds the color curves from the reference maps using gamma, contrast, brightness and negative mode.
	public final void applyToneCurve() {
		int i;
		int[] iArr = null;
		try {
			int length = this.refRedMap.length;
			if (length <= 0) {
				return;
			}
			if (length != this.remapTable.length) {
				this.remapTable = new int[length];
			}
			iArr = new int[length];
			// Gamma sets the slope as tan(45° + gamma * 0.45°): 0 gives 1.0 and 50 about 2.414.
			// Contrast sets the exponent 100 / contrastPercent, with 0 treated as exponent 1.
			// Brightness 100 adds round(127.5) = 128.
			double tan = Math.tan(Math.toRadians(45.0d + (((double) this.gammaSetting) * 45.0d) / 100.0d));
			double d2 = ((double) this.contrastPercent) != 0.0d ? 100.0d / ((double) this.contrastPercent) : 1.0d;
			double round = (double) Math.round((((double) this.brightnessSetting) * 255.0d) / 200.0d);
			for (i = 0; i < length; i++) {
				// With gamma 0, contrast 100 and brightness 0, each i maps to itself; negative
				// mode then maps i to 255 - i, and results are clamped to 0..255.
				double d3 = ((tan * 255.0d) * Math.pow(((double) i) / 255.0d, d2)) + round;
				if (this.negativeMode >= 1) {
					d3 = 255.0d - d3;
				}
				iArr[i] = androidx.activity.NumberUtils.clamp((int) Math.round(d3), 0, 255);
			}
			// Each reference byte is read unsigned and looked up in the tone table, so a reference
			// value v becomes iArr[v] in the byte curve and iArr[v] / 255 in the LUT.
			for (i = 0; i < length; i++) {
				int i2 = iArr[this.refRedMap[i] & 255];
				this.redCurve[i] = (byte) (i2 & 255);
				this.redLut[i] = ((float) i2) / 255.0f;
				i2 = iArr[this.refGreenMap[i] & 255];
				this.greenCurve[i] = (byte) (i2 & 255);
				this.greenLut[i] = ((float) i2) / 255.0f;
				i2 = iArr[this.refBlueMap[i] & 255];
				this.blueCurve[i] = (byte) (i2 & 255);
				this.blueLut[i] = ((float) i2) / 255.0f;
			}
		} catch (Exception e) {
			this.reportError("UsgProcMImp.ApplyGammaContrastBrightnessNegative", e);
		}
	}

	/**
	 * Posts the error to the UI thread through ErrorLogRunnable when an activity is attached;
	 * failures while posting are swallowed.
	 */
	public final void reportError(String msg, Exception exc) {
		try {
			if (this.activity != null) {
				MainActivity UILayer = (MainActivity) this.activity;
				UILayer.runOnUiThread(new ErrorLogRunnable(msg, exc, 0));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks the UI thread to run ActivityTask(activity, 1, 1) unless
	 * MainActivity.uiUpdatesSuspended is set; does nothing without an activity.
	 */
	public final void onGeometryChanged() {
		try {
			if (this.activity != null) { 
				MainActivity UILayer = (MainActivity) this.activity;
				if (!MainActivity.uiUpdatesSuspended) { 
					   UILayer.runOnUiThread(new ActivityTask(UILayer, 1, 1));
				} 
			}
		} catch (Exception e) {
		}
	}
	
	public final Rect getViewRect() {
		return this.frameRect;
	}

	// Writes the incoming lines into the frame buffer at the current row and hands the frame to the sink.
	public final void processFrameData(byte[] data) {
				
		int av;
		int bv;

		try { 
			
			if (this.sink == null) {
				return;
			}
			
			if (data == null || this.lineLength <= 0 ||  data.length <= 0) 
				return;
		 
			// A change of row count or line length reallocates a zeroed buffer and restarts
			// writing at row 0.
			int rec = this.frameRect.width() * this.lineLength;
			
			if (this.lastFrameSize != rec) {
				this.lastFrameSize = rec;
				this.writeRow = 0;
				
				if (this.lastFrameSize > 0) 
					this.frameBuffer = new byte[this.lastFrameSize]; 
			}
			
			// Stretch the range between blackLevel and 255 - blackLevel to the full 0..255 range.
			int darkRad = this.blackLevel;
			int lightRad = 255 - darkRad;
			int divRad = 255 - darkRad - darkRad;
			// Fixed-point gain with 10 fraction bits. Example: blackLevel 5 gives divRad 245 and
			// histSpread 261120 / 245 = 1065, so input 128 maps to (123 * 1065) >> 10 = 127 and
			// input 250 maps to 255.
			int histSpread = (255 << 10) / divRad;
			// A trailing partial line in data is ignored.
			int nLines = (data.length / this.lineLength);
			for (int al = 0; al < nLines; ++al) {
				// Offset of the row written just before this one, wrapping to the last row when
				// writing row 0.
				int previous = (this.writeRow == 0 ? this.frameRect.width() - 1 : this.writeRow - 1) * this.lineLength;
				for (int index = 0; index < this.lineLength; ++index) {
					bv = (this.writeRow * this.lineLength) + index;
					
					av = (data[(al * this.lineLength) + index] & 255);
					
					if (this.blackLevel > 0) {
						if (av <= this.blackLevel) {
							this.frameBuffer[bv] = 0;
						} else if (av >= lightRad) {
							this.frameBuffer[bv] = -1;
						} else {
							this.frameBuffer[bv] = (byte) (((av - this.blackLevel) * histSpread) >> 10);
						}
					} else {
						this.frameBuffer[bv] = (byte) av; 
					}
					// Moves the stored value 1/lineAveraging of the way from the previous row's
					// value; example: previous 100, new 180, averaging 4 gives 100 + 80 / 4 = 120.
					if (this.lineAveraging > 1) {
						int prev = this.frameBuffer[previous + index] & 255;
						this.frameBuffer[bv] = (byte) (prev + ((this.frameBuffer[bv] & 255) - prev) / this.lineAveraging);
					}
				}
				
				++this.writeRow;
				if (this.writeRow >= this.frameRect.width()) {
					this.writeRow = 0;
				}
			}
			
			// The renderer gets the whole ring buffer on every call, not just the new rows.
			this.sink.setMFrameData(this.frameBuffer);
			 
		} catch (Exception exc2) {
			this.reportError("UsgProcMImp.processFrameData", exc2);
		} 
	}

	public final void resetFrameData() {
		try {
			if (this.frameBuffer != null) {
				Arrays.fill(this.frameBuffer, (byte) 0);
			}
		} catch (Exception e) {
			this.reportError("UsgProcMImp.resetFrameData", e);
		}
		// writeRow is reset even if clearing the buffer failed.
		this.writeRow = 0;
	}

	/**
	 * Ignored unless all three maps are non-null, non-empty and equal in length; accepted maps are
	 * copied, become the current curves, and the tone curve is reapplied.
	 */
	public final void setReferenceColorMap(byte[] redMap, byte[] greenMap, byte[] blueMap) {
		if (redMap != null && greenMap != null && blueMap != null) {
			try {
				if (redMap.length > 0 && greenMap.length > 0 && blueMap.length > 0) {
					int frLen = redMap.length;
					if (greenMap.length != frLen || blueMap.length != frLen) {
						return;
					}
					this.refRedMap = Arrays.copyOf(redMap, frLen);
					this.refGreenMap = Arrays.copyOf(greenMap, frLen);
					this.refBlueMap = Arrays.copyOf(blueMap, frLen);
					this.redCurve = Arrays.copyOf(this.refRedMap, frLen);
					this.greenCurve = Arrays.copyOf(this.refGreenMap, frLen);
					this.blueCurve = Arrays.copyOf(this.refBlueMap, frLen);
					this.applyToneCurve();
				}
			} catch (Exception e) {
				this.reportError("UsgProcMImp.setReferenceColorMap", e);
			}
		}
	}

	public final void configure(int widthPar, int heightPar, float frLen, float scaParam, int lenpar) {
		// lineLength changes even without a renderer, and a new value changes the expected frame
		// size, so the next processFrameData call restarts the buffer.
		this.lineLength = lenpar;
		UsgGlRenderer renderer = this.sink;
		if (renderer != null) {
			renderer.mViewWidth = widthPar;
			renderer.mViewHeight = heightPar;
			renderer.newMDepth = frLen;
			renderer.newDepth = scaParam;
			renderer.mSampleCount = lenpar;
			renderer.updateScanConversion();
		}
	}
}
