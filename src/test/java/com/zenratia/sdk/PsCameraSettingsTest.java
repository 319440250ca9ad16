/*
 * Checks that settings made before preview are held and sent when the camera connects, and that
 * settings made during preview are written and read back at once. The rest of the file covers how
 * the data type index and the work mode select the device code, and how WDR, slave mode, DSP,
 * p-sensor and factory mode respond before and after a camera connects.
 */
package com.zenratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings: cached before preview and pushed at connect, written during preview; the data type
 * and work mode codes; WDR, slave mode, DSP, p-sensor and factory mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PsCameraSettingsTest {
    @Rule
    public final CameraHost host = new CameraHost();
    private final PsCamera camera = host.camera;

    @Test
    public void settingsCachedBeforePreviewArePushedAtConnectAndWrittenDuringIt() throws Exception {
        host.start();
        // With no camera yet, the setter still returns 0 and only holds the value.
        assertEquals(0, camera.setPulseCount(150));
        camera.setBGThreshold(33);
        camera.setGmmGain(0x80);
        camera.setDepthRange(2);
        // The getter gives 0 before connect, so a held value cannot be read back until the camera
        // is there.
        assertEquals(0, camera.getBGThresdhold());
        host.connect();
        // All four held values are read back after connect, so connecting sends them to the
        // camera.
        assertEquals(150, camera.getPulseCount());
        assertEquals(33, camera.getBGThresdhold());
        assertEquals(0x80, camera.getGmmGain());
        assertEquals(2, camera.getDepthRange());
        camera.setBGThreshold(44);
        camera.setDepthRange(1);
        // During preview, a new value can be read back right away.
        assertEquals(44, camera.getBGThresdhold());
        assertEquals(1, camera.getDepthRange());
    }

    /**
     * Code 101 is the one with which enabling TOF frames also sends pulse count -1.
     */
    @Test
    public void dataTypeIndexAndWorkModeMapToDeviceCodes() throws Exception {
        host.start().connect();
        camera.setPulseCount(150);
        camera.setDataType(3);
        camera.setTofFrameEnabled(true);
        // Data type index 3 leaves the pulse count alone when TOF frames are enabled.
        assertEquals(150, camera.getPulseCount());
        camera.setDataType(7);
        camera.setTofFrameEnabled(true);
        // Index 7 gives the -1 pulse count that the method's comment ties to code 101.
        assertEquals(-1, camera.getPulseCount());
        // Reset to 150 so the next check can tell whether -1 is sent again.
        camera.setPulseCount(150);
        camera.setWorkMode(PsCamera.STANDBY_MODE);
        camera.setTofFrameEnabled(true);
        // STANDBY_MODE keeps 150, and CODE_MODE gives -1 in the same way index 7 did.
        assertEquals(150, camera.getPulseCount());
        camera.setWorkMode(PsCamera.CODE_MODE);
        camera.setTofFrameEnabled(true);
        assertEquals(-1, camera.getPulseCount());
    }

    @Test
    public void wdrSlaveDspPsensorAndFactoryModeActOnlyDuringPreview() throws Exception {
        host.start();
        final PsParameter.PsWDRMode mode = new PsParameter.PsWDRMode();
        mode.totalRange = 2;
        mode.range1 = 1;
        mode.range1Count = 3;
        // Before preview the WDR setter refuses with -1.
        assertEquals(-1, camera.setWDRMode(mode));
        assertEquals(0, camera.setDSPEnable(true));
        // setDSPEnable returned 0, but isDSPEnable still reads 0, so the setting was not applied
        // without a camera.
        assertEquals(0, camera.isDSPEnable());
        assertEquals(-1, camera.getPsensorData());
        assertEquals(-1, camera.setFactoryModeEnable(true));

        host.connect();
        assertEquals(0, camera.setWDRMode(mode));
        final PsParameter.PsWDRMode read = new PsParameter.PsWDRMode();
        assertEquals(0, camera.getWDRMode(read));
        assertEquals(2, read.totalRange);
        assertEquals(3, read.range1Count);
        assertEquals(0, camera.setWDRStyle(1));
        // A PsThreshold with both thresholds at their default of zero is accepted.
        assertEquals(0, camera.setWDRThreshold(new PsParameter.PsThreshold()));
        assertEquals(0, camera.setSlaveModeEnabled(true));
        camera.setDSPEnable(true);
        assertEquals(1, camera.isDSPEnable());
        camera.setPsensorEnable(true, true);
        assertTrue(camera.isPsensorEnable());
        // The second flag decides what isPsensorEnable reads back.
        camera.setPsensorEnable(true, false);
        assertFalse(camera.isPsensorEnable());
        camera.setPsensorCalib(900, 300);
        final PsParameter.PsPsensorThreshold threshold = new PsParameter.PsPsensorThreshold();
        assertEquals(0, camera.getPsensorCalib(threshold));
        assertEquals(900, threshold.high);
        assertEquals(300, threshold.low);
        // With a camera, p-sensor data is not negative, while -1 meant no camera.
        assertTrue(camera.getPsensorData() >= 0);
        assertEquals(0, camera.setFactoryModeEnable(true));
    }
}
