/*
 * Declares processing for the M image, a time-by-depth view: setScanConversionParams fixes depth,
 * time span, gray and beam counts and display size, and processFrameData converts input bytes into
 * an output buffer. Output getters report the geometry in points and in physical units, and
 * resetFrameData clears accumulated state. UsgProcMImp implements it.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgProcM {

	public abstract void setCallback(UsgProcMCallback callback);



	public abstract void setScanConversionParams(int probeType, int imageMode,
			float depthMm, float timeS,
			int grays, int beams,
			int displayWidth, int displayHeight);


	public abstract void setRejection(int value);

	public abstract int getRejection();

	public abstract int[] getRejectionValues();


	public abstract void setContrast(int value);

	public abstract int getContrast();

	public abstract void setBrightness(int value);

	public abstract int getBrightness();

	public abstract void setGamma(int value);

	public abstract int getGamma();

	public abstract void setNegative(int value);

	public abstract int getNegative();

	public abstract void setReferenceColorMap(byte[] r, byte[] g, byte[] b);



	public abstract int getOutputProbeCenterXPt();

	public abstract int getOutputProbeCenterYPt();


	public abstract double getOutputDepthPt();


	public abstract double getOutputDepthMm();


	public abstract double getOutputTimePt();


	public abstract double getOutputTimeS();


	/**
	 * In UsgProcMImp, X is points per second and Y is points per millimetre.
	 */
	public abstract double getOutputResolutionX();

	public abstract double getOutputResolutionY();




	public abstract void processFrameData(byte[] inData, byte[] outData);


	public abstract void resetFrameData();
}
