/*
 * Turns incoming blocks of fixed-length byte lines into a scrolling frame buffer through a native
 * scan-conversion call, hands that buffer to the renderer, and keeps the byte and float colour
 * maps used for display. processFrameData is the per-frame path: it sizes frameBuffer to bounds
 * width times lineLength, lets the native call write the new lines starting at lineCursor, and
 * stores the returned cursor. While autoRangePending is set, it also gathers lines into
 * profileBuffer until expectedLines are held, then estimates brightnessOffset and polarity from
 * per-position peaks. setDynamicRange and setReferenceColorMap both end by recomposing the output
 * maps through applyGammaContrastBrightnessNegative.
 */
package lt.Garvavo.UsgfA;

import android.graphics.Rect;

import androidx.activity.CommonUtils;

import app.render.UsgGlRenderer;
import app.render.ActivityHost;
import app.render.UsgProcessorPW;

import app.ui.ActivityTask;
import app.ui.ErrorLogRunnable;

import java.util.Arrays;

import lt.Garvavo.EchoWaveA.MainActivity;

public class UsgProcPWImp implements UsgProcessorPW
{
	/**
	 * ScanConvertPW is resolved from this library, which is loaded once when the class
	 * initializes; if it cannot be found, System.loadLibrary throws UnsatisfiedLinkError before
	 * any instance exists.
	 */
	static
	{
		// Uses local C library
		System.loadLibrary("UsgProcImpLib");
	}

	/**
	 * Size frameBuffer was last sized for, compared each frame against bounds width times
	 * lineLength so the buffer is only reallocated when that product changes.
	 */
	public int bufferLength = 0; // For frameBuffer
	public byte [] frameBuffer = null;
	public int selectedValue = 40;
	/**
	 * Passed to the native call as its fourth argument; the auto-range path sets it to 255 minus
	 * the estimated value, clamped to 0..255.
	 */
	public int brightnessOffset=128;
	
	public int [] identityMap = null;
	
	public int polarity=0;
	
	public int correctionAngle=0;
	public int [] offsetTable = null;

	public byte[] rangeLut = new byte[256];
	public int lineLength = 256;
	/**
	 * Position where the next frame's lines start; it holds whatever ScanConvertPW last returned,
	 * and reset() sets it back to 0.
	 */
	public int lineCursor = 0;
	
	public UsgGlRenderer display = null;
	public ActivityHost listener = null;

	public Rect bounds = new Rect(0, 0, 0, 0);

	public final int[] presetValues = new int[] { 10, 20, 30, 40, 50, 60, 70, 80 };
	public boolean autoRangePending = false;
	public boolean autoBrightness = false;
	public boolean autoPolarity = false;

	// Reference/output color maps
	public byte [] refMapR = null;	// Reference red byte map 
	public byte [] refMapG = null;	// Reference green byte map  
	public byte [] refMapB = null;	// Reference blue byte map  
	public byte [] outMapR = new byte[256];	// Output red byte map 
	public byte [] outMapG = new byte[256];	// Output green byte map  
	public byte [] outMapB = new byte[256];	// Output blue byte map  
	public float [] floatMapR = new float[256];		// Output red float map 
	public float [] floatMapG = new float[256];		// Output green float map  
	public float [] floatMapB = new float[256];		// Output blue float map  
	public int gammaPercent = 100;
	public int invertFlag = 0;									// 1 - negative mode
	public int[] gammaTable = new int[256];
	
	/**
	 * Zero means no profile collection is under way, so the next pending frame starts a new one.
	 */
	public int expectedLines = 0;
	public int collectedLines = 0;
	public short[] profileBuffer = new short[1];
	public int profileWidth = 0;
	public int profileHeight = 0;
	public int profileStride = 0;

	public native int ScanConvertPW(byte[] inData,byte[] outData,int imageWidth,int antialias,int invert,int ns, int ls,int lineIdx);

