/*
 * Gain, mode and offset setters, gain and mode getters, and red and green table getters.
 */
package app.render;

public interface ImageControls {

	public abstract void setGain(int value);
	
	public abstract void setMode(int mode);
	
	public abstract void setOffset(int value);
	
	public  abstract int[] getRedTable();

	public abstract int getGain(); 

	public abstract int[] getGreenTable();

	public abstract int getMode(); 
}
