/*
 * Catches uncaught exceptions and writes a heading and the full stack trace to both logcat and the
 * log file. It then hands off to the activity's handleCrash.
 */
package app.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public final MainActivity activity;

    public CrashHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void uncaughtException(Thread unused, Throwable e) {
        MainActivity activity = this.activity;

        // Throws NullPointerException at once, before anything is logged, if no activity was
        // supplied.
        activity.getClass();
        AppLog.writeLog(true, true, "Unhandled exception:");
        StringWriter errorWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(errorWriter));
        AppLog.writeLog(true, true, errorWriter.toString());
        activity.handleCrash();
    }
}