    public UsgProcPWImp(UsgGlRenderer display)
    {
    	try
    	{
    		this.display = display;
    		this.refMapR = new byte[256];
    		this.refMapG = new byte[256];
    		this.refMapB = new byte[256];
    		for (int i = 0; i < 256; i++) {
    			byte b = (byte)(i & 0xFF);
    			float grey = i / 255f;
    			this.refMapR[i] = b;
    			this.refMapG[i] = b;
    			this.refMapB[i] = b;
    			this.floatMapR[i] = grey;
    			this.floatMapG[i] = grey;
    			this.floatMapB[i] = grey;
    		}
    		// Output maps start as separate copies equal to the reference maps, so later writes to
    		// outMap never alter refMap.
    		this.outMapR = java.util.Arrays.copyOf(this.refMapR, this.refMapR.length);
    		this.outMapG = java.util.Arrays.copyOf(this.refMapG, this.refMapG.length);
    		this.outMapB = java.util.Arrays.copyOf(this.refMapB, this.refMapB.length);
    		// Initialize temporary buffers
        	this.identityMap = new int[256];
        	for(int i=0;i<256;i++)
        	{
        		this.identityMap[i] = i;
        	}
        	// Entries run from -85 to 85, since 171 / 2 is 85 in integer division: index 0 holds
        	// -85 and index 170 holds 85.
        	this.offsetTable = new int[171];
        	for(int i=0;i<171;i++)
        	{
        		this.offsetTable[i] = i - (171 / 2);
        	}
        	// Initialize lookup tables
        	for(int i=0;i<256;i++)
        	{
        		// rangeLut starts as the identity, so before setDynamicRange the colour maps pass
        		// through unchanged.
        		this.rangeLut[i] = (byte) i;
        	}
    	}
    	catch(Exception exc)
    	{
			reportError("UsgProcPWImp constructor",exc);
    	}
    }

	public final void processFrameData(byte[] finFdt)
	{
        try
        {
			if (this.display == null || finFdt == null || this.lineLength <= 0) return;

			int finFdt_len = finFdt.length;
			if (finFdt_len <= 0) return;

			int newWidth = bounds.width();
			// Example: width 400 and lineLength 256 give 102400 bytes; a fresh array is zeroed, so
			// earlier content is dropped when the size changes.
			if (bufferLength != newWidth * lineLength) {
				bufferLength = newWidth * lineLength;
				if (bufferLength > 0) {
					frameBuffer = new byte[bufferLength];
				}
			}

			// Trailing partial lines are ignored: 1000 bytes with lineLength 256 give 3 lines, and
			// 232 bytes go unused.
			int lineCount = finFdt_len / lineLength;
			// The cursor is saved before the native call replaces it, because the copy below must
			// read from where this frame's writing began.
			int startCursor = lineCursor;
			lineCursor = ScanConvertPW(finFdt, frameBuffer, newWidth, brightnessOffset, polarity, lineCount, lineLength, startCursor);

			if (autoRangePending) {
				if (expectedLines == 0) {
					collectedLines = 0;
					// The target line count comes from the renderer's pwRatioY, rounded to the
					// nearest integer.
					int targetHeight = (int) Math.round(display != null ? display.pwRatioY : 0.0);
					expectedLines = targetHeight;
					profileWidth = lineLength;
					profileHeight = expectedLines;
					profileStride = profileWidth;
					int size = profileWidth * profileHeight;
					// The profile buffer is kept between runs and only reallocated when the needed
					// size differs.
					if (profileBuffer.length != size && size > 0) {
						profileBuffer = new short[size];
						collectedLines = 0;
					}
				}

				// Copy the lines written by this frame into the profile buffer
				int srcX = startCursor;
				// srcX wraps to 0 at newWidth, so lines are read in circular order starting at
				// startCursor; copying stops as soon as expectedLines are held.
				for (int rel = 0; rel < lineCount; rel++) {
					try {
						int lineOffset = srcX * lineLength;
						for (int i = 0; i < lineLength; i++) {
							profileBuffer[collectedLines * lineLength + i] = (short)(frameBuffer[lineOffset + i] & 0xFF);
						}
						collectedLines++;
						if (collectedLines >= expectedLines) {
							break;
						}
						srcX++;
						if (srcX >= newWidth) srcX = 0;
					} catch (Exception exc) {
						break;
					}
				}

				// For each position x along a line, the loop finds which collected line holds the
				// largest value at that position.
				if (collectedLines >= expectedLines) {
					int brightnessValue = 255 - brightnessOffset;
					int polarityValue = polarity;
					try {
						short[] buffer = profileBuffer;
						int width = profileWidth;
						int height = profileHeight;
						int stride = profileStride;
						int half = height / 2;
						int prevPos = 0;
						int low = 127;
						int high = -128;
						for (int x = 0; x < width; x++) {
							int peak = 0;
							short best = 0;
							// With polarity 1 the search runs forward and the strict comparison
							// keeps the first maximum; otherwise it runs from the last line and
							// counts the peak from the end.
							if (polarityValue == 1) {
								for (int y = 0; y < height; y++) {
									short val = buffer[y * stride + x];
									if (best < val) {
										peak = y;
										best = val;
									}
								}
							} else {
								for (int y = height - 1; y >= 0; y--) {
									short val = buffer[y * stride + x];
									if (best < val) {
										peak = height - y - 1;
										best = val;
									}
								}
							}
							int pos = peak;
							// Peaks past the middle become negative: with height 100, peak 70
							// becomes -30.
							if (pos > half) pos -= height;
							// Unwrap jumps between neighbouring columns
							if (Math.abs(pos - prevPos) > 127) {
								// Example: prevPos 60 and pos -90 differ by 150, which exceeds
								// 127; since prevPos is larger, pos becomes 164.
								if (prevPos > pos) pos += 254;
								else pos -= 254;
							}
							prevPos = pos;
							if (high < pos) high = pos;
							if (low > pos) low = pos;
						}
						double avg = (low + high) / 2.0;
						// Example: low -10, high 30 and height 100 give avg 10, so 128 - 25.5 =
						// 102.5, truncated to 102.
						brightnessValue = (int)(128.0 - avg * 255.0 / height);
						if (brightnessValue < 1) brightnessValue = 1;
						if (brightnessValue > 255) brightnessValue = 255;
						// Both extremes below zero pick 1; a range straddling zero picks 1 only
						// when the negative extreme is larger, for example low -40 and high 20;
						// anything touching or above zero picks 0.
						if (low < 0 && high < 0) {
							polarityValue = 1;
						} else if (low < 0 && high > 0) {
							polarityValue = Math.abs(low) > Math.abs(high) ? 1 : 0;
						} else {
							polarityValue = 0;
						}
					} catch (Exception exc) {
					}

					// If the analysis threw, brightnessValue is still 255 - brightnessOffset, so
					// this assignment leaves the offset unchanged; with 102 it would become 153.
					if (autoBrightness) {
						brightnessOffset = androidx.activity.NumberUtils.clamp(255 - brightnessValue, 0, 255);
					}
					if (autoPolarity) {
						polarity = polarityValue == 0 ? 0 : 1;
					}
					try {
						if (listener != null) {
							final MainActivity act = (MainActivity)listener;
							if (!MainActivity.uiUpdatesSuspended) act.runOnUiThread(new ActivityTask(act, 1, 4));
						}
					} catch (Exception exc) { }

					// Clearing these ends the request, so later frames skip collection until
					// autoRangePending is set again.
					autoRangePending = false;
					collectedLines = 0;
					expectedLines = 0;
				}
			}

			// The renderer receives the whole buffer every frame, whether or not auto-range is
			// running.
			display.setPwFrameData(frameBuffer);
        } catch(Exception exc) {
            reportError("UsgProcPWImp.processFrameData", exc);
        }
	}

