/*
 * Declares settings for the M scan mode: sweep time and line position each as getter,
 * allowed-values list and setter, plus a setter-only sweep width.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgDeviceMMode {

	public abstract int getMSweepTime();

	public abstract int[] getMSweepTimeValues();

	public abstract void setMSweepWidth(int ms);

	public abstract void setMSweepTime(int s);

	public abstract int getMLinePosition();

	public abstract int[] getMLinePositionValues();

	public abstract void setMLinePosition(int value);

}
