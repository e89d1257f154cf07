/*
 * Declares the control surface for a USB-attached imaging device, built around the Android
 * UsbDevice passed to initialize and dropped by release. It covers identity queries, freeze/run
 * control, probe information and a generic id-keyed setParam/getParam pair with per-frame-type
 * overloads. Many imaging settings come as a getter, a getXValues list of allowed values and a
 * setter. The UsgDeviceCallback passed to setCallback declares the message, log, frame and
 * probe-change hooks.
 */
package lt.Garvavo.UsgfA;

import android.hardware.usb.UsbDevice;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgDevice {
	/**
	 * Probe type ids are plain enumerated values, not bit flags like the scan modes.
	 */
	public static final int ID_PROBE_TYPE_CONVEX = 0;
	public static final int ID_PROBE_TYPE_LINEAR = 1;
	public static final int ID_PROBE_TYPE_UNKNOWN = -1;

	/**
	 * Scan modes are bit flags, so combined modes are ORs: BM is 1|2 = 3 and BPW is 1|4 = 5.
	 * UNKNOWN is -1, which has every bit set, so compare it by equality rather than by masking.
	 */
	public static final int ID_SCAN_MODE_UNKNOWN = -1;
	public static final int ID_SCAN_MODE_B = 0x00000001;
	public static final int ID_SCAN_MODE_M = 0x00000002;
	public static final int ID_SCAN_MODE_BM =
			ID_SCAN_MODE_B | ID_SCAN_MODE_M;
	public static final int ID_SCAN_MODE_PW = 0x00000004;
	public static final int ID_SCAN_MODE_BPW =
			ID_SCAN_MODE_B | ID_SCAN_MODE_PW;

	/**
	 * Parameter ids for setParam/getParam are 0x64, 0x65 and 0x66, that is 100 to 102.
	 */
	public static final int ID_PARAM_TEMPERATURE_OPTIMIZATION_MODE = 0x0064;
	public static final int ID_PARAM_ON_FREEZE_POWER_SAVING_MODE = 0x0065;
	public static final int ID_PARAM_SWAP_BEAMS_ORDER = 0x0066;

	/**
	 * Negative sentinel, far outside the parameter id range and the -1 unknown values.
	 */
	public static final int ID_PARAM_VALUE_UNSUPPORTED = -999999;



	public abstract void initialize(UsbDevice device);

	public abstract void release();

	public abstract UsbDevice getDevice();


	public abstract void setCallback(UsgDeviceCallback callback);


	public abstract int getDeviceVid();

	public abstract int getDevicePid();

	public abstract String getDeviceName();

	public abstract int getDeviceCode();


	public abstract void doFreezeRun(boolean run);

	public abstract boolean isFreeze();

	public abstract void setPreferredFrameRate(int value);

	/**
	 * The two overloads differ only in the extra frameType argument.
	 */
	public abstract void setParam(int id, int value);

	public abstract int getParam(int id);

	public abstract void setParam(int id, int frameType, int value);

	public abstract int getParam(int id, int frameType);

	public abstract int getPointsPerBeam();


	public abstract int getProbeCode(boolean doPhysicalCheck);

	public abstract String getProbeSerialNumber();

	public abstract int getProbeTypeId();

	public abstract double getProbeElementsDistMm();

	public abstract double getProbeElementsAngleDeg();

	public abstract int getProbeElementsNum();


	public abstract float getDepthPadMm(float distance);

	public abstract int getProgrammedFrameRate();

	public abstract String getProbeNameByCode(int code);


	public abstract boolean isScanModeSupported(int scanMode);



	public abstract int getTgcKeyPointsCount();

	public abstract int getTgc(int n);

	public abstract int[] getTgcValues();

	public abstract int[] getTgcArr();

	public abstract void setTgc(int n, int value);

	public abstract void setTgcArr(int[] arr);


	public abstract int getFrequency();

	public abstract int[] getFrequencyValues();

	public abstract void setFrequency(int value);

	public abstract int getLinesDensity();

	public abstract int getLinesDensityNumBeams();

	public abstract int[] getLinesDensityValues();

	public abstract void setLinesDensity(int value);

	public abstract int getPower();

	public abstract int[] getPowerValues();

	public abstract void setPower(int value);

	public abstract int getGain();

	public abstract int[] getGainValues();

	public abstract void setGain(int value);

	public abstract int getDynamicRange();

	public abstract int[] getDynamicRangeValues();

	public abstract void setDynamicRange(int value);

	public abstract int getFocus();

	public abstract int[] getFocusValues();

	public abstract void setFocus(int value);

	public abstract int getDepth();

	public abstract double getDepthExact();

	public abstract int[] getDepthValues();

	public abstract void setDepth(int value);

	public abstract int getViewArea();

	public abstract int[] getViewAreaValues();

	public abstract void setViewArea(int value);


	public abstract int getScanMode();

	public abstract void setScanMode(int scanMode);


}
