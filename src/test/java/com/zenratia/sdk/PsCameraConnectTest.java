/*
 * Each test drives PsCamera through CameraHost's USB plugging and permission answers, then checks
 * the listener's event names in order. The host rule destroys the camera after each test.
 */
package com.zenratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connect, permission, stop and start, destroy, unplug and plug again.
 */
@RunWith(RobolectricTestRunner.class)
public class PsCameraConnectTest {
    @Rule
    public final CameraHost host = new CameraHost();

    @Test
    public void permittedCameraConnectsAndPreviews() throws Exception {
        host.start().connect();
        assertNotNull(host.awaitFrame(PsFrame.FrameType.DepthFrame));
    }

    @Test
    public void cameraWithoutPermissionAsksAndConnectsWhenGranted() {
        // Without permission, PsCamera has the monitor ask for it, and no connect comes until the
        // answer.
        host.start().plug(false);
        host.expect("attach");
        host.answerPermission(true);
        host.expect("connect 0");
    }

    @Test
    public void refusedPermissionCancels() {
        host.start().plug(false);
        host.answerPermission(false);
        // Both events wait in the host's queue, so they can be checked after the answer is sent.
        host.expect("attach", "cancel");
    }

    @Test
    public void stopThenStartResumesOnTheOpenCameraAndDestroyClosesIt() throws Exception {
        host.start().connect();
        host.camera.stop();
        assertNull(host.awaitFrame(PsFrame.FrameType.DepthFrame));
        host.camera.start(host.context);
        // start registers again, and registering reports the still-attached camera as "attach".
        host.expect("attach");
        assertNotNull(host.awaitFrame(PsFrame.FrameType.DepthFrame));
        // No "connect" follows the restart, yet frames resume, so preview runs on the camera that
        // was already open.
        assertNull(host.events.poll());
        host.camera.destroy();
        assertEquals("", host.camera.getSn());
        assertNull(host.awaitFrame(PsFrame.FrameType.DepthFrame));
    }

    @Test
    public void unpluggedCameraConnectsAnewWhenPluggedAgain() throws Exception {
        host.start().connect();
        host.unplug();
        host.expect("disconnect", "dettach");
        // The detach dropped the cached block, so plugging in again goes through attach and
        // connect once more.
        host.plug(true);
        host.expect("attach", "connect 0");
    }
}
