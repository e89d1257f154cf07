/*
 * Declares the acquisition settings contract: getters for integer tables and scalar values,
 * setters for the matching parameters, and calls to start, stop, calibrate, reset and flush. No
 * behavior is defined here; implementations decide how values are stored and applied.
 */
package app.render;

public interface UsgSettings {

    public abstract int[] getColorTable();

	public abstract int[] getSampleTable();

	public abstract int[] getBeamTable();

	public abstract int[] getGainTable();

	public abstract int getLineCount();
	
	public abstract int getRxDelay();
	
	public abstract int getPulseCount();
	
	public abstract int getAveragingCount();
	
	/**
	 * The only non-int getter here returns a double, while setTimeGain takes an int.
	 */
	public abstract double getTimeGainValue();

	public abstract int[] getBeamIndexTable();

	public abstract int[] getFocusTable();

	public abstract int[] getDelayTable();

	public abstract int[] getSteeringValues();	

	public abstract int[] getSteeringTable();	
	
	public abstract int getDepthIndex();
	
	public abstract int getPulseWidth();
		
	public abstract int[] getApertureTable();
	
	public abstract int getFocusCount();
	
	public abstract int[] getDelayValues();
	
	public abstract int getFilterIndex();
	
	public abstract int getSmoothing();
	
	public abstract int getCompression();
	
	public abstract int getPersistence();
	
	public abstract int getApodizationValue();

	public abstract int[] getApodizationTable();

	public abstract int getThreshold();
	
	public abstract int[] getPersistenceTable();

	public abstract int getFrameCount();

	public abstract void startAcquisition();
	
	public abstract void stopAcquisition();
	
	public abstract void setRxDelay(int time);
	
	public abstract void setPulseCount(int mode);
	
	/**
	 * Paired with getAveragingCount, although the getter and setter names differ.
	 */
	public abstract void setAveraging(int value);  
	
	public abstract void setTimeGain(int value);
	
	public abstract void setFilterIndex(int ftype);
	
	public abstract void setSmoothing(int frms);
	
	public abstract void setCompression(int cfrms);

	public abstract void setPersistence(int iterm);
	
	public abstract void calibrate();
	
	public abstract void resetCounters();
	
	public abstract void setPulseWidth(int wf);
	
	public abstract void setThreshold(int value);
	
	public abstract void setApodization(int value);
	
	public abstract void setSteering(int value);
	
	/**
	 * setTxVoltage has no matching getter in this interface.
	 */
	public abstract void setTxVoltage(int value);
 
	public abstract void setBeamIndex(int kd);
	 
	public abstract void reset();
	
	public abstract int getBeamIndex();
	
	public abstract int getBeamWidth();
	
	public abstract void setAperture(int value);  
	  
	public abstract void flush();
}
