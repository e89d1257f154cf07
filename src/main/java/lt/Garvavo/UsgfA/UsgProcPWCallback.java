/*
 * Declares the hooks a UsgProcPW implementation reports through, with log ids 5 (error) to 20
 * (debug) and one message id, 1, for the baseline/invert auto-adjust.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgProcPWCallback { 
	public static final int ID_LOG_ERROR = 5;
	public static final int ID_LOG_WARNING = 10;
	public static final int ID_LOG_INFORMATION = 15;
	public static final int ID_LOG_DEBUG = 20;

	public static final int ID_USG_PROC_PW_MESSAGE_BASELINE_INVERT_AUTO_ADJUSTED = 1;
	

	public abstract void onUsgProcPWMessage(int id);

	public abstract void onUsgProcPWLogWrite(String message, int logId);

	public abstract void onUsgProcPWLogWriteException(String message, Exception e, int logId);

}
