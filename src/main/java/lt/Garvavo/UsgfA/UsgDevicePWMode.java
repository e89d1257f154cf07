/*
 * Declares the PW-mode controls of a device. Most settings follow the getter, getXValues list and
 * setter pattern; spectral averaging has no values list, sweep width is setter-only, and the
 * phantom sample-volume values and PRF velocity are read-only. Audio playback has its own group:
 * an initialize/destroy pair and a volume set against a float minimum and maximum rather than a
 * list.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgDevicePWMode {

	public abstract float AudioPlaybackVolumeGetMin();

	public abstract float AudioPlaybackVolumeGetMax();

	public abstract void AudioPlaybackVolumeSet(float volume);

	public abstract void AudioPlaybackInitialize();

	public abstract void AudioPlaybackDestroy();


	/**
	 * Mute on takes a duration in milliseconds; mute off takes no argument.
	 */
	public abstract void setPWSoundMuteOn(int msec);

	public abstract void setPWSoundMuteOff();


	public abstract int getPWGain();

	public abstract int[] getPWGainValues();

	public abstract void setPWGain(int value);

	public abstract int getPWPower();

	public abstract int[] getPWPowerValues();

	public abstract void setPWPower(int value);

	public abstract int getPWFrequency();

	public abstract int[] getPWFrequencyValues();

	public abstract void setPWFrequency(int value);

	public abstract int getPWPRF();

	public abstract int[] getPWPRFValues();

	public abstract void setPWPRF(int value);

	public abstract int getPWScale();

	public abstract int[] getPWScaleValues();

	public abstract void setPWScale(int value);

	public abstract int getPWWallFilter();

	public abstract int[] getPWWallFilterValues();

	public abstract void setPWWallFilter(int value);

	public abstract int getPWSweepTime();

	public abstract int[] getPWSweepTimeValues();

	public abstract void setPWSweepTime(int value);

	public abstract void setPWSweepWidth(int value);

	public abstract int getPWSteeringAngle();

	public abstract int[] getPWSteeringAngleValues();

	public abstract void setPWSteeringAngle(int value);

	public abstract int getPWSoundVolume();

	public abstract int[] getPWSoundVolumeValues();

	public abstract void setPWSoundVolume(int value);


	/**
	 * Line position, sample-volume position and sample-volume size each have their own
	 * allowed-values list.
	 */
	public abstract int getPWLinePosition();

	public abstract int[] getPWLinePositionValues();

	public abstract void setPWLinePosition(int value);

	public abstract int getPWSampleVolumePosition();

	public abstract int[] getPWSampleVolumePositionValues();

	public abstract void setPWSampleVolumePosition(int value);

	public abstract int getPWSampleVolumeSize();

	public abstract int[] getPWSampleVolumeSizeValues();

	public abstract void setPWSampleVolumeSize(int value);

	/**
	 * Sets size and position in one call, beside the separate setters for each.
	 */
	public abstract void setPWSampleVolumeSizeAndPosition(int size, int position);

	public abstract int getPWSmoothing();

	public abstract int[] getPWSmoothingValues();

	public abstract void setPWSmoothing(int value);

	public abstract int getPWSpectralAveraging();

	public abstract void setPWSpectralAveraging(int value);


	/**
	 * Takes no argument and returns nothing; UsgDeviceCallback declares a PW PRF auto-adjusted
	 * message id of matching name.
	 */
	public abstract void PWPRFAutoAdjust();

	public abstract int getPWAudioLength();

	public abstract int getPWPhantomSampleVolumePosition();

	public abstract int getPWPhantomSampleVolumeSize();

	public abstract int getPointsPerBeamGrayPW();

	public abstract double getPWPRFVelocity();
}
