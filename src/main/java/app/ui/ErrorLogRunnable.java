/*
 * Packages a message, an exception and a kind into a Runnable whose run() passes the message and
 * exception to AppLog.logError, along with a flag computed as errorCode <= 15. The constructor
 * ignores any caller-supplied code and fixes errorCode at 5, so the flag comes out true on every
 * run.
 */
package app.ui;

/**
 * Logs an exception; the error code decides the last flag passed to the log.
 */
public final class ErrorLogRunnable implements Runnable {
    public final int kind;
    public final int errorCode;
    public final String str;
    public final Exception ex;

    public ErrorLogRunnable(String str, Exception ex, int kind) {
        this.kind = kind;
        // Fixed at 5 whatever the kind, which keeps the errorCode <= 15 test true.
        this.errorCode = 5;
        this.str = str;
        this.ex = ex;
    }

    @Override
    public final void run() {
        // Each branch, default included, makes the same call, so kind never changes what gets
        // logged.
        switch (kind) {
            case 0:
                if (true) {
                    int errorCode = this.errorCode;
                    String str = this.str;
                    Exception ex = this.ex;
                    AppLog.logError(str, ex, errorCode <= ((int)15));
                    return;
                }
            case 1:
                if (true) {
                    int errorCode = this.errorCode;
                    String str = this.str;
                    Exception ex = this.ex;
                    AppLog.logError(str, ex, errorCode <= ((int)15));
                    return;
                }
            case 2:
                if (true) {
                    int errorCode = this.errorCode;
                    String str = this.str;
                    Exception ex = this.ex;
                    AppLog.logError(str, ex, errorCode <= ((int)15));
                    return;
                }
            default:
                if (true) {
                    int errorCode = this.errorCode;
                    String str = this.str;
                    Exception ex = this.ex;
                    AppLog.logError(str, ex, errorCode <= ((int)15));
                    return;
                }
        }
    }
}
