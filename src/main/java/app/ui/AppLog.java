/*
 * Appends timestamped lines to a log.txt under an EchoWaveA folder, and deletes that file once it
 * grows past 512000 bytes. On API level 29 and below it uses a plain File in the public Documents
 * directory. Above that it goes through the static logStorage handle and document Uris, using
 * DocumentsContract and the content resolver. logStorage must be set before the newer path can
 * find or create anything; while it is null, writes and trims there do nothing. logError sends
 * exception details into writeLog, and exceptions inside logging are printed rather than thrown to
 * callers.
 */
package app.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import lt.Garvavo.EchoWaveA.MainActivity;

public final class AppLog {

    /**
     * Root handle for the newer storage path; trimLog and writeLog read it only when SDK_INT is
     * above 29.
     */
    public static o0.a_2 logStorage;

    public static void trimLog() {
        try {
            if (Build.VERSION.SDK_INT <= 29) {
                File logDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/EchoWaveA/");
                File logFile = new File(logDirectory.getAbsolutePath(), "log.txt");
                if (logFile.exists()) {
                    // The whole file is deleted rather than truncated, so the next writeLog starts
                    // a fresh log.
                    if (logFile.length() > 512000L) {
                        logFile.delete();
                    }
                } else {
                    return;
                }
            } else {
                o0.a_2 logDir = logStorage;
                o0.a_2 oLog = null;
                // Calls c with "EchoWaveA" and then with "log.txt" on the result; a null at either
                // step leaves oLog null, and nothing is trimmed.
                if (logDir != null) {
                    logDir = logDir.c("EchoWaveA");
                    if (logDir != null) {
                        logDir = logDir.c("log.txt");
                    }
                }
                oLog = logDir;
                if (oLog != null) {
                    // The size check needs b() to be true and e() above 512000; the cast to o0.c
                    // gives field a, which supplies the content resolver, and field b, which is
                    // the document Uri.
                    if (oLog.b() && oLog.e() > 512000L) {
                        o0.c logData = (o0.c) oLog;
                        try {
                            // A failed delete is ignored, and the oversized document stays until a
                            // later trim succeeds.
                            DocumentsContract.deleteDocument(logData.a.getContentResolver(), logData.b);
                        } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            // logError ends up in writeLog, so a failure while trimming still tries to append to
            // the same log.
            AppLog.logError("AppLog.LogDelete:", e, true);
        }
    }

    public static void writeLog(boolean doLog, boolean doDebug, String message) {
        try {
            Calendar now = Calendar.getInstance();
            // The formatter is built per call, so concurrent callers never share one
            // SimpleDateFormat, which is not thread-safe; each entry is the date and time, a
            // space, the message, then CRLF.
            DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            String logEntry = dateFormat.format(now.getTime()) + " " + message + "\r\n";
            if (doDebug) {
                Log.d("EchoWaveA", logEntry);
            }
            if (doLog) {
                if (Build.VERSION.SDK_INT <= 29) {
                    File logDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/EchoWaveA/");
                    // mkdirs runs on every write so the folder reappears if it was removed; its
                    // result is ignored, and if creation failed the open below fails into the
                    // catch.
                    logDirectory.mkdirs();
                    String logFile = new File(logDirectory.getAbsolutePath(), "log.txt").getAbsolutePath();
                    // Append mode keeps earlier entries; getBytes uses the platform default
                    // charset.
                    try (FileOutputStream output = new FileOutputStream(logFile, true/*Append data*/)) {
                        output.write(logEntry.getBytes());
                        output.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    o0.a_2 logDir = logStorage;
                    o0.a_2 oLog = null;
                    if (logDir != null) {
                        logDir = logDir.c("EchoWaveA");
                        if (logDir != null) {
                            logDir = logDir.c("log.txt");
                        }
                    }
                    oLog = logDir;
                    // When c yields no log.txt or b() is false, the block below starts again from
                    // logStorage and calls a("EchoWaveA") if c("EchoWaveA") returns null. It then
                    // creates a new text/plain document named log.txt in that folder.
                    boolean logRequired = (oLog != null && oLog.b());
                    if (!logRequired) {
                        logDir = logStorage;
                        oLog = null;
                        if (logDir != null) {
                            logDir = logDir.c("EchoWaveA");
                            if (logDir == null) {
                                logDir = logStorage.a("EchoWaveA");
                            }
                        }
                        oLog = logDir;
                        if (oLog != null) {
                            logDir = oLog;
                            Uri uri = null;
                            o0.c dir = (o0.c) logDir;
                            try {
                                // If this throws or returns null, oLog stays null and the entry
                                // goes only to logcat, and only when doDebug is set.
                                uri = DocumentsContract.createDocument(dir.a.getContentResolver(), dir.b, "text/plain", "log.txt");
                            } catch (Exception ignored) {}
                            oLog = (uri != null) ? new o0.c(dir.a, uri) : null;
                        }
                    }
                    if (oLog != null) {
                        logDir = oLog;
                        try {
                            o0.c logData = (o0.c) logDir;
                            Uri docUri = logData.b;
                            // Mode "wa" opens the document for appending; the resolver comes from
                            // MainActivity.instance, so that static must be set before logging on
                            // this path.
                            OutputStream logStream = MainActivity.instance.getContentResolver().openOutputStream(docUri, "wa");
                            if (logStream != null) {
                                logStream.write(logEntry.getBytes());
                                logStream.flush();
                                logStream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logError(String place, Exception e, boolean log) {
        try {
            Log.d("EchoWaveA", place);
            e.printStackTrace();
            String errMess = e.getMessage();
            if (errMess != null) {
                // The place and message lines are written only when getMessage is non-null, but
                // the stack trace below is written in every case. doDebug is false, so none of
                // these lines go to logcat beyond the Log.d above.
                AppLog.writeLog(log, false, place);
                AppLog.writeLog(log, false, errMess);
            }
            StringWriter errorWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(errorWriter));
            AppLog.writeLog(log, false, errorWriter.toString());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
