/*
 * Robolectric tests for the scan screen, its helpers and the compatibility check, each judged by
 * what reaches the native engine: NativeEngine.calls holds its calls as strings and
 * NativeEngine.downloads the transfers it was handed. The TestDevice rule wraps every test, and
 * its static helpers start screens, wait for conditions, close screens and serve HTTP. Several
 * tests read private fields by name through ReflectionHelpers, so renaming mSurf, mCameraPreview
 * or mCamera breaks them.
 */
package com.talnelix;

import static hk.com.zalnotro.TestDevice.start;
import static hk.com.zalnotro.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;

import com.sun.net.httpserver.HttpServer;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.velvaro.VelvaroEmbed;

import hk.com.zalnotro.TestDevice;
import hk.com.zalnotro.easter.eggHunt2014.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanScreenTest {

    @Rule
    public final TestDevice device = new TestDevice();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The module name followed by the packages directory twice; before SceneGraph.initialize the
     * directory is null and the string would read null null.
     */
    private static String zapcodeModule() {
        String packages = SceneGraph.getUIPackagesDirectory();
        return "module Zapcode " + packages + " " + packages;
    }

    @Test
    public void compatibleOnlyWithACamera() {
        assertTrue(VelvaroEmbed.isCompatible(app));
        // Only the camera feature changes, so the flip from true to false shows isCompatible
        // depends on it.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, false);
        assertFalse(VelvaroEmbed.isCompatible(app));
    }

    @Test
    public void theScanScreenPreviewsTheCameraAndBuildsTheZapcodeModule() {
        SceneGraphActivity scan = start(SceneGraphActivity.class, null);
        // Starting the scan screen must already have made the packages directory.
        assertTrue(new File(SceneGraph.getUIPackagesDirectory()).isDirectory());
        assertTrue(NativeEngine.calls.contains(zapcodeModule()));

        Object fragment = scan.getSupportFragmentManager().findFragmentById(R.id.erFragmentContainer);
        MySurface surface = ReflectionHelpers.getField(fragment, "mSurf");
        SurfaceView preview = ReflectionHelpers.getField(fragment, "mCameraPreview");
        // Two reflective steps: the renderer's mCamera object, then that object's own mCamera
        // field, which holds the platform Camera.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(surface.mRenderer, "mCamera"), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The camera must preview into the fragment's own preview holder, not merely into some
        // surface.
        assertSame(preview.getHolder(), shadowOf(camera).getPreviewDisplay());
        TestDevice.closeAll();
        assertTrue(shadowOf(camera).isReleased());
        // Only the prefix is matched, because the seconds that follow depend on elapsed time.
        assertTrue(ShadowLog.getLogsForTag("ASG").stream()
                .anyMatch(log -> log.msg.startsWith("Stats: app MyChoice version 3.2 sessions 1 ")));
    }

    @Test
    public void theScanScreenBuildsTheStandardModuleOfTheGivenPackage() {
        Intent intent = new Intent().putExtra(SceneGraphActivity.EXTRA_PACKAGE_NAME, "summer")
                .putExtra(SceneGraphActivity.EXTRA_PACKAGES_DIRECTORY, "/sdcard/packages");
        start(SceneGraphActivity.class, intent);
        // The engine gets the package name and then the directory exactly as the two extras gave
        // them.
        assertTrue(NativeEngine.calls.contains("module Standard summer /sdcard/packages"));
    }

    @Test
    public void toolbarButtonsReachTheEngineAndRescanBuildsANewModule() throws Exception {
        SceneGraphActivity scan = start(SceneGraphActivity.class, null);
        // Clearing after startup leaves only what the three clicks cause, so the list checks their
        // order too.
        NativeEngine.calls.clear();
        scan.findViewById(R.id.erPhoto).performClick();
        scan.findViewById(R.id.erGif).performClick();
        scan.findViewById(R.id.erSwitchCamera).performClick();
        assertEquals(Arrays.asList("photo", "gif", "switchCamera"), NativeEngine.calls);

        scan.findViewById(R.id.erRescan).performClick();
        // The rebuilt module's call is awaited with waitFor rather than asserted right after the
        // click.
        waitFor(() -> NativeEngine.calls.contains(zapcodeModule()));
    }

    @Test
    public void preloadInstallsAPackageOncePerVersion() throws Exception {
        File content = new File(app.getCacheDir(), "content");
        Files.write(content.toPath(), "v1".getBytes());
        VelvaroEmbed.preloadContent(app, content.getPath(), "summer", 1);
        File installed = new File(SceneGraph.getUIPackagesDirectory(), "summer");
        assertEquals("v1", new String(Files.readAllBytes(installed.toPath())));

        Files.write(content.toPath(), "v1 again".getBytes());
        // Same version again keeps v1: installPackage returns before copying when the file exists
        // and its stored version is at least the one asked for.
        VelvaroEmbed.preloadContent(app, content.getPath(), "summer", 1);
        assertEquals("v1", new String(Files.readAllBytes(installed.toPath())));
        Files.write(content.toPath(), "v2".getBytes());
        VelvaroEmbed.preloadContent(app, content.getPath(), "summer", 2);
        assertEquals("v2", new String(Files.readAllBytes(installed.toPath())));
    }

    @Test(expected = IOException.class)
    public void installingAMissingPackageFails() throws Exception {
        // Without initialize the packages directory is null and prepare's new File(null) would
        // throw NullPointerException instead; here the missing source fails in FileInputStream
        // with FileNotFoundException, an IOException, before any copy or version is stored.
        SceneGraph.initialize(app, "test");
        PackageManager.installPackage(app, new File(app.getCacheDir(), "missing").getPath(), "summer", 1);
    }

    @Test
    public void downloadsHandTheEngineTheirLengthDataAndStatus() throws Exception {
        // Each response echoes the method, the User-Agent header and the request body, joined by
        // spaces, so the engine's data shows what was sent; the path /missing answers 404.
        HttpServer http = TestDevice.serve(exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            Download get = new Download(1, 5, TestDevice.url(http, "/data"));
            get.setUserAgent("Tester");
            get.start();
            Download post = new Download(2, 5, TestDevice.url(http, "/form"));
            post.setIsPost(true);
            post.setMethodBody("abc".getBytes());
            post.start();
            new Download(3, 5, TestDevice.url(http, "/missing")).start();
            // Per FileDownloaderListener, 3 is complete and 2 an error, so the wait ends when both
            // good downloads completed and the 404 one failed.
            waitFor(() -> NativeEngine.downloads.get(1).statuses.contains(3)
                    && NativeEngine.downloads.get(2).statuses.contains(3)
                    && NativeEngine.downloads.get(3).statuses.contains(2));

            NativeEngine.Transfer got = NativeEngine.downloads.get(1);
            // The GET carries no body, so its echo ends in the space after the user agent.
            assertEquals("GET Tester ", got.data.toString());
            assertEquals(got.data.size(), got.length);
            assertEquals(Arrays.asList(0, 1, 3), got.statuses);
            String posted = NativeEngine.downloads.get(2).data.toString();
            // The POST's user agent was not set here, so only the method and the body are checked.
            assertTrue(posted, posted.startsWith("POST ") && posted.endsWith(" abc"));
            // The 404 download reports 0 then the error, with no in-progress status between them.
            assertEquals(Arrays.asList(0, 2), NativeEngine.downloads.get(3).statuses);
        } finally {
            http.stop(0);
        }
    }

    /**
     * An EGL whose configs have the given depth, red and stencil sizes. A class of its own, as a
     * proxy would load EGL10's constants, whose natives are not on this machine.
     */
    private static class FakeEgl implements EGL10 {
        /**
         * sizes[i] gives depth, red and stencil for configs[i], so the two arrays share indices.
         */
        final int[][] sizes;
        final EGLConfig[] configs;

        FakeEgl(int[]... sizes) {
            this.sizes = sizes;
            configs = new EGLConfig[sizes.length];
            for (int i = 0; i < configs.length; i++) {
                // Each config is its own empty object, so indexOf finds it by identity.
                configs[i] = new EGLConfig() {};
            }
        }

        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] count) {
            // A null array only reports the count; otherwise size configs are copied, so size must
            // not exceed configs.length.
            if (out != null) {
                System.arraycopy(configs, 0, out, 0, size);
            }
            count[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            int[] size = sizes[Arrays.asList(configs).indexOf(config)];
            // Depth and red have their own entries; any other attribute, stencil included, reads
            // the third.
            value[0] = attribute == EGL10.EGL_DEPTH_SIZE ? size[0] : attribute == EGL10.EGL_RED_SIZE ? size[1] : size[2];
            return true;
        }

        public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { return false; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    /** The index of the config chosen among configs of the given depth, red and stencil sizes. */
    private static int choose(int[]... sizes) {
        FakeEgl egl = new FakeEgl(sizes);
        // The chooser gets no display; -1 means its result is none of the configs, as with null.
        return Arrays.asList(egl.configs).indexOf(new ConfigChooser().chooseConfig(egl, null));
    }

    @Test
    public void configChooserRelaxesTheStencilThenTheDepth() {
        // These cases give the order of preference: depth 24 without stencil, then depth 24 with
        // stencil, then depth 16 without, then depth 16 with; so of {16,8,0}, {24,8,8} and
        // {24,8,0} the third wins.
        assertEquals(2, choose(new int[] {16, 8, 0}, new int[] {24, 8, 8}, new int[] {24, 8, 0}));
        assertEquals(1, choose(new int[] {16, 8, 0}, new int[] {24, 8, 8}));
        assertEquals(1, choose(new int[] {16, 8, 8}, new int[] {16, 8, 0}));
        assertEquals(0, choose(new int[] {16, 8, 8}));
        // A config with a red size of 5 is not chosen even when it is the only one.
        assertEquals(-1, choose(new int[] {16, 5, 0}));
    }

    private static MotionEvent fingers(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // points[i] is {pointer id, x, y}; the id is set apart from the array index so the two
            // can differ.
            properties[i].id = (int) points[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][1];
            coords[i].y = points[i][2];
        }
        // Times, meta and button state, device, edge flags, source and flags are 0; both
        // precisions are 1.
        return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingersAreTrackedAndTheSecondTakesTheFirstSlot() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        MySurface surface = new MySurface(activity, new SurfaceView(activity));
        NativeRenderer renderer = surface.mRenderer;
        // the renderer draws frames, each of which lets a waiting touch return
        Thread frames = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                renderer.onDrawFrame(null);
            }
        });
        frames.start();
        try {
            // ACTION_DOWN puts pointer id 0 at (10, 20) into slot 0.
            surface.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, new float[] {0, 10, 20}));
            assertTrue(renderer.f0active);
            // Pointer index 1 is shifted into the action's pointer-index bits, so the new finger
            // at index 1 lands in slot 1 at (50, 60).
            surface.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                    new float[] {0, 10, 20}, new float[] {1, 50, 60}));
            assertTrue(renderer.f1active);
            assertEquals(50, renderer.f1touchX);
            assertEquals(60, renderer.f1touchY);

            // With no shifted index this lifts the pointer at index 0; the remaining finger moves
            // to slot 0, so f0touchX becomes its x of 55 and slot 1 goes inactive.
            surface.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, new float[] {0, 10, 20}, new float[] {1, 55, 65}));
            assertFalse(renderer.f1active);
            assertTrue(renderer.f0active);
            assertEquals(55, renderer.f0touchX);
            surface.onTouchEvent(fingers(MotionEvent.ACTION_UP, new float[] {1, 55, 65}));
            assertFalse(renderer.f0active);

            // pointer ids need not match indices: lifting the first of ids 3 and 5 leaves 5 in slot 0
            surface.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, new float[] {3, 10, 20}));
            surface.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                    new float[] {3, 10, 20}, new float[] {5, 50, 60}));
            surface.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, new float[] {3, 10, 20}, new float[] {5, 70, 80}));
            assertFalse(renderer.f1active);
            assertEquals(70, renderer.f0touchX);
        } finally {
            // Interrupting in finally ends the frame loop whatever the assertions did.
            frames.interrupt();
        }
    }

    @Test
    public void accelerationIsRemappedOnARotatedDisplay() {
        AccelerometerManager accelerometer = new AccelerometerManager(app);
        SensorEvent event = SensorEventBuilder.newBuilder().setValues(new float[] {1, 2, 3})
                .setSensor(shadowSensor()).build();
        // Each rotation change is followed by onResume before the same event (1, 2, 3) is
        // delivered again.
        accelerometer.onResume();
        accelerometer.onSensorChanged(event);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        accelerometer.onResume();
        accelerometer.onSensorChanged(event);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        accelerometer.onResume();
        accelerometer.onSensorChanged(event);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        accelerometer.onResume();
        accelerometer.onSensorChanged(event);
        // x and y swap with a sign change at 90 and 270, while z is negated only at 0 and 180.
        assertEquals(Arrays.asList("acceleration -1.0 -2.0 -3.0", "acceleration -2.0 1.0 3.0",
                "acceleration 1.0 2.0 -3.0", "acceleration 2.0 -1.0 3.0"), NativeEngine.calls);
    }

    /**
     * The default accelerometer, used only as the sensor the built event names.
     */
    private Sensor shadowSensor() {
        return ((android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
}
