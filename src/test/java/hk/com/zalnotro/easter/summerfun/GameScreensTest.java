/*
 * Drives the game's screens and custom views: the intro, the help pages, the tree of days,
 * catching a day's star and dragging its item into the cart, saving wallpaper, sharing the tree,
 * the background music and the capture records. Screens are started through TestDevice, and
 * results for screens started for a result are handed back by hand with receiveResult. Several
 * tests read private fields of the views by name through ReflectionHelpers (touchRect, itemRect,
 * cartRect, starX, starY, bgmPlayer) so that touches land on the right spot, which means renaming
 * those fields breaks them. CaptureRecordManager records and the BGMManager singleton hold state
 * outside any one screen, which some tests set up first.
 */
package hk.com.zalnotro.easter.summerfun;

import static hk.com.zalnotro.TestDevice.latestDialog;
import static hk.com.zalnotro.TestDevice.next;
import static hk.com.zalnotro.TestDevice.open;
import static hk.com.zalnotro.TestDevice.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hk.com.zalnotro.TestDevice;
import hk.com.zalnotro.easter.eggHunt2014.R;
import hk.com.zalnotro.easter.summerfun.controller.BGMManager;
import hk.com.zalnotro.easter.summerfun.controller.CaptureRecordManager;
import hk.com.zalnotro.view.DragIntoCartView;
import hk.com.zalnotro.view.FitImageView;
import hk.com.zalnotro.view.SkySurfaceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Native graphics let the saved wallpaper PNG be decoded and measured.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreensTest {

    @Rule
    public final TestDevice device = new TestDevice();

    private final Application app = RuntimeEnvironment.getApplication();

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are both 0; the event goes straight to the view without any
        // hit-testing by a parent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static File pictures() {
        // The public Pictures folder is where the wallpaper and the shared tree picture are
        // written.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void introStartsTheTreeBackClosesInfoOpensHelp() {
        IntroActivity intro = start(IntroActivity.class, null);
        intro.findViewById(R.id.intro_info_button).performClick();
        assertEquals(HelpActivity.class.getName(), next(intro).getComponent().getClassName());
        // The start button opens the tree and finishes the intro, so the back button is tried on a
        // fresh intro.
        intro.findViewById(R.id.intro_button).performClick();
        assertEquals(TreeActivity.class.getName(), next(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());

        IntroActivity other = start(IntroActivity.class, null);
        other.findViewById(R.id.intro_back_button).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void helpShowsGameOrNoteImagesAtTheirShapeAndCloses() {
        LinearLayout game = start(HelpActivity.class, null).findViewById(R.id.help_image);
        // Without a help type the game pages show: seven images, each a FitImageView.
        assertEquals(7, game.getChildCount());
        View first = game.getChildAt(0);
        assertTrue(first instanceof FitImageView);
        assertTrue(first.getWidth() > 0);
        // the help pictures are 640x360
        assertEquals(first.getWidth() * 360 / 640, first.getHeight(), 1);

        // Help type 1 shows the notes, nine images in all.
        Intent notes = new Intent().putExtra(HelpActivity.EXTRA_HELP_TYPE, 1);
        HelpActivity help = start(HelpActivity.class, notes);
        assertEquals(9, ((LinearLayout) help.findViewById(R.id.help_image)).getChildCount());
        help.findViewById(R.id.help_btnClose).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void catchingTheStarAndDroppingTheItemInTheCartMarksTheDayOnTheTree() {
        TreeActivity tree = start(TreeActivity.class, null);
        // Calls onClick directly; for a day not yet caught, the tree starts the capture screen for
        // a result.
        tree.onClick(tree.findViewById(R.id.tree_3));
        ShadowActivity.IntentForResult request = shadowOf(tree).getNextStartedActivityForResult();
        CaptureActivity capture = start(CaptureActivity.class, request.intent);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Two gyroscope readings 100 ms apart (timestamps are in nanoseconds), turning around the
        // y axis, are enough to hide the capture intro.
        for (long time : new long[] {1_000_000_000, 1_100_000_000}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {0, 1, 0}).setTimestamp(time).build());
        }
        assertEquals(View.GONE, capture.findViewById(R.id.capture_intro).getVisibility());

        SkySurfaceView sky = capture.findViewById(R.id.capture_sky_container);
        // Touching the centre of the sky's private touchRect catches the star and starts the
        // capture animation.
        Rect star = ReflectionHelpers.getField(sky, "touchRect");
        touch(sky, MotionEvent.ACTION_DOWN, star.centerX(), star.centerY());
        ImageView animation = capture.findViewById(R.id.capture_star_captured);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());

        // 2.4 s on the looper clock lets the capture animation finish, after which the drag view
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        DragIntoCartView drag = capture.findViewById(R.id.capture_drag_view);
        assertEquals(View.VISIBLE, drag.getVisibility());
        Rect item = ReflectionHelpers.getField(drag, "itemRect");
        Rect cart = ReflectionHelpers.getField(drag, "cartRect");
        // Pressing on the item, moving it over the cart and letting go there completes the day.
        touch(drag, MotionEvent.ACTION_DOWN, item.centerX(), item.centerY());
        touch(drag, MotionEvent.ACTION_MOVE, cart.centerX(), cart.centerY());
        touch(drag, MotionEvent.ACTION_UP, cart.centerX(), cart.centerY());

        // On completion the screen vibrates for 500 ms and finishes with RESULT_OK.
        assertEquals(500, shadowOf((Vibrator) capture.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // Handing the result back as the system would records day 3 as captured and changes its
        // bubble to char3.
        shadowOf(tree).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertTrue(new CaptureRecordManager(app).isCaptured(3));
        ImageView bubble = tree.findViewById(R.id.tree_3);
        assertEquals(R.drawable.char3, shadowOf(bubble.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wallpaperDownloadSavesThePngForTheMediaScanner() throws Exception {
        // With day 3 already captured, tapping it starts a plain screen, the wallpaper, instead of
        // a capture.
        new CaptureRecordManager(app).markCaptured(3);
        TreeActivity tree = start(TreeActivity.class, null);
        tree.findViewById(R.id.tree_3).performClick();
        Intent day3 = next(tree);
        // a file where the folder goes: nothing is saved, and the dialog says so
        File blocker = new File(pictures(), "FunCorner");
        // A plain file named FunCorner blocks the folder from being created, so the save fails and
        // the dialog shows wallpaper_not_saved.
        blocker.createNewFile();
        WallpaperActivity failed = open(day3);
        failed.findViewById(R.id.wallpaper_download).performClick();
        assertEquals(failed.getString(R.string.wallpaper_not_saved), shadowOf(latestDialog()).getMessage());
        // Removing the blocker lets the second save create the folder.
        blocker.delete();

        // The same intent is opened again on a new screen.
        WallpaperActivity wallpaper = open(day3);
        wallpaper.findViewById(R.id.wallpaper_download).performClick();

        File saved = new File(pictures(), "FunCorner/wallpaper3.png");
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // The saved PNG is 540 px wide, and the first broadcast asks the media scanner to scan
        // exactly that file.
        assertEquals(540, png.getWidth());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        // The neutral button closes the screen.
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wallpaper.isFinishing());
    }

    @Test
    public void sharingTheTreeSendsItsPictureAndSaysSo() throws Exception {
        TreeActivity tree = start(TreeActivity.class, null);
        tree.findViewById(R.id.tree_facebook).performClick();
        // The picture is written before the share screen is started, and that start arrives later,
        // so the test polls for it.
        TestDevice.waitFor(() -> shadowOf(tree).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(tree).getNextStartedActivityForResult();
        File picture = new File(request.intent.getStringExtra(ShareActivity.EXTRA_FILE));
        // The tree is saved as capture.png in Pictures and is not empty.
        assertEquals(new File(pictures(), "capture.png"), picture);
        assertTrue(picture.length() > 0);

        ShareActivity share = open(request.intent);
        // The button starts a chooser wrapping an ACTION_SEND of the PNG with the file as its
        // stream, then finishes with RESULT_OK.
        share.findViewById(R.id.button).performClick();
        Intent chooser = next(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(share.isFinishing());

        // An OK result with no data is enough for the tree to show share_success.
        shadowOf(tree).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(tree.getString(R.string.share_success), shadowOf(latestDialog()).getMessage());
    }

    @Test
    public void screenOffPausesTheMusicAndScreenOnResumesIt() {
        // Clears Registrar's static instance before the tree starts, so that it is set up again
        // during this test.
        ReflectionHelpers.setStaticField(Registrar.class, "instance", null);
        start(TreeActivity.class, null);
        MediaPlayer music = ReflectionHelpers.getField(BGMManager.getInstance(), "bgmPlayer");
        assertTrue(music.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off receiver runs only when the looper idles, and pauses the music; screen-on
        // starts it again the same way.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(music.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(music.isPlaying());
    }

    @Test
    public void captureAndRedeemRecordsAreKeptApart() {
        CaptureRecordManager records = new CaptureRecordManager(app);
        // Redeeming takes a code and is stored apart from captures: redeeming day 1 and capturing
        // day 12 leave each day with only its own flag, and day 2 has neither.
        records.markRedeemed(1, "STAR1206");
        records.markCaptured(12);
        assertTrue(records.isRedeemed(1));
        assertFalse(records.isCaptured(1));
        assertTrue(records.isCaptured(12));
        assertFalse(records.isRedeemed(12));
        assertFalse(records.isCaptured(2));
    }

    @Test
    public void theStarIsCaughtWhereTheSkyWrapsAround() {
        SkySurfaceView sky = new SkySurfaceView(app, null);
        // A 2400×800 sky seen through a 320×470 viewport; init places the star at starX, starY in
        // sky coordinates.
        sky.setTarget(Bitmap.createBitmap(2400, 800, Bitmap.Config.RGB_565));
        sky.setViewportSize(320, 470);
        sky.init();
        int starX = ReflectionHelpers.getField(sky, "starX");
        int starY = ReflectionHelpers.getField(sky, "starY");
        int[] caught = {0};
        sky.setListener(() -> caught[0]++);

        // turned so far that the star shows again past the sky's end, 10 px from the left edge
        sky.setViewPort((2400 - starX + 10) / 2400.0, 1.0);
        // A touch at x 5 is left of where the star begins and misses; one at x 20 lands on it and
        // calls the listener once.
        touch(sky, MotionEvent.ACTION_DOWN, 5, starY + 5);
        assertEquals(0, caught[0]);
        touch(sky, MotionEvent.ACTION_DOWN, 20, starY + 5);
        assertEquals(1, caught[0]);
    }

    @Test
    public void onlyTheItemDroppedOnTheCartCounts() {
        DragIntoCartView drag = new DragIntoCartView(app, null);
        drag.init(R.drawable.cart_char_1, R.drawable.cart, 320, 470);
        int[] dropped = {0};
        drag.setListener(() -> dropped[0]++);
        // Copied, so the test keeps the positions from init even if the view moves its own rects
        // while dragging.
        Rect item = new Rect((Rect) ReflectionHelpers.getField(drag, "itemRect"));
        Rect cart = new Rect((Rect) ReflectionHelpers.getField(drag, "cartRect"));

        // a press beside the item drags nothing
        touch(drag, MotionEvent.ACTION_DOWN, item.right + 5, item.centerY());
        // This drag began beside the item, so reaching the cart counts nothing.
        touch(drag, MotionEvent.ACTION_MOVE, cart.centerX(), cart.centerY());
        touch(drag, MotionEvent.ACTION_UP, cart.centerX(), cart.centerY());
        // the item let go short of the cart
        touch(drag, MotionEvent.ACTION_DOWN, item.centerX(), item.centerY());
        // Let go 40 px below its start, well short of the cart; the item stays where it was
        // dropped.
        touch(drag, MotionEvent.ACTION_MOVE, item.centerX(), item.centerY() + 40);
        touch(drag, MotionEvent.ACTION_UP, item.centerX(), item.centerY() + 40);
        assertEquals(0, dropped[0]);

        // The next press is where the item was left, and this time it is dropped on the cart,
        // counted once.
        touch(drag, MotionEvent.ACTION_DOWN, item.centerX(), item.centerY() + 40);
        touch(drag, MotionEvent.ACTION_MOVE, cart.centerX(), cart.centerY());
        touch(drag, MotionEvent.ACTION_UP, cart.centerX(), cart.centerY());
        assertEquals(1, dropped[0]);
    }

    @Test
    public void theMusicPausesOnceHeartbeatsStop() throws Exception {
        BGMManager bgm = BGMManager.getInstance();
        // Cleared so that start plays the music again even if an earlier test already played it.
        bgm.setPlayed(false);
        bgm.start(app, R.raw.jingle_bells);
        MediaPlayer music = ReflectionHelpers.getField(bgm, "bgmPlayer");
        // Six heartbeats 250 ms apart, about 1.5 s in all, keep the music playing.
        for (int i = 0; i < 6; i++) {
            bgm.heartbeat();
            Thread.sleep(250);
        }
        assertTrue(music.isPlaying());
        // the watchdog looks once a second: within two more looks it has missed a beat
        Thread.sleep(2500);
        // 2.5 s without a heartbeat and the music has been paused.
        assertFalse(music.isPlaying());
    }
}
