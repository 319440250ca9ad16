/*
 * Checks that init alone starts dumping the app's log into logcat.log, and that the log dump flag
 * and destroy stop it. Each check looks for a line that the SDK logs, waiting for it until a
 * deadline passes.
 */
package com.zenratia.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PsCameraLogTest {
    @Rule
    public final CameraHost host = new CameraHost();
    private final PsCamera camera = host.camera;
    /**
     * The same file under the external files directory that LogcatHelper appends to.
     */
    private final File dump = new File(host.context.getExternalFilesDir(null), "logcat.log");

    /**
     * Whether the dump holds the text within the time given.
     */
    private boolean dumped(String text, long millis) throws Exception {
        // Polls every 50 ms until the deadline, because lines reach the file from the dump thread
        // with some delay.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (dump.exists() && new String(Files.readAllBytes(dump.toPath())).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initDumpsTheLogUntilTurnedOffOrDestroyed() throws Exception {
        camera.init(host.context, host);
        // No start or connect is needed; init alone logs the listener and starts the dump.
        assertTrue(dumped("listener:" + host, 5000));
        assertTrue(dumped("current SDK version is  2.0.0.17", 5000));
        camera.setLogDumpFlag(false);
        camera.setPulseCount(424242);
        // With the dump turned off, the line logged by setPulseCount does not appear within 1.5 s.
        assertFalse(dumped("pulseCount:424242", 1500));
        camera.setLogDumpFlag(true);
        // Once the dump is back on, the line logged while it was off still reaches the file.
        assertTrue(dumped("pulseCount:424242", 5000));
        camera.destroy();
        camera.setPulseCount(515151);
        // After destroy, new lines no longer reach the file.
        assertFalse(dumped("pulseCount:515151", 1500));
    }
}
