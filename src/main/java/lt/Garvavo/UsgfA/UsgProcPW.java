/*
 * Declares processing for PW frames: setScanConversionParams fixes rows, columns, depth, time
 * span, display size, image mode and a space-under value, and processFrameData converts input
 * bytes into an output buffer. Display controls come as setters and getters, some with
 * allowed-values lists. Output getters report time and velocity in points and physical units.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep

public interface UsgProcPW {

	public abstract void setCallback(UsgProcPWCallback callback);

	/**
	 * Unlike the UsgProc and UsgProcM versions, this takes rows and columns rather than beams and
	 * grays, and adds a trailing spaceUnder.
	 */
	public abstract void setScanConversionParams(int rows, int columns, float depthMm, float timeS, int displayWidth, int displayHeight, int imageMode, int spaceUnder);

	public abstract void setReferenceColorMap(byte[] r, byte[] g, byte[] b);



	/**
	 * Takes two independent flags; UsgProcPWCallback declares a baseline/invert auto-adjusted
	 * message id of matching name.
	 */
	public abstract void BaselineInvertAutoAdjust(boolean baselineAutoAdjust, boolean invertAutoAdjust);

	public abstract void setCorrectionAngle(int value);

	public abstract void setDynamicRange(int value);


	public abstract void setNegative(int value);

	public abstract void setInvert(int value);

	public abstract void setBrightness(int value);

	public abstract void setContrast(int value);

	public abstract void setGamma(int value);

	public abstract int getCorrectionAngle();

	public abstract int[] getCorrectionAngleValues();

	public abstract int getBaseline();


	public abstract int[] getBaselineValues();

	public abstract int getDynamicRange();

	public abstract int[] getDynamicRangeValues();

	public abstract int getNegative();

	public abstract int getInvert();

	public abstract int getBrightness();

	public abstract int getContrast();

	public abstract int getGamma();


	public abstract void setBaseline(int value);

	public abstract double getOutputProbeCenterXPt();

	public abstract double getOutputProbeCenterYPt();

	public abstract double getOutputTimePt();

	public abstract double getOutputTimeS();

	public abstract double getOutputVelocityPt();

	public abstract double getOutputVelocityCmS();

	public abstract double getOutputResolutionX();


	public abstract double getOutputResolutionY();



	public abstract void processFrameData(byte[] bytesIn, byte[] bytesOut);


	public abstract void resetFrameData();

}
