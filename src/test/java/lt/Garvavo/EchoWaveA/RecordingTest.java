package lt.Garvavo.EchoWaveA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;

import app.ui.AppLog;
import standin.host.DocumentsStandin;
import standin.host.VideoEncoderStandin;

/** Recording into the cine buffer and saving it as a video; the log file; the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Each test gets an empty folder that is removed afterwards, so a log written by one test is
     * never read by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness app;

    @After
    public void close() throws Exception {
        // app stays null if the harness constructor throws, and close must not fail over that as
        // well.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void aRecordingOfAFewFramesIsSavedAsAVideoOfThoseFrames() throws Exception {
        VideoEncoderStandin.register();
        app = new AppHarness().plug(0x3445, 53);
        MainActivity activity = app.activity;
        AppHarness.waitFor(() -> activity.scanningActive && activity.bFrameData != null);
        View record = activity.findViewById(R.id.record_stop_button_id);
        record.performClick();
        // Five stored chunks show recording is under way; the button is then expected to be dark
        // red.
        AppHarness.waitFor(() -> activity.chunkSerial >= 5);
        assertEquals(activity.getColor(R.color.colorDarkRed), ((ColorDrawable) record.getBackground()).getColor());
        record.performClick();
        Thread.sleep(100); // a frame the probe thread was storing while the button was tapped
        int recorded = activity.chunkSerial;

        activity.findViewById(R.id.save_button_id).performClick();
        AppHarness.waitFor(() -> !activity.saving);
        File video = activity.videoFile;
        assertEquals(Collections.singleton(video.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
        // The video must hold one record more than framesSaved. Each record unpacks to width *
        // height * 3 / 2 bytes, the 4:2:0 frame size, e.g. 460 800 for 640 x 480.
        assertEquals(recorded, activity.framesSaved);
        // each recorded frame, then the closing frame that gives the last one its duration
        assertEquals(recorded + 1, countFrames(video, activity.outputWidth * activity.outputHeight * 3 / 2));
    }

    /** Frames in a file the encoder stand-in wrote; each must unpack to frameBytes. */
    private static int countFrames(File video, int frameBytes) throws Exception {
        // Each record is four little-endian ints (magic, frame rate, unpacked length, packed
        // length) followed by the packed bytes; a truncated file ends the loop with a
        // BufferUnderflowException.
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(video.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int frames = 0;
        while (data.hasRemaining()) {
            assertEquals(VideoEncoderStandin.MAGIC, data.getInt());
            int rate = data.getInt();
            assertTrue("frame rate " + rate, rate >= 5 && rate <= 100);
            byte[] frame = new byte[data.getInt()];
            byte[] packed = new byte[data.getInt()];
            data.get(packed);
            // Each record is inflated with its own Inflater, and end releases its native memory.
            Inflater inflater = new Inflater();
            inflater.setInput(packed);
            // inflate returns the number of bytes it wrote, so a frame that unpacks short of
            // frameBytes fails here.
            assertEquals(frameBytes, inflater.inflate(frame));
            inflater.end();
            frames++;
        }
        return frames;
    }

    /** Answers the start's folder prompt with yes and picks folder in the document picker it opens. */
    private File pickLogFolder(MainActivity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, which starts the picker checked below.
        AppHarness.idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsStandin.register(folder.getRoot())));
        return new File(folder.getRoot(), "EchoWaveA/log.txt");
    }

    @Test
    public void aLogLineIsWrittenToThePickedFolder() throws Exception {
        app = new AppHarness();
        File log = pickLogFolder(app.activity);
        AppLog.writeLog(true, false, "Second line.");
        String text = Files.readString(log.toPath());
        // Each line is a date of digits and dots, then a time of digits and colons, and ends with
        // CRLF. The first line is the app's own note of the picked folder.
        assertTrue(text, text.matches("[0-9.]+ [0-9:]+ Log folder: content://standin\\.host\\.documents/tree/root\r\n"
                + "[0-9.]+ [0-9:]+ Second line\\.\r\n"));
    }

    @Test
    public void anUncaughtExceptionWritesItsTraceAndEndsTheApp() throws Exception {
        app = new AppHarness();
        File log = pickLogFolder(app.activity);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("probe lost");
        });
        thread.start();
        // join returns only after the default handler has run, since the dying thread runs it
        // before it ends.
        thread.join();
        String text = Files.readString(log.toPath());
        assertTrue(text, text.contains(" Unhandled exception:\r\n"));
        // The trace keeps its plain LF line ends inside the log, and its first frame is this
        // test's lambda.
        assertTrue(text, text.contains("java.lang.IllegalStateException: probe lost\n\tat lt.Garvavo.EchoWaveA.RecordingTest"));
        assertTrue(app.activity.isFinishing());
        // Ending the app means both finishing the activity and killing the process, which
        // ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
