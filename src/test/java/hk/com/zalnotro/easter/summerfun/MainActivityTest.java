/*
 * Checks the main menu under Robolectric. It launches the app through the manifest's launcher
 * intent, then clicks the countdown, scan and help buttons, which must open IntroActivity, the AR
 * library's SceneGraphActivity and HelpActivity. On a device without a camera, the scan button
 * must be gone. As used here, TestDevice's open turns an intent into its activity, and next gives
 * the intent that an activity started.
 */
package hk.com.zalnotro.easter.summerfun;

import static hk.com.zalnotro.TestDevice.next;
import static hk.com.zalnotro.TestDevice.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import hk.com.zalnotro.TestDevice;
import hk.com.zalnotro.easter.eggHunt2014.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public final TestDevice device = new TestDevice();

    @Test
    public void launcherOpensTheMainMenuWhoseButtonsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Assigning the result to MainActivity also checks that the launcher entry names this
        // activity.
        MainActivity main = open(launch);

        main.findViewById(R.id.main_countdown_button).performClick();
        assertTrue(open(next(main)) instanceof IntroActivity);

        main.findViewById(R.id.main_scan_code_button).performClick();
        assertTrue(open(next(main)) instanceof SceneGraphActivity);

        main.findViewById(R.id.main_help_button).performClick();
        HelpActivity help = open(next(main));
        // The help_image layout is expected to hold nine children, so changing that layout's
        // contents changes this number.
        assertEquals(9, ((LinearLayout) help.findViewById(R.id.help_image)).getChildCount());
    }

    @Test
    public void scanButtonIsHiddenWithoutACamera() {
        // The camera feature is turned off before the activity starts, so the menu is built on a
        // device without a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        MainActivity main = TestDevice.start(MainActivity.class, null);
        assertEquals(View.GONE, main.findViewById(R.id.main_scan_code_button).getVisibility());
    }
}
