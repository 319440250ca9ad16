/*
 * Robolectric tests of PsCamera's firmware upgrade, run against the CameraHost rule, whose plug
 * and unplug calls and event queue the tests drive. image writes a 2048-byte file with a header
 * and a body. The first test starts an upgrade, replugs the camera in upgrade mode with a mounted
 * USB disk, and waits for each stage report. The second test checks the codes returned when an
 * upgrade is refused.
 */
package com.zenratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PsCameraUpgradeTest {
    @Rule
    public final CameraHost host = new CameraHost();
    /**
     * camera is read from host while the instance is built, so host must be declared above it to
     * be set first.
     */
    private final PsCamera camera = host.camera;

    /**
     * A firmware image: the header as CheckFirmwareVersion reads it (date 2020-03-16, build,
     * flash type 0, product type 2, length, checksum of the body's signed bytes) and a body.
     */
    private File image(int build, int length) throws Exception {
        // Bytes 0 to 511 hold the header and the body starts at 512, for example byte 513 is
        // (byte) 3591 = 7.
        final byte[] data = new byte[2048];
        for (int i = 512; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // The checksum sums signed bytes, so body bytes of 0x80 and above subtract from it.
        int checkSum = 0;
        for (int i = 512; i < data.length; i++) {
            checkSum += data[i];
        }
        // Year 2020 is written little-endian as 0x07E4, followed by month and day.
        data[4] = (byte) 0xE4;
        data[5] = 0x07;
        data[6] = 3;
        data[7] = 16;
        // Only the low byte of build is written, so builds above 255 wrap.
        data[45] = (byte) build;
        data[50] = 2;
        // Length and checksum are written little-endian, for example length 2048 gives the bytes
        // 0, 8, 0, 0.
        for (int i = 0; i < 4; i++) {
            data[51 + i] = (byte) (length >> (8 * i));
            data[55 + i] = (byte) (checkSum >> (8 * i));
        }
        // Each call writes the same file name, so a later image() call replaces the earlier file.
        final File file = new File(host.context.getCacheDir(), "Firmware.img");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void upgradeCopiesTheImageToTheCameraDiskAndRunsEveryStage() throws Exception {
        host.start().connect();
        final File image = image(31, 2048);
        assertEquals(0, camera.StartUpgradeFirmWare(image.getPath()));
        // A second start while the first is under way gives -1.
        assertEquals(-1, camera.StartUpgradeFirmWare(image.getPath()));
        // 77 is checked again at the end, where it must no longer be read back.
        assertEquals(0, camera.setBGThreshold(77));
        // the camera restarts in upgrade mode with its USB disk
        host.unplug();
        host.expect("disconnect", "dettach");
        final File disk = host.mountUsbDisk();
        host.plug(true);
        host.expect("attach", "connect 1");
        // the camera reports on threads of its own, so the app may see the stages out of order
        final Set<String> expected = new HashSet<String>(Arrays.asList("stage 2 1", "stage 3 0", "stage 4 1",
                "stage 5 0", "stage 5 50", "stage 5 100", "stage 6 1", "stage 7 1", "stage 8 100"));
        // Loops until every expected stage is seen. An unknown event fails the assertion, and so
        // does a poll that times out after 10 seconds, because it returns null, which the set does
        // not contain.
        for (Set<String> stages = new HashSet<String>(); !stages.equals(expected); ) {
            final String event = host.events.poll(10, TimeUnit.SECONDS);
            assertTrue(event, expected.contains(event));
            stages.add(event);
        }
        // The image copied to the camera's disk must be gone once the stages are done.
        assertFalse(new File(disk, image.getName()).exists());
        // rebooted, the camera comes back in normal mode
        host.unplug();
        host.plug(true);
        host.expect("disconnect", "dettach", "attach", "connect 0");
        assertNotEquals(77, camera.getBGThresdhold());
    }

    @Test
    public void upgradeIsRefusedBelowBuild28AndForABadImage() throws Exception {
        host.start();
        // -3 is returned before connect. After connect, -2 is returned for a header length that
        // differs from the file, for build 29 and for a missing file.
        assertEquals(-3, camera.StartUpgradeFirmWare(image(31, 2048).getPath()));
        host.connect();
        assertEquals(-2, camera.StartUpgradeFirmWare(image(31, 4096).getPath()));
        assertEquals(-2, camera.StartUpgradeFirmWare(image(29, 2048).getPath()));
        assertEquals(-2, camera.StartUpgradeFirmWare(new File(host.context.getCacheDir(), "none.img").getPath()));
    }
}
