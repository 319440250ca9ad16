/*
 * Checks that frames arrive only for the enabled types, in the pixel format each type is set to,
 * and that enabling and disabling types and changing formats take effect during preview. Frames
 * are sampled through CameraHost.awaitFrame, which drops any frame already in flight.
 */
package com.zenratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PsCameraFramesTest {
    @Rule
    public final CameraHost host = new CameraHost();
    private final PsCamera camera = host.camera;

    @Test
    public void framesOfEachEnabledKindArriveInTheFormatSet() throws Exception {
        host.start();
        // Turned off before connect, so preview starts without IR frames.
        camera.setIrFrameEnabled(false);
        host.connect();
        final PsFrame depth = host.awaitFrame(PsFrame.FrameType.DepthFrame);
        assertEquals(PsFrame.PixelFormat.PixelFormatDepthMM16, depth.pixelFormat);
        // DepthMM16 takes two bytes per pixel, so the buffer holds width times height times 2
        // bytes.
        assertEquals(depth.width * depth.height * 2, depth.frameData.capacity());
        assertEquals(PsFrame.PixelFormat.PixelFormatRGB888, host.awaitFrame(PsFrame.FrameType.RGBFrame).pixelFormat);
        // awaitFrame returns null when no frame of that type arrives within its wait.
        assertNull(host.awaitFrame(PsFrame.FrameType.IRFrame));

        // The format is set before IR is turned on, so the first IR frames already use Gray16.
        camera.setFramePixelFormat(PsFrame.FrameType.IRFrame, PsFrame.PixelFormat.PixelFormatGray16);
        camera.setIrFrameEnabled(true);
        camera.setRgbFrameEnabled(false);
        final PsFrame ir = host.awaitFrame(PsFrame.FrameType.IRFrame);
        assertNotNull(ir);
        assertEquals(PsFrame.PixelFormat.PixelFormatGray16, ir.pixelFormat);
        assertNull(host.awaitFrame(PsFrame.FrameType.RGBFrame));
    }
}