	public final void setDynamicRange(int dr)
	{
	    try {
	    	// Calculate range
	    	int index = CommonUtils.indexOf(this.presetValues, dr);
	    	// selectedValue only changes when dr matches one of the presets.
	    	if (index >= 0)
	    	{
	    		this.selectedValue = this.presetValues[index];
	    	}
	    	// Example: dr 40 gives index 3, so boundedValue is 400 and shadowThreshold is 255 -
	    	// 102000/783 = 255 - 130 = 125. Index 7 gives 800, which is capped to 783, so the
	    	// threshold is 0 and the table stays the identity.
	    	int boundedValue = (index * 100) + 100;
	    	if(boundedValue > 700 + 83) boundedValue = 700 + 83;
	    	int shadowThreshold = 255 - boundedValue * 255 / (700 + 83);
	    	
	    	// Create shadow table
    		for(int j=0;j<shadowThreshold;j++)
    		{
    			this.rangeLut[j] = (byte)(0);
    		}

    		// Create tone table
    		for(int j=shadowThreshold;j<256;j++)
    		{
    			int toneSpan = 255 - shadowThreshold; 
    			// Inputs from the threshold up are stretched over 0..255: with threshold 125,
    			// input 255 gives 255. The byte is read back unsigned later.
    			this.rangeLut[j] = (toneSpan != 0) ? (byte)(((j-shadowThreshold) * 255)/toneSpan) : 0;
    		}
    		
    		// The new range table only takes effect once the output maps are recomposed.
    		this.applyGammaContrastBrightnessNegative();
	    } catch(Exception exc) {
	        reportError("UsgProcPWImp.setDynamicRange",exc);
	    }
	}

