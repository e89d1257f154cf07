/*
 * Declares the hooks a UsgProc implementation reports through: numbered messages and log lines
 * with or without an exception, using log ids 5 (error) to 20 (debug).
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public interface UsgProcCallback {
	public static final int ID_LOG_ERROR = 5;
	public static final int ID_LOG_WARNING = 10;
	public static final int ID_LOG_INFORMATION = 15;
	public static final int ID_LOG_DEBUG = 20;


	public abstract void onUsgProcMessage(int id);

	public abstract void onUsgProcLogWrite(String message, int logId);

	public abstract void onUsgProcLogWriteException(String message, Exception e, int logId);

}
