/*
 * Declares the hooks a UsgProcM implementation reports through; UsgProcMImp calls only
 * onUsgProcMLogWriteException, and only while a callback is set.
 */
package lt.Garvavo.UsgfA;

import androidx.annotation.Keep;


@SuppressWarnings("unused")
@Keep
public interface UsgProcMCallback {
	public static final int ID_LOG_ERROR = 5;
	public static final int ID_LOG_WARNING = 10;
	public static final int ID_LOG_INFORMATION = 15;
	public static final int ID_LOG_DEBUG = 20;


	public abstract void onUsgProcMMessage(int id);

	public abstract void onUsgProcMLogWrite(String message, int logId);

	public abstract void onUsgProcMLogWriteException(String message, Exception e, int logId);
}