	public final void applyGammaContrastBrightnessNegative() {
		try {
			int count = this.refMapR.length;
			if (count <= 0) return;
			if (count != this.gammaTable.length) {
				this.gammaTable = new int[count];
			}

			// With sliderValue fixed at 0, the slope is tan(45°), which is about 1, and the
			// intercept is 0, so only the gamma and the invert flag change the curve.
			int sliderValue = 0;
			double radians = Math.toRadians(45.0 + (45.0 * sliderValue) / 100.0);
			double slope = Math.tan(radians);

			double gammaExp = 1.0;
			int percent = this.gammaPercent;
			if (percent != 0) {
				// gammaPercent 50 gives exponent 2, so input 128 maps to 255 × (128/255)^2 ≈ 64;
				// percent 0 keeps exponent 1.
				gammaExp = 100.0 / percent;
			}

			double intercept = Math.round((255.0 * sliderValue) / 200.0);

			for (int i = 0; i < count; i++) {
				double normalized = i / 255.0;
				double value = slope * 255.0 * Math.pow(normalized, gammaExp) + intercept;
				if (this.invertFlag >= 1) {
					value = 255.0 - value;
				}
				int intensity = (int)Math.round(value);
				this.gammaTable[i] = androidx.activity.NumberUtils.clamp(intensity, 0, 255);
			}

			// Each output entry is gammaTable[refMap[rangeLut[i]]], so range, colour and then
			// gamma are applied in that order, and the float maps mirror the bytes scaled to 0..1.
			for (int i = 0; i < count; i++) {
				int idx = this.rangeLut[i] & 0xFF;
				int val = this.gammaTable[this.refMapR[idx] & 0xFF];
				this.outMapR[i] = (byte)(val & 0xFF);
				this.floatMapR[i] = val / 255.0f;

				val = this.gammaTable[this.refMapG[idx] & 0xFF];
				this.outMapG[i] = (byte)(val & 0xFF);
				this.floatMapG[i] = val / 255.0f;

				val = this.gammaTable[this.refMapB[idx] & 0xFF];
				this.outMapB[i] = (byte)(val & 0xFF);
				this.floatMapB[i] = val / 255.0f;
			}
		} catch (Exception exc) {
			reportError("UsgProcPWImp.ApplyGammaContrastBrightnessNegative", exc);
		}
	}

	/**
	 * Posts the error to the UI thread only when a listener is set; any failure while posting is
	 * swallowed, so reporting itself never throws.
	 */
	public final void reportError(String source, Exception exc) {
		try {
			if (this.listener != null) {
				final MainActivity act = (MainActivity)this.listener;
				act.runOnUiThread(new ErrorLogRunnable(source, exc, 2));
			}
		} catch (Exception inner) {
		}
	}

	public final void onGeometryChanged() {
		try {
			if (this.listener != null) {
				final MainActivity act = (MainActivity)this.listener;
				if (!MainActivity.uiUpdatesSuspended) act.runOnUiThread(new ActivityTask(act, 2, 4));
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * The same Rect instance is returned, so changes made by callers alter the width
	 * processFrameData uses.
	 */
	public final android.graphics.Rect getViewRect() {
		return this.bounds;
	}

	/**
	 * Content is zeroed but the buffer size is kept, and the next frame writes from position 0.
	 */
	public final void reset() {
		if (this.frameBuffer != null) {
			java.util.Arrays.fill(this.frameBuffer, (byte)0);
		}
		this.lineCursor = 0;
	}

	public final void setReferenceColorMap(byte[] red, byte[] green, byte[] blue) {
		try {
			// Null, empty or unequal-length maps are ignored silently, leaving the current maps in
			// place.
			if (red == null || green == null || blue == null) return;
			if (red.length <= 0 || green.length <= 0 || blue.length <= 0) return;
			int length = red.length;
			if (green.length != length || blue.length != length) return;

			this.refMapR = java.util.Arrays.copyOf(red, length);
			this.refMapG = java.util.Arrays.copyOf(green, length);
			this.refMapB = java.util.Arrays.copyOf(blue, length);
			this.outMapR = java.util.Arrays.copyOf(this.refMapR, length);
			this.outMapG = java.util.Arrays.copyOf(this.refMapG, length);
			this.outMapB = java.util.Arrays.copyOf(this.refMapB, length);
			this.applyGammaContrastBrightnessNegative();
		} catch (Exception exc) {
			reportError("UsgProcPWImp.setReferenceColorMap", exc);
		}
	}

	public final void setImageParameters(int width, int height, float updateRate, float ratioY, int totalLines) {
		// lineLength is updated even when no renderer is attached; processFrameData uses it to
		// split input into lines.
		this.lineLength = totalLines;

		UsgGlRenderer renderer = this.display;
		if (renderer != null) {
			renderer.pwViewWidth = width;
			renderer.pwViewHeight = height;
			renderer.newPwSpan = updateRate;
			renderer.pwDepth = ratioY;
			renderer.pwSampleCount = totalLines;
			renderer.updateScanConversion();
		}
	}
}
