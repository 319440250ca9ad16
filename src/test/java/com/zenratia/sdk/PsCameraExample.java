/*
 * Follows the calls an app makes: init with a listener, set a frame callback, start, then wait for
 * the connect state and the first depth frame. It then reads the device info, turns the depth
 * frame into a bitmap, and finally stops and destroys the camera. The queues move results from the
 * SDK's callback threads to the test thread.
 */
package com.zenratia.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app's use of PsCamera: mvn -q test -Dtest=PsCameraExample. Under Robolectric, CameraHost
 * does the host's part and plugs the stand-in camera in.
 */
@RunWith(RobolectricTestRunner.class)
public class PsCameraExample {
    @Test
    public void run() throws Exception {
        final CameraHost host = new CameraHost();
        final Context context = host.context;
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
        final BlockingQueue<PsFrame> depthFrames = new LinkedBlockingQueue<PsFrame>();

        final PsCamera camera = new PsCamera();
        camera.init(context, new PsCamera.OnPicoCameraConnectListener() {
            public void onAttach() {}
            public void onDettach() {}
            // cameraState is the value that the tests expect to be 0 for a normal connect.
            public void onConnect(int cameraState) {
                states.add(cameraState);
            }
            public void onDisconnect() {}
            public void onCancel() {}
            public void onError() {}
        });
        // The callback gets frames of every enabled type, so this keeps only the depth frames.
        camera.setFrameCallback(frame -> {
            if (PsFrame.FrameType.DepthFrame == frame.frameType) {
                depthFrames.offer(frame);
            }
        });
        camera.start(context);
        // Plugging in comes after start, so the monitor is already registered to see the attach
        // broadcast.
        host.plug(true);

        System.out.println("connect state: " + states.poll(10, TimeUnit.SECONDS));
        // Read after the connect state arrives, because before that both getters return empty
        // strings.
        System.out.println("serial: " + camera.getSn() + ", firmware: " + camera.getFWVerion());
        final PsFrame frame = depthFrames.poll(10, TimeUnit.SECONDS);
        // The bitmap takes its size from the frame, because the converter writes width times
        // height pixels.
        final Bitmap bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
        // maxValue 4000 sets the depth that maps to white; larger values are clipped to white.
        camera.Y16ToRgba_bf(frame.frameData, bitmap, frame.width, frame.height, 4000);
        System.out.println("depth image: " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", pixel (160, 120): #" + Integer.toHexString(bitmap.getPixel(160, 120)));
        // stop ends preview and destroy then releases the camera.
        camera.stop();
        camera.destroy();
    }
}
