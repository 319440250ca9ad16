package com.zenratia.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests and the example: plugs the stand-in camera in and out of USB,
 * answers its permission request and mounts its USB disk; and the app's part: a listener, frame
 * callback and upgrade callback that record what PsCamera reports. As a test rule it destroys the
 * camera after each test.
 */
class CameraHost extends ExternalResource implements PsCamera.OnPicoCameraConnectListener, IFrameCallback, IUpgradeStatusCallback {
    final Context context = RuntimeEnvironment.getApplication();
    final PsCamera camera = new PsCamera();
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * The last frame of each type, taken out by awaitFrame.
     */
    final Map<PsFrame.FrameType, PsFrame> frames = new ConcurrentHashMap<PsFrame.FrameType, PsFrame>();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final UsbDevice device;

    CameraHost() {
        final UsbInterface usbInterface = new UsbInterface(0, 0, "Depth Camera", 14, 1, 0);
        usbInterface.setEndpoints(new UsbEndpoint[0]);
        final UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1d6b, 0x0102, 239, 2, 1, "Zenratia",
                "Depth Camera", "1.0", new UsbConfiguration[] {configuration}, "ZR2019100001",
                false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "ZR2019100001";
                    }
                });
    }

    @Override
    protected void after() {
        camera.destroy();
    }

    /**
     * init and start as an app does, with this host as listener and callbacks.
     */
    CameraHost start() {
        camera.init(context, this);
        camera.setFrameCallback(this);
        camera.setUpgradeStatusCallback(this);
        camera.start(context);
        return this;
    }

    /**
     * Plugs in a permitted camera and waits for the normal connect and, as PsCamera reports that
     * before it starts preview, for the first frame.
     */
    CameraHost connect() throws InterruptedException {
        plug(true);
        expect("attach", "connect 0");
        for (int i = 0; i < 40 && frames.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return this;
    }

    void plug(boolean permitted) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    void unplug() {
        shadowOf(usbManager).removeUsbDevice(device);
        send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * The user's answer to the monitor's permission request.
     */
    void answerPermission(boolean granted) {
        send(new Intent(PsDeviceMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mounts the camera's USB disk, on the volume that holds the app's external files directory,
     * and returns that directory.
     */
    File mountUsbDisk() {
        final File filesDir = context.getExternalFilesDirs(null)[0];
        final String path = filesDir.getAbsolutePath();
        final File root = new File(path.substring(0, path.indexOf("/Android")));
        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolume("id", root, root, "USB disk", false, true,
                false, false, false, 0, UserHandle.CURRENT, null, "uuid", Environment.MEDIA_MOUNTED));
        return filesDir;
    }

    /**
     * Takes the next events the app is told, in order, each within 10 s.
     */
    void expect(String... names) {
        for (String name : names) {
            try {
                assertEquals(name, events.poll(10, TimeUnit.SECONDS));
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Takes a frame of the type that arrives from 100 ms on (when one in flight is past), within
     * 2 s, or null.
     */
    PsFrame awaitFrame(PsFrame.FrameType type) throws InterruptedException {
        Thread.sleep(100);
        frames.remove(type);
        for (int i = 0; i < 40 && !frames.containsKey(type); i++) {
            Thread.sleep(50);
        }
        return frames.get(type);
    }

    @Override
    public void onAttach() {
        events.add("attach");
    }

    @Override
    public void onDettach() {
        events.add("dettach");
    }

    @Override
    public void onConnect(int cameraState) {
        events.add("connect " + cameraState);
    }

    @Override
    public void onDisconnect() {
        events.add("disconnect");
    }

    @Override
    public void onCancel() {
        events.add("cancel");
    }

    @Override
    public void onError() {
        events.add("error");
    }

    @Override
    public void onFrame(PsFrame frame) {
        frames.put(frame.frameType, frame);
    }

    @Override
    public void onUpgradeStatus(int stage, int percent) {
        events.add("stage " + stage + " " + percent);
    }
}
