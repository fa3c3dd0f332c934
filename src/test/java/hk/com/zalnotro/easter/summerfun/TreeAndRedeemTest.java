/*
 * Tests the tree screen and the redeem screen against a local EventServer, which answers the
 * availability URL with a chosen unlock day and records each redeem post. Tree bubbles 1 to 25
 * open or dim by the server's day, and today's bubble in December is exempt from the checks.
 * Captures and redemptions are stored through CaptureRecordManager, and they set each bubble's
 * picture, the prize locks and the prize buttons. On the redeem screen, the right code stores the
 * redemption, shows a dialog and posts the id and code, while a wrong code clears the field and
 * posts nothing.
 */
package hk.com.zalnotro.easter.summerfun;

import static hk.com.zalnotro.TestDevice.latestDialog;
import static hk.com.zalnotro.TestDevice.next;
import static hk.com.zalnotro.TestDevice.start;
import static hk.com.zalnotro.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import hk.com.zalnotro.TestDevice;
import hk.com.zalnotro.easter.eggHunt2014.R;
import hk.com.zalnotro.easter.summerfun.controller.CaptureRecordManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import standin.EventServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreeAndRedeemTest {

    /**
     * Indexed by day, so BUBBLES[day] is that day's bubble; index 0 holds 0 so that days 1 to 25
     * index directly.
     */
    private static final int[] BUBBLES = {0, R.id.tree_1, R.id.tree_2, R.id.tree_3, R.id.tree_4, R.id.tree_5,
            R.id.tree_6, R.id.tree_7, R.id.tree_8, R.id.tree_9, R.id.tree_10, R.id.tree_11, R.id.tree_12,
            R.id.tree_13, R.id.tree_14, R.id.tree_15, R.id.tree_16, R.id.tree_17, R.id.tree_18, R.id.tree_19,
            R.id.tree_20, R.id.tree_21, R.id.tree_22, R.id.tree_23, R.id.tree_24, R.id.tree_25};

    @Rule
    public final TestDevice device = new TestDevice();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a test calls serve, and stopServer only stops a server that was started, so
     * tests that never serve need no server.
     */
    private EventServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the event server where availability_url points, answering unlockDay. */
    private void serve(String unlockDay) throws Exception {
        // The port is read from the app's availability_url string, so the server listens where the
        // app will send its request.
        server = new EventServer(Uri.parse(app.getString(R.string.availability_url)).getPort(), unlockDay);
    }

    /** Today's bubble opens in December whatever the server says. */
    private static int today() {
        Calendar now = Calendar.getInstance();
        // Outside December this gives 0, which matches no day from 1 to 25, so no bubble is
        // exempt. For example, on 7 December it gives 7, and bubble 7 is left out of the dimming
        // checks.
        return now.get(Calendar.MONTH) == Calendar.DECEMBER ? now.get(Calendar.DATE) : 0;
    }

    @Test
    public void bubblesUpToTheServersDayOpenAndTheRestAreDimmed() throws Exception {
        serve("5");
        TreeActivity tree = start(TreeActivity.class, null);
        // The availability answer arrives asynchronously. Bubble 5 gaining a click listener shows
        // the answer "5" has been applied, so the checks below wait for it.
        waitFor(() -> tree.findViewById(R.id.tree_5).hasOnClickListeners());
        for (int day = 1; day <= 25; day++) {
            View bubble = tree.findViewById(BUBBLES[day]);
            // Days 1 to 5 must be fully opaque and clickable. Every later day must sit at half
            // alpha with no listener, except today's December bubble.
            if (day <= 5) {
                assertEquals(1f, bubble.getAlpha(), 0);
                assertTrue(bubble.hasOnClickListeners());
            } else if (day != today()) {
                assertEquals(0.5f, bubble.getAlpha(), 0);
                assertFalse(bubble.hasOnClickListeners());
            }
        }
        tree.findViewById(R.id.tree_5).performClick();
        // The bubble starts CaptureActivity for a result, so its intent is read from the shadow's
        // started-for-result record.
        Intent capture = shadowOf(tree).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Day 5 carries its day number and the matching large_char5 drawable id as extras.
        assertEquals(5, capture.getIntExtra(CaptureActivity.EXTRA_DAY, 0));
        assertEquals(R.drawable.large_char5, capture.getIntExtra(CaptureActivity.EXTRA_LARGE_CHAR_RES, 0));
    }

    @Test
    public void aNonNumericAnswerChangesNothing() throws Exception {
        serve("soon");
        TreeActivity tree = start(TreeActivity.class, null);
        // There is no listener to wait for here. The loop idles the main looper and sleeps 40 ms,
        // 25 times, giving the answer about a second to arrive and be handled.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        // Bubble 1 is checked unless today is 1 December, when bubble 1 is exempt, so bubble 2 is
        // checked instead.
        View bubble = tree.findViewById(today() == 1 ? R.id.tree_2 : R.id.tree_1);
        assertEquals(0.5f, bubble.getAlpha(), 0);
        assertFalse(bubble.hasOnClickListeners());
    }

    @Test
    public void prizesUnlockWithCapturesAndARedeemedOneIsTicked() {
        // Days 1 to 12 are captured and prize 1 is redeemed before the tree starts, so the screen
        // is built from these records.
        CaptureRecordManager records = new CaptureRecordManager(app);
        for (int day = 1; day <= 12; day++) {
            records.markCaptured(day);
        }
        records.markRedeemed(1, "STAR1206");
        TreeActivity tree = start(TreeActivity.class, null);

        ImageView caught = tree.findViewById(R.id.tree_12);
        // getCreatedFromResId tells which resource the drawable was made from, here char12 for the
        // captured day 12.
        assertEquals(R.drawable.char12, shadowOf(caught.getDrawable()).getCreatedFromResId());
        ImageView lock1 = tree.findViewById(R.id.tree_lock_1);
        ImageView lock2 = tree.findViewById(R.id.tree_lock_2);
        ImageView lock3 = tree.findViewById(R.id.tree_lock_3);
        // With 12 captures and prize 1 redeemed, prize 1 shows a tick, prize 2 an open lock and
        // prize 3 a closed lock.
        assertEquals(R.drawable.tick, shadowOf(lock1.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.unlock, shadowOf(lock2.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.lock, shadowOf(lock3.getDrawable()).getCreatedFromResId());
        // Prize button 2 is fully opaque and button 3 is at half alpha, matching their locks.
        assertEquals(1f, tree.findViewById(R.id.tree_btn2).getAlpha(), 0);
        assertEquals(0.5f, tree.findViewById(R.id.tree_btn3).getAlpha(), 0);
        TestDevice.assertShownWhole(tree.findViewById(R.id.tree_25), tree.findViewById(R.id.tree_instruction_image),
                tree.findViewById(R.id.tree_btn1), tree.findViewById(R.id.tree_btn4), lock1, tree.findViewById(R.id.tree_lock_4));

        // Prize 1 is already redeemed and prize 3 is still locked, so clicking their buttons must
        // start nothing, and next gives null.
        tree.findViewById(R.id.tree_btn1).performClick();
        tree.findViewById(R.id.tree_btn3).performClick();
        assertNull(next(tree));
        tree.findViewById(R.id.tree_btn2).performClick();
        Intent redeem = next(tree);
        assertEquals(RedeemActivity.class.getName(), redeem.getComponent().getClassName());
        // Button 2 opens RedeemActivity with redeem id 2.
        assertEquals(2, redeem.getIntExtra(RedeemActivity.EXTRA_REDEEM_ID, 0));
    }

    @Test
    public void theRightCodeRedeemsThePrizeAndReachesTheServer() throws Exception {
        serve("25");
        // Prize 2 takes STAR1212, while prize 1 was given STAR1206 above, so each prize has its
        // own code.
        RedeemActivity redeem = start(RedeemActivity.class, new Intent().putExtra(RedeemActivity.EXTRA_REDEEM_ID, 2));
        ((EditText) redeem.findViewById(R.id.redeem_code)).setText("STAR1212");
        redeem.findViewById(R.id.redeem_confirm).performClick();

        // This check runs right after the click and before the post is awaited, so the redemption
        // must already be stored. A fresh CaptureRecordManager reads it back from storage.
        assertTrue(new CaptureRecordManager(app).isRedeemed(2));
        assertEquals(app.getString(R.string.redeem_successful), shadowOf(latestDialog()).getMessage());
        // The post reaches the server asynchronously, so the test waits until the server has
        // recorded one.
        waitFor(() -> !server.redeems.isEmpty());
        // The body is compared as a set of form fields, so the order of id and code does not
        // matter, e.g. "code=STAR1212&id=2" also passes.
        assertEquals(new HashSet<>(Arrays.asList("id=2", "code=STAR1212")),
                new HashSet<>(Arrays.asList(server.redeems.get(0).split("&"))));
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the neutral button's click take effect before the test
        // checks that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(redeem.isFinishing());
    }

    @Test
    public void aWrongCodeIsClearedAndRecordsNothing() throws Exception {
        serve("25");
        RedeemActivity redeem = start(RedeemActivity.class, new Intent().putExtra(RedeemActivity.EXTRA_REDEEM_ID, 1));
        EditText code = redeem.findViewById(R.id.redeem_code);
        code.setText("STAR0000");
        redeem.findViewById(R.id.redeem_confirm).performClick();

        // A wrong code empties the field, shows password_incorrect and stores no redemption.
        assertEquals("", code.getText().toString());
        assertEquals(app.getString(R.string.password_incorrect), shadowOf(latestDialog()).getMessage());
        assertFalse(new CaptureRecordManager(app).isRedeemed(1));
        // No post should happen, so there is nothing to wait for. Sleeping 300 ms gives a stray
        // post time to arrive before the test checks that the server recorded none.
        Thread.sleep(300);
        assertTrue(server.redeems.isEmpty());
    }
}
