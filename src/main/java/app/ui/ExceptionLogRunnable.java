/*
 * Holds an exception and a message and, when run, hands them to AppLog.logError with a flag that
 * is true, because errorCode is fixed at 5, which is at most 15.
 */
package app.ui;

/** Logs an exception with a fixed error code. */
public final class ExceptionLogRunnable implements Runnable {
    public final int errorCode;
    public final String str;
    public final Exception ex;

    public ExceptionLogRunnable(Exception ex, String str) {
        this.errorCode = 5;
        this.str = str;
        this.ex = ex;
    }

    @Override
    public final void run() {
        int errorCode = this.errorCode;
        String str = this.str;
        Exception ex = this.ex;
        AppLog.logError(str, ex, errorCode <= 15);
    }
}
