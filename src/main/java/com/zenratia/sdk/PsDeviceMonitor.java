/*
 * Keeps USB device events in one order by sending everything to the listener from a single
 * HandlerThread. The broadcast receiver gets attach, detach and permission intents, and
 * registerReceiver without a handler runs it on the main thread; it only posts work to that
 * handler. Connected devices are opened with UsbManager, and their control blocks are cached by
 * device name until detach or destroy closes them. Call register before any events are expected.
 * requestPermission starts a connect, either directly or through the permission broadcast. destroy
 * ends everything and quits the thread, so the monitor cannot be used after it.
 */
package com.zenratia.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches USB for attach, detach and the answer to its own permission request, opens permitted
 * devices and reports all of it to the listener. The listener is called on the monitor's own
 * thread, in the order the events came.
 */
public class PsDeviceMonitor {
    private static final String TAG = "PsDeviceMonitor";
    /**
     * The same action is used for the receiver's filter and for the PendingIntent given to
     * UsbManager, so the user's answer to the permission dialog comes back to this receiver;
     * CameraHost also sends it to imitate that answer.
     */
    static final String ACTION_USB_PERMISSION = "com.zenratia.sdk.USB_PERMISSION";

    /**
     * The int results of onAttach and onConnect are dropped by every call in the monitor; all five
     * methods run on the monitor's handler thread.
     */
    public interface OnDeviceConnectListener {
        public int onAttach(UsbDevice device);

        /**
         * createNew is true only when this call has just opened the connection, and false when the
         * cached block for the device name is reused.
         */
        public int onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        public void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        public void onDettach(UsbDevice device);

        public void onCancel(UsbDevice device);
    }

    /**
     * An opened device, kept by the monitor until the device detaches or the monitor is destroyed.
     */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        /**
         * Called only by the monitor, either after onDisconnect or in destroy, so the listener
         * must not use the block after onDisconnect returns.
         */
        void close() {
            mConnection.close();
        }
    }

    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    private final UsbManager mUsbManager;
    /**
     * Runs every listener call, one at a time, on the HandlerThread started in the constructor;
     * this keeps the order in which the events arrived.
     */
    private final Handler mHandler;
    /**
     * Open blocks by device name.
     */
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<String, UsbControlBlock>();
    /**
     * Read and written only inside the synchronized register and unregister.
     */
    private boolean mRegistered = false;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // An intent without EXTRA_DEVICE has nothing to report and is ignored.
            if (null == device) {
                return;
            }
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mHandler.post(() -> mListener.onAttach(device));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mHandler.post(() -> detach(device));
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                // Not posted here, because connect posts its own work to the handler.
                connect(device);
            } else {
                mHandler.post(() -> mListener.onCancel(device));
            }
        }
    };

    public PsDeviceMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        final HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Starts watching USB and reports onAttach for each device already attached.
     */
    public synchronized void register() {
        if (!mRegistered) {
            final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The permission answer comes from a PendingIntent aimed at this package, so an
            // unexported receiver still gets it.
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mRegistered = true;
        }
        // This runs on every call, even when already registered, so each call reports onAttach
        // again for every attached device; PsCameraConnectTest sees this as a fresh "attach" after
        // stop and start.
        for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
            mHandler.post(() -> mListener.onAttach(device));
        }
    }

    /**
     * Stops watching USB; the open blocks stay open.
     */
    public synchronized void unregister() {
        // The cached blocks stay open, so a later register and connect reuse them, with createNew
        // false.
        if (mRegistered) {
            mContext.unregisterReceiver(mUsbReceiver);
            mRegistered = false;
        }
    }

    public void destroy() {
        // Unregistering first stops new broadcasts from queuing work while the blocks are being
        // closed.
        unregister();
        synchronized (mCtrlBlocks) {
            for (UsbControlBlock ctrlBlock : mCtrlBlocks.values()) {
                ctrlBlock.close();
            }
            mCtrlBlocks.clear();
        }
        // quitSafely still runs the messages already due, then stops the thread, so no listener
        // call comes after that point.
        mHandler.getLooper().quitSafely();
    }

    /**
     * Connects at once when permission is held, else asks UsbManager. Returns false when it could
     * not ask.
     */
    public boolean requestPermission(UsbDevice device) {
        // With permission already held, no broadcast is involved; the device is connected right
        // away.
        if (mUsbManager.hasPermission(device)) {
            connect(device);
            return true;
        }
        final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        try {
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
            // broadcast, and the receiver reads both.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
        } catch (RuntimeException ex) {
            Log.e(TAG, "requestPermission failed:" + ex);
            return false;
        }
        return true;
    }

    /**
     * Reuses the block already open for the device (createNew false), else opens a new one.
     */
    private void connect(final UsbDevice device) {
        mHandler.post(() -> {
            UsbControlBlock ctrlBlock;
            boolean createNew = false;
            // The lookup and the open happen under one lock, so one device name never gets two
            // open connections, and destroy cannot clear the map halfway through.
            synchronized (mCtrlBlocks) {
                ctrlBlock = mCtrlBlocks.get(device.getDeviceName());
                if (null == ctrlBlock) {
                    final UsbDeviceConnection connection = mUsbManager.openDevice(device);
                    // If the open fails, it is only logged; the listener gets no call at all.
                    if (null == connection) {
                        Log.e(TAG, "open failed:" + device.getDeviceName());
                        return;
                    }
                    ctrlBlock = new UsbControlBlock(device, connection);
                    mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
                    createNew = true;
                }
            }
            // Called outside the lock, so the listener may call back into the monitor without
            // blocking destroy.
            mListener.onConnect(device, ctrlBlock, createNew);
        });
    }

    private void detach(UsbDevice device) {
        final UsbControlBlock ctrlBlock;
        synchronized (mCtrlBlocks) {
            ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        }
        if (null != ctrlBlock) {
            // onDisconnect comes before close, so the listener can still use the connection; in
            // the test, unplugging a connected camera gives "disconnect" and then "dettach".
            mListener.onDisconnect(device, ctrlBlock);
            ctrlBlock.close();
        }
        // Reported even for a device that was never connected, such as one whose permission was
        // refused.
        mListener.onDettach(device);
    }
}
