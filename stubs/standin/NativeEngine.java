package standin;

import com.talnelix.AccelerometerManager;
import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.Download;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AR SDK's native engine, which is not here. Robolectric shadows (listed in
 * robolectric.properties, which instruments com.talnelix) answer the natives that the SDK's Java
 * side calls: each keeps what the engine is handed in {@link #calls}, downloads keep their length,
 * data and statuses in {@link #downloads}, and the two profanity-pattern calls answer with Base64
 * patterns. Nothing is tracked or rendered; natives not shadowed here return their defaults.
 */
public class NativeEngine {

    /** What the engine was handed, in order: "photo", "module Zapcode dir dir", "editText text", ... */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /** Each download the engine started, by its pointer. */
    public static final Map<Integer, Transfer> downloads = new ConcurrentHashMap<>();

    public static class Transfer {
        public volatile long length = -1;
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public final List<Integer> statuses = new CopyOnWriteArrayList<>();
    }

    /** Forgets what the engine was handed. */
    public static void reset() {
        calls.clear();
        downloads.clear();
    }

    private static Transfer transfer(int download) {
        return downloads.computeIfAbsent(download, d -> new Transfer());
    }

    private static String base64(String pattern) {
        return Base64.getEncoder().encodeToString(pattern.getBytes(StandardCharsets.UTF_8));
    }

    @Implements(SceneGraph.class)
    public static class ShadowSceneGraph {
        @Implementation
        protected void nativeOnCreate(String packageName, byte[] key) {
            calls.add("create " + packageName + " key of " + key.length + " bytes");
        }

        @Implementation
        protected static void nativeOnDestroy() {
            calls.add("destroy");
        }

        @Implementation
        protected static void nativeClearResources() {
            calls.add("clearResources");
        }

        @Implementation
        protected static void nativePerformUpdateToolbar() {
            calls.add("updateToolbar");
        }

        @Implementation
        protected static void nativeOnPhoto() {
            calls.add("photo");
        }

        @Implementation
        protected static void nativeOnGif() {
            calls.add("gif");
        }

        @Implementation
        protected static void nativeOnSwitchCamera() {
            calls.add("switchCamera");
        }

        @Implementation
        protected static void nativeConstructStandardController() {
            calls.add("controller");
        }

        @Implementation
        protected static String nativeGetPartWordRegex() {
            return base64("darn|frick");
        }

        @Implementation
        protected static String nativeGetWordRegex() {
            return base64("\\b(heck|dang)\\b");
        }

        @Implementation
        protected static void nativePerformEditText(String text) {
            calls.add("editText " + text);
        }
    }

    @Implements(Zapcode.class)
    public static class ShadowZapcode {
        @Implementation
        protected void nativeConstructModule(String zapcodePackageDirectory, String packagesDirectory) {
            calls.add("module Zapcode " + zapcodePackageDirectory + " " + packagesDirectory);
        }
    }

    @Implements(Standard.class)
    public static class ShadowStandard {
        @Implementation
        protected void nativeConstructModule(String packageName, String packagesDirectory) {
            calls.add("module Standard " + packageName + " " + packagesDirectory);
        }
    }

    @Implements(AccelerometerManager.class)
    public static class ShadowAccelerometerManager {
        @Implementation
        protected void supplyAcceleration(float x, float y, float z) {
            calls.add("acceleration " + x + " " + y + " " + z);
        }
    }

    @Implements(Download.class)
    public static class ShadowDownload {
        @Implementation
        protected void setLength(int download, long length) {
            transfer(download).length = length;
        }

        @Implementation
        protected void supplyData(int download, byte[] data, long length) {
            transfer(download).data.write(data, 0, (int) length);
        }

        @Implementation
        protected void setStatus(int download, int status) {
            transfer(download).statuses.add(status);
        }
    }
}
