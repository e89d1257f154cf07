/*
 * Declares image frame processing. setScanConversionParams fixes beam and gray counts, probe type,
 * angle span, depth and image and display sizes; processFrameData turns an input byte frame into
 * an output buffer; the output getters report probe centre, depth and resolution. Rejection,
 * enhancement, averaging and speckle reduction come with allowed-values lists, while contrast,
 * brightness, gamma, negative and flip are plain get/set pairs. UsgProcCallback declares the
 * message and log hooks.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgProc {


	public abstract void setCallback(UsgProcCallback callback);



	/**
	 * Argument order differs from UsgProcM.setScanConversionParams, which starts with probeType
	 * and takes a time span instead of angles.
	 */
	public abstract void setScanConversionParams(int beams, int grays, int probeType,
												 float startAngle, float stopAngle, float depthMm,
												 int imageWidth, int imageHeight,
												 int displayWidth, int displayHeight,
												 int imageMode);


	public abstract void setRejection(int value);

	public abstract int getRejection();

	public abstract int[] getRejectionValues();


	public abstract void setImageEnhancement(int value);

	public abstract int getImageEnhancement();

	public abstract int[] getImageEnhancementValues();


	public abstract void setFrameAveraging(int value);

	public abstract int getFrameAveraging();

	public abstract int[] getFrameAveragingValues();


	public abstract void setSpeckleReduction(int value);

	public abstract int getSpeckleReduction();

	public abstract int[] getSpeckleReductionValues();


	public abstract void setContrast(int value);

	public abstract int getContrast();

	public abstract void setBrightness(int value);

	public abstract int getBrightness();

	public abstract void setGamma(int value);

	public abstract int getGamma();

	public abstract void setNegative(int value);

	public abstract int getNegative();

	public abstract void setReferenceColorMap(byte[] red, byte[] green, byte[] blue);


	public abstract void setHorizontalFlip(int value);

	public abstract int getHorizontalFlip();



	public abstract int getOutputProbeCenterXPt();

	public abstract int getOutputProbeCenterYPt();

	public abstract double getOutputDepthPt();

	public abstract double getOutputDepthMm();


	public abstract double getOutputResolutionPtPerMm();





	
	public abstract void processFrameData(byte[] inData, byte[] outData);

	/**
	 * Resets only the frame averaging state; unlike the M and PW processors there is no
	 * resetFrameData here.
	 */
	public abstract void resetFrameAveraging();


	public abstract int BModeOptimizeMicrUs_getRequiredDepth(int depthCode);

	public abstract int BModeOptimizeMicrUs_getDynamicRange();

	public abstract void BModeOptimizeMicrUs_setDynamicRange(int value);

	public abstract int BModeOptimizeMicrUs_getGain();

	public abstract void BModeOptimizeMicrUs_setGain(int value);

	public abstract int[] BModeOptimizeMicrUs_getTgc();

	public abstract void BModeOptimizeMicrUs_setTgc(int[] array);

	public abstract int BModeOptimizeMicrUs_getBrightnessMin();

	public abstract int BModeOptimizeMicrUs_getBrightnessMax();

	public abstract int BModeOptimizeMicrUs_getBrightness(int index);

	public abstract void BModeOptimizeMicrUs_setBrightness(int index, int value);


	/**
	 * Takes the frame with its beam and gray counts and from/to beam and gray bounds, and returns
	 * an int result.
	 */
	public abstract int BModeOptimizeMicrUs(byte[] frame, int beams, int grays, int M_fromBeam, int M_toBeam, int M_fromGray, int M_toGray);

	/**
	 * Each of the four getters takes an index n and returns a float array of one coordinate.
	 */
	public abstract float[] getBeamPt1XArr(int n);

	public abstract float[] getBeamPt1YArr(int n);

	public abstract float[] getBeamPt2XArr(int n);

	public abstract float[] getBeamPt2YArr(int n);
}
