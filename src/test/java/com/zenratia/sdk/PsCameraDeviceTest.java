/*
 * Checks what PsCamera reports before and after a camera connects. The device info strings, the
 * camera parameters, and restart and reboot all need a connected camera. The frame converters
 * write into a Bitmap or a ByteBuffer and are checked pixel by pixel.
 */
package com.zenratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * Device info, camera parameters, conversions, restart and reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class PsCameraDeviceTest {
    @Rule
    public final CameraHost host = new CameraHost();
    private final PsCamera camera = host.camera;

    @Test
    public void deviceInfoComesFromTheCamera() throws Exception {
        host.start();
        // Before a camera connects, the info getters return empty strings rather than null.
        assertEquals("", camera.getSn());
        assertEquals("", camera.getFWVerion());
        host.connect();
        assertEquals("ZR2019100001", camera.getSn());
        assertEquals("PCBA-TOF-A02", camera.getPCBA());
        // TOF_20200315_V30: year, (month << 8) + day, build
        assertEquals("2020.783.30", camera.getFWVerion());
        assertEquals("HW_V1.2", camera.getHWVerion());
        assertEquals("SPI_NOR", camera.getFlashType());
        assertEquals("2.0.0.17", camera.getSDKVerion());
        assertEquals("Depth Camera", camera.getDeviceName());
    }

    @Test
    public void cameraParametersAreFilledIn() throws Exception {
        host.start().connect();
        final PsParameter.CameraParameter depth = new PsParameter.CameraParameter();
        final PsParameter.CameraParameter rgb = new PsParameter.CameraParameter();
        final PsParameter.CameraExtrinsicParameter extrinsic = new PsParameter.CameraExtrinsicParameter();
        camera.getDepthCameraParameter(depth);
        camera.getRgbCameraParameter(rgb);
        camera.getCameraExtrinsicParameter(extrinsic);
        // Only positive values are checked for the intrinsics; the extrinsics are checked against
        // exact values.
        assertTrue(depth.fx > 0 && depth.cx > 0);
        assertTrue(rgb.fy > 0 && rgb.cy > 0);
        assertEquals(1.0, extrinsic.rotation[0], 0);
        assertEquals(-25.0, extrinsic.translation[0], 0);
    }

    @Test
    public void conversionsNeedACameraAndGiveRgbaPixels() throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // 16-bit little-endian 500 and 2000: half of maxValue 1000, and clipped at it
        final byte[] y16 = {(byte) 0xF4, 0x01, (byte) 0xD0, 0x07};
        host.start();
        // Without a camera the call still returns 0 but writes nothing, so the new bitmap's first
        // pixel stays 0, which is transparent black.
        assertEquals(0, camera.Y16ToRgba_bf(ByteBuffer.wrap(y16), bitmap, 2, 1, 1000));
        assertEquals(0, bitmap.getPixel(0, 0));

        host.connect();
        assertEquals(0, camera.Y16ToRgba_bf(ByteBuffer.wrap(y16), bitmap, 2, 1, 1000));
        // Value 500 against maxValue 1000 scales to half of 255, giving 0x7F on R, G and B with
        // full alpha.
        assertEquals(0xFF7F7F7F, bitmap.getPixel(0, 0));
        // 2000 is above maxValue, so it is clipped to white.
        assertEquals(0xFFFFFFFF, bitmap.getPixel(1, 0));
        camera.Y16ToRgba(new byte[] {0, 0, (byte) 0xE8, 0x03}, bitmap, 2, 1, 1000);
        assertEquals(0xFF000000, bitmap.getPixel(0, 0));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(1, 0));
        // An 8-bit gray byte is copied into R, G and B, and alpha is set to 0xFF.
        camera.Y8ToRgba_bf(ByteBuffer.wrap(new byte[] {0x10, (byte) 0xF0}), bitmap, 2, 1);
        assertEquals(0xFF101010, bitmap.getPixel(0, 0));
        assertEquals(0xFFF0F0F0, bitmap.getPixel(1, 0));
        final byte[] rgb = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        // The RGB888 bytes go in as R, G, B, so 11 22 33 becomes opaque 0xFF112233.
        camera.RgbToRgba_bf(ByteBuffer.wrap(rgb), bitmap, 2, 1);
        assertEquals(0xFF112233, bitmap.getPixel(0, 0));
        assertEquals(0xFF445566, bitmap.getPixel(1, 0));
        camera.RgbToRgba(new byte[] {0x66, 0x55, 0x44, 0x33, 0x22, 0x11}, bitmap, 2, 1);
        assertEquals(0xFF665544, bitmap.getPixel(0, 0));
        final ByteBuffer rgba = ByteBuffer.allocate(8);
        // The ByteBuffer variant takes no maxValue. getInt reads big-endian, so the word shows the
        // bytes in output order, R, G, B and then alpha 0xFF last.
        camera.Y16ToRgba(new byte[] {0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF}, rgba, 2, 1);
        assertEquals(0x7F7F7FFF, rgba.getInt(0));
        assertEquals(0xFFFFFFFF, rgba.getInt(4));
    }

    @Test
    public void restartAndRebootNeedACamera() throws Exception {
        host.start();
        // Both return -1 while no camera is connected, and 0 once one is.
        assertEquals(-1, camera.restartCamera());
        assertEquals(-1, camera.rebootCamera());
        host.connect();
        assertEquals(0, camera.restartCamera());
        assertEquals(0, camera.rebootCamera());
    }
}
