/*
 * Drives the scan screen's SceneGraph fragment through the methods its engine calls, and checks
 * the screens, intents and dialogs that result: links and video, downloads saved to the device,
 * snapshots and GIFs shared behind an age check, calendar and contact inserts, text editing, the
 * toolbar, the how-to pages and the file downloader. The TestDevice rule readies the device before
 * each test and pauses every screen started through it afterwards. Most tests call engine() first,
 * because it sets the scan field that every later next(scan) reads. Downloads come from a loopback
 * HttpServer that each test stops in a finally block. Background work is awaited with waitFor,
 * which keeps running the main looper, or with latches.
 */
package com.talnelix;

import static hk.com.zalnotro.TestDevice.latestDialog;
import static hk.com.zalnotro.TestDevice.next;
import static hk.com.zalnotro.TestDevice.start;
import static hk.com.zalnotro.TestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.talnelix.AndroidSceneGraph.HowToUseActivity;
import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import hk.com.zalnotro.TestDevice;
import hk.com.zalnotro.easter.eggHunt2014.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import standin.NativeEngine;

/**
 * Native graphics make Bitmap encoding and decoding produce real pixels, which snapshot() reads
 * back and the GIF check measures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkScreensTest {

    /**
     * Before each test this resets NativeEngine, prepares the device and registers the
     * MediaScanner provider; after each test it pauses the screens opened by start or open.
     */
    @Rule
    public final TestDevice device = new TestDevice();

    /**
     * Used for system services and the cache folder that the frame and download files are written
     * to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until engine() runs, so any next(scan) must come after it.
     */
    private SceneGraphActivity scan;

    /** Opens the scan screen; the engine calls back into its fragment. */
    private SceneGraph engine() {
        // Creates, starts and resumes the screen, and records it so the rule pauses it after the
        // test.
        scan = start(SceneGraphActivity.class, null);
        // The cast throws if erFragmentContainer holds another kind of fragment, as it can once a
        // test replaces it.
        return (SceneGraph) scan.getSupportFragmentManager().findFragmentById(R.id.erFragmentContainer);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock, so posted dialog
        // and view changes happen before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Today's date moved back by years and then forward by daysLater; yearsAgo(13, 1) is a birth
     * date whose 13th birthday is tomorrow, so that person is still 12.
     */
    private static Calendar yearsAgo(int years, int daysLater) {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -years);
        born.add(Calendar.DATE, daysLater);
        return born;
    }

    /** Answers the age check dialog with a date of birth and where the user lives. */
    private static void answerAgeCheck(AlertDialog dialog, Calendar born, boolean inTheUS) {
        DatePicker picker = dialog.findViewById(R.id.erAgeDatePicker);
        // Calendar and DatePicker both count months from zero, so the month passes through
        // unchanged.
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DATE));
        ((RadioButton) dialog.findViewById(inTheUS ? R.id.erAgeIsUS : R.id.radiononus)).setChecked(true);
        // Confirming runs the check; idling afterwards lets any dialog it posts show before the
        // caller reads latestDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void launchUrlOpensLinksVideosSavesAndClosesThePackage() {
        SceneGraph engine = engine();
        // Type 1 opens the link as a plain ACTION_VIEW of the URL.
        engine.launchUrl(1, "http://localhost/page");
        Intent view = next(scan);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost/page"), view.getData());
        // Type 2 passes the URL to VideoDisplay unchanged.
        engine.launchUrl(2, "http://localhost/clip.mp4");
        assertEquals("http://localhost/clip.mp4", next(scan).getStringExtra(VideoDisplay.BUNDLE_VIDEO_URL));
        // Type 6 also opens VideoDisplay, but with "/streaming.mp4" appended to the URL.
        engine.launchUrl(6, "http://localhost/live");
        Intent stream = next(scan);
        assertEquals(VideoDisplay.class.getName(), stream.getComponent().getClassName());
        assertEquals("http://localhost/live/streaming.mp4", stream.getStringExtra(VideoDisplay.BUNDLE_VIDEO_URL));
        // Type 5 sends the URL to SaveToDevice instead of opening it.
        engine.launchUrl(5, "http://localhost/picture.png");
        Intent save = next(scan);
        assertEquals(SaveToDevice.class.getName(), save.getComponent().getClassName());
        assertEquals("http://localhost/picture.png", save.getStringExtra(SaveToDevice.EXTRA_URL));

        // Type 3 closes the screen only when the text is "closepackage"; any other text leaves it
        // running.
        engine.launchUrl(3, "other");
        assertFalse(scan.isFinishing());
        engine.launchUrl(3, "closepackage");
        assertTrue(scan.isFinishing());
        // Closing also clears the engine's resources, which NativeEngine records in its calls
        // list.
        assertTrue(NativeEngine.calls.contains("clearResources"));
    }

    @Test
    public void theVideoScreenPlaysTheUrlAndDropsItsSpinnerOncePrepared() {
        VideoDisplay video = start(VideoDisplay.class, new Intent().putExtra(VideoDisplay.BUNDLE_VIDEO_URL, "http://localhost/clip.mp4"));
        VideoView player = video.findViewById(R.id.erVideoView);
        assertEquals("http://localhost/clip.mp4", shadowOf(player).getVideoURIString());
        // START before any prepare callback means playback is requested as soon as the screen is
        // set up.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        // Fires the listener by hand with a null player; only the spinner's visibility is checked
        // afterwards.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, video.findViewById(R.id.erVideoProgress).getVisibility());
    }

    @Test
    public void saveToDeviceSavesTheFileAndSaysSoAfterTheScan() throws Exception {
        // The bytes are never decoded, so any content works; the saved file only has to match them
        // byte for byte.
        byte[] picture = "not really a picture".getBytes();
        // Starts with no permits, so the slow response stalls halfway until the test releases it.
        Semaphore rest = new Semaphore(0);
        HttpServer http = TestDevice.serve(exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.jpg");
            boolean found = slow || exchange.getRequestURI().getPath().equals("/picture.png");
            // The slow path declares twice the body length, so after its first half the client is
            // at 50%; a missing path gets 404 and -1, which means no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? picture.length * (slow ? 2 : 1) : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? picture : new byte[0]);
                if (slow) {
                    out.flush();
                    // Blocks this handler thread, not the test thread, until the screen has been
                    // backed out of.
                    rest.acquireUninterruptibly();
                    out.write(picture);
                }
            }
        });
        try {
            // back while downloading: the finished screen shows no dialog
            SaveToDevice left = start(SaveToDevice.class, new Intent().putExtra(SaveToDevice.EXTRA_URL, TestDevice.url(http, "/slow.jpg")));
            // 50 means exactly the first of the two equal halves has arrived.
            waitFor(() -> ((ProgressBar) left.findViewById(R.id.erSaveProgress)).getProgress() == 50);
            left.onBackPressed();
            // Lets the download finish only after the screen is gone, so any result it posts
            // arrives at a closed screen.
            rest.release();
            // About one second (50 × 20 ms) of running the looper gives the late result time to
            // show a dialog if it were going to.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                idle();
            }
            // Null only because this test has shown no dialog before this point.
            assertNull(latestDialog());

            // A download that completes normally ends with the "Saved!" dialog.
            SaveToDevice save = start(SaveToDevice.class, new Intent().putExtra(SaveToDevice.EXTRA_URL, TestDevice.url(http, "/picture.png")));
            waitFor(() -> latestDialog() != null);
            assertEquals("Saved!", shadowOf(latestDialog()).getTitle().toString());
            // The .png filter picks out only this download, because the slow one ended in .jpg;
            // saved[0] needs at least one match.
            File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
            assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
            // The negative button closes the screen.
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(save.isFinishing());

            // A 404 gives the "Unable to Download" dialog, which offers Retry on its positive
            // button.
            start(SaveToDevice.class, new Intent().putExtra(SaveToDevice.EXTRA_URL, TestDevice.url(http, "/missing.png")));
            waitFor(() -> "Unable to Download".equals(shadowOf(latestDialog()).getTitle().toString()));
            assertEquals("Retry", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            // Zero means the server stops at once, without waiting for open exchanges.
            http.stop(0);
        }
        // Runs after the server has stopped: a malformed URL is rejected during setup, so the
        // dialog is there without waiting.
        start(SaveToDevice.class, new Intent().putExtra(SaveToDevice.EXTRA_URL, "not a url"));
        assertEquals("Invalid URL", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void aSnapshotIsSavedThroughTheScannerAndSharedOnlyAfterTheAgeCheck() throws Exception {
        SceneGraph engine = engine();
        // Eight bytes make a 2x1 image at four bytes per pixel, with orientation 1, which keeps
        // the image as it is (see snapshotsAreTurnedByTheirOrientation).
        engine.saveSnapshot(new byte[8], 2, 1, 1, "Subject", "Message", true, false);
        Intent discarded = next(scan);
        File unsaved = new File(discarded.getStringExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME));
        // Backing out of the share screen without saving deletes the temporary snapshot file named
        // in the intent.
        TestDevice.<SnapshotShareActivity>open(discarded).onBackPressed();
        assertFalse(unsaved.exists());

        engine.saveSnapshot(new byte[8], 2, 1, 1, "Subject", "Message", true, false);
        SnapshotShareActivity snapshot = TestDevice.open(next(scan));
        // Saving runs in the background, so the test polls until erSaved shows; the save button is
        // hidden by then.
        snapshot.findViewById(R.id.erSaveButton).performClick();
        waitFor(() -> snapshot.findViewById(R.id.erSaved).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, snapshot.findViewById(R.id.erSaveButton).getVisibility());

        snapshot.findViewById(R.id.erShareButton).performClick();
        // A 10-year-old in the US fails the check: the "Sorry People" dialog shows and no share
        // intent is started.
        answerAgeCheck(latestDialog(), yearsAgo(10, 0), true);
        assertEquals("Sorry People", shadowOf(latestDialog()).getTitle().toString());
        assertNull(next(snapshot));
    }

    @Test
    public void aGifIsEncodedFromTheFramesAndSharedAsAGif() throws Exception {
        int width = 4;
        int height = 2;
        // Three frames of 4×2 pixels at four bytes each, 96 bytes in all.
        byte[] frames = new byte[3 * width * height * 4];
        for (int i = 0; i < frames.length; i++) {
            // The cast wraps i × 7 into a byte, so neighbouring pixels differ, for example 37 × 7
            // = 259 becomes 3.
            frames[i] = (byte) (i * 7);
        }
        File data = new File(app.getCacheDir(), "frames");
        Files.write(data.toPath(), frames);
        // Takes the frame file's path, the size, the frame count 3 and one int per frame.
        engine().saveGif(data.getPath(), width, height, 3, new int[] {100, 200, 300}, "Subject", "Message", true, false);
        GifShareActivity gif = TestDevice.open(next(scan));
        // The wait text is hidden once encoding ends; at that point the bar's maximum and its
        // progress both equal the frame count, 3.
        waitFor(() -> gif.findViewById(R.id.erSharePleaseWait).getVisibility() == View.GONE);
        ProgressBar progress = gif.findViewById(R.id.erShareProgressBar);
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());

        // The file is read back with the JDK's GIF reader, independent of the app's encoder, to
        // confirm three 4×2 images.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(gif.mSnapshotFilename)));
        assertEquals(3, reader.getNumImages(true));
        assertEquals(width, reader.getWidth(0));
        assertEquals(height, reader.getHeight(0));

        gif.findViewById(R.id.erShareButton).performClick();
        // A 30-year-old outside the US passes, so the share goes ahead; next(gif) is a wrapper
        // carrying the send intent in EXTRA_INTENT.
        answerAgeCheck(latestDialog(), yearsAgo(30, 0), false);
        Intent send = next(gif).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertEquals(Uri.parse("file://" + gif.mSnapshotFilename), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void calendarAndContactEntriesGoToTheirApps() {
        SceneGraph engine = engine();
        // Times are given in seconds and sent in milliseconds: 1000 becomes 1000000 and 4600
        // becomes 4600000.
        engine.addToCalendar(1000, 4600, false, "Party", "Fun", "Hall");
        Intent event = next(scan);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals(1000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(4600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Party", event.getStringExtra(CalendarContract.Events.TITLE));

        // Only the address fields are checked: the two empty ones among "1 Road", "", "Town",
        // "Kent", "", "UK" are left out of the formatted address, and the rest are joined with ",
        // ".
        engine.addContact("Ann", "Lee", "ann@localhost", "123", "", "", "", "", "", "", "", "", "1 Road", "", "Town", "Kent", "", "UK");
        Intent contact = next(scan);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contact.getData());
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        ArrayList<ContentValues> rows = contact.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA);
        // The address row is the last one in the DATA list.
        ContentValues address = rows.get(rows.size() - 1);
        assertEquals("1 Road, Town, Kent, UK", address.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
        assertEquals("Kent", address.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
    }

    private boolean surfaceRunning() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The surface counts as running while an AccelerometerManager is registered as a sensor
        // listener.
        return shadowOf(sensors).getListeners().stream().anyMatch(listener -> listener instanceof AccelerometerManager);
    }

    @Test
    public void editedTextIsFilteredForTheEngineAndTheSurfaceResumesEitherWay() throws Exception {
        SceneGraph engine = engine();
        // Opening the edit dialog unregisters the accelerometer listener, pausing the surface.
        engine.editText("Name", "Your name", "", 40, true);
        AlertDialog dialog = latestDialog();
        assertFalse(surfaceRunning());
        ((EditText) shadowOf(dialog).getView()).setText("Darn it, what the heck");
        // Confirming sends the text to the engine with "Darn" and "heck" each replaced by "*#%!";
        // the surface resumes afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> NativeEngine.calls.contains("editText *#%! it, what the *#%!"));
        assertTrue(surfaceRunning());

        engine.editText("Name", "Your name", "", 40, true);
        assertFalse(surfaceRunning());
        // Cancelling resumes the surface as well, without sending any text.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(surfaceRunning());
    }

    @Test
    public void theEngineSetsTheToolbarAndTheRescanButton() {
        SceneGraph engine = engine();
        // The last three ints are the red, green and blue of the action bar colour.
        engine.updateToolbar(true, false, false, false, false, 10, 20, 30);
        // Advances the clock by 700 ms so that changes delayed on the looper take effect before
        // the views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.erToolbar).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.erPhoto).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.erGif).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.erInfo).getVisibility());
        assertEquals(Color.rgb(10, 20, 30), ((ColorDrawable) scan.findViewById(R.id.erActionBar).getBackground()).getColor());
        // Checked without advancing the clock, so hiding the toolbar takes effect at once.
        engine.updateToolbar(false, false, false, false, false, 10, 20, 30);
        assertEquals(View.GONE, scan.findViewById(R.id.erToolbar).getVisibility());

        engine.updateRescan(false);
        // Turning rescan off makes the button both disabled and unclickable.
        assertFalse(scan.findViewById(R.id.erRescan).isEnabled());
        assertFalse(scan.findViewById(R.id.erRescan).isClickable());
    }

    @Test
    public void everyButtonShowsWholeBesideAnEmbeddingAppsLeftButton() {
        engine();
        SceneGraph embedded = new SceneGraph();
        // The left button is given a drawable and a null listener before the fragment is attached.
        embedded.setOnLeftMenuButton(R.drawable.back, null);
        scan.getSupportFragmentManager().beginTransaction().replace(R.id.erFragmentContainer, embedded).commit();
        idle();
        // Each listed button must be fully on screen and at least 32 px in each direction,
        // alongside the embedding app's left button.
        int[] buttons = {R.id.erLeftButton, R.id.erRescan, R.id.erInfo, R.id.erToolbarOpen, R.id.erSwitchCamera,
                R.id.erGif, R.id.erPhoto, R.id.erToolbarClose};
        for (int button : buttons) {
            TestDevice.assertShownWhole(scan.findViewById(button));
        }
    }

    @Test
    public void theInfoButtonShowsThreeHowToPages() throws Exception {
        engine();
        scan.findViewById(R.id.erInfo).performClick();
        HowToUseActivity info = TestDevice.open(next(scan));
        ViewPager pager = info.findViewById(R.id.erHowToViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the third page without scrolling; the pager also keeps its neighbour pages as
        // children, so the test searches them all for the third page's image.
        pager.setCurrentItem(2, false);
        idle();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            shown.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertTrue(shown.contains(R.drawable.erinfopage3));
    }

    /** A black pixel left of a white one, turned by the orientation: its size, and W or B per pixel. */
    private String snapshot(SceneGraph engine, int orientation) {
        // Four bytes per pixel: all zeros for the first pixel, and 255 in the first three bytes of
        // the second.
        byte[] pixels = {0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, 0};
        engine.saveSnapshot(pixels, 2, 1, orientation, "", "", true, false);
        Bitmap saved = BitmapFactory.decodeFile(next(scan).getStringExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME));
        // Gives, for example, "2x1:BW" for the unturned image: width x height, then pixels row by
        // row.
        StringBuilder out = new StringBuilder(saved.getWidth() + "x" + saved.getHeight() + ":");
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                // Any red value above 128 counts as white.
                out.append(Color.red(saved.getPixel(x, y)) > 128 ? 'W' : 'B');
            }
        }
        return out.toString();
    }

    @Test
    public void snapshotsAreTurnedByTheirOrientation() {
        SceneGraph engine = engine();
        // Orientation 1 keeps BW in a row; 2 stands it up with black on top; 3 gives WB, the row
        // turned halfway; 0 stands it up with white on top.
        assertEquals("2x1:BW", snapshot(engine, 1));
        assertEquals("1x2:BW", snapshot(engine, 2));
        assertEquals("2x1:WB", snapshot(engine, 3));
        assertEquals("1x2:WB", snapshot(engine, 0));
    }

    @Test
    public void theAgeCheckCountsTheBirthdayAndKeepsTheHighestBracket() {
        Activity activity = start(Activity.class, null);
        // Before any answer has been given, the age reads "Not set".
        assertEquals("Not set", AgeCheck.getAgeString(activity));
        // Each answer is read right after it is given: exactly 13 years today gives Over 13; a day
        // short gives Under 13, flagged true only when in the US; 21 years gives Over 21.
        String[] ages = {
                answer(activity, yearsAgo(13, 0), true),
                answer(activity, yearsAgo(13, 1), false),
                answer(activity, yearsAgo(13, 1), true),
                answer(activity, yearsAgo(21, 0), true)};
        assertArrayEquals(new String[] {"Over 13 false", "Under 13 false", "Under 13 true", "Over 21 false"}, ages);
    }

    /** Answers a new age check; gives the bracket and whether the user is an under-13 in the US. */
    private static String answer(Activity activity, Calendar born, boolean inTheUS) {
        // Builds a new dialog each time; the empty runnable does nothing when the answer is
        // confirmed.
        AlertDialog dialog = (AlertDialog) AgeCheck.getAgeCheckDialog(activity, () -> { });
        dialog.show();
        answerAgeCheck(dialog, born, inTheUS);
        return AgeCheck.getAgeString(activity) + " " + AgeCheck.isUnder13AndUS(activity);
    }

    @Test
    public void fileDownloaderReportsProgressAndFileErrors() throws Exception {
        byte[] file = new byte[10000];
        HttpServer http = TestDevice.serve(exchange -> {
            // Declaring the length lets the downloader compute a percentage, which should reach
            // 100 at 10000 bytes.
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        try {
            // Copy-on-write lists, because the listener may be called from the downloader's thread
            // while the test thread reads them.
            List<Integer> progress = new CopyOnWriteArrayList<>();
            List<Integer> statuses = new CopyOnWriteArrayList<>();
            FileDownloaderListener listener = new FileDownloaderListener() {
                public void onDownloadStatusChange(int status, FileDownloader sender) {
                    statuses.add(status);
                }

                public void onProgressUpdate(int percent, FileDownloader sender) {
                    progress.add(percent);
                }
            };
            File target = new File(app.getCacheDir(), "file");
            CountDownLatch done = new CountDownLatch(1);
            // The constructor starts the download by itself; the last argument runs when it ends,
            // whether it succeeded or failed.
            new FileDownloader(TestDevice.url(http, "/file"), target.getPath(), listener, done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // The listener sees status 1 and then 3, and more than one progress update, the last
            // of them 100.
            assertEquals(List.of(1, 3), statuses);
            assertTrue(progress.size() > 1);
            assertEquals(100, (int) progress.get(progress.size() - 1));
            assertEquals(file.length, target.length());

            CountDownLatch failed = new CountDownLatch(1);
            // The target folder does not exist, so the download ends with status 2 and isFileError
            // true; no listener is needed for that.
            FileDownloader nowhere = new FileDownloader(TestDevice.url(http, "/file"),
                    new File(app.getCacheDir(), "no/such/folder/file").getPath(), null, failed::countDown);
            assertTrue(failed.await(10, TimeUnit.SECONDS));
            assertEquals(2, nowhere.getStatus());
            assertTrue(nowhere.isFileError());
        } finally {
            http.stop(0);
        }
    }
}
