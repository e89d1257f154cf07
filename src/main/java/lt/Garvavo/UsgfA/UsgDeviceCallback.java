/*
 * Declares the hooks a device implementation reports through: numbered messages, log lines with or
 * without an exception, raw frame bytes tagged with a frame type and status, and probe changes.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface  UsgDeviceCallback {

	public static final int ID_USG_DEVICE_MESSAGE_INITIALIZE_FINISHED = 1;

	public static final int ID_USG_DEVICE_MESSAGE_B_POWER_CHANGED = 2;

	public static final int ID_USG_DEVICE_MESSAGE_PW_POWER_CHANGED = 3;
	public static final int ID_USG_DEVICE_MESSAGE_PW_PRF_CHANGED = 4;
	public static final int ID_USG_DEVICE_MESSAGE_PW_SAMPLE_VOLUME_POSITION_CHANGED = 5;
	public static final int ID_USG_DEVICE_MESSAGE_PW_PRF_AUTO_ADJUSTED = 6;

	/**
	 * Frame types reuse the UsgDevice scan-mode bit values for B (1), M (2) and PW (4), and add a
	 * PW audio bit (8).
	 */
	public static final int ID_FRAME_TYPE_B = 0x00000001;
	public static final int ID_FRAME_TYPE_M = 0x00000002;
	public static final int ID_FRAME_TYPE_PW = 0x00000004;
	public static final int ID_FRAME_TYPE_PW_AUDIO = 0x00000008;

	/**
	 * Log ids step by 5 from error (5) to debug (20).
	 */
	public static final int ID_LOG_ERROR = 5;
	public static final int ID_LOG_WARNING = 10;
	public static final int ID_LOG_INFORMATION = 15;
	public static final int ID_LOG_DEBUG = 20;


	public abstract void onUsgDeviceMessage(int id);

	public abstract void onUsgDeviceLogWrite(String message, int logId);

	public abstract void onUsgDeviceLogWriteException(String message, Exception e, int logId);

	public abstract void onUsgDeviceNewFrame(byte[] frameData, int frameType, int frameStatus);

	public abstract void onUsgDeviceProbeChanged(int probeType, int probeCode);
}
