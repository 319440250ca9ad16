package com.zenratia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PsCamera {
    /**
     * Work modes accepted by setWorkMode, each mapped to a native data type code there: FACE_MODE
     * to 100, CODE_MODE to 101 and STANDBY_MODE to 102.
     */
    public static final int FACE_MODE = 1;
    public static final int CODE_MODE = 2;
    public static final int STANDBY_MODE = 3;
    // major Android version, taken from the leading digits of the release string
    private static final int androidVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\D")[0]);
    /**
     * Gates only the log calls wrapped in if (DEBUG); the other Log calls, including most errors,
     * always run.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "PsCamera";
    private static final String sdkVersion = "2.0.0.17";
    /**
     * Lock taken in start, stop, destroy, onAttach and the step of onConnect that closes a
     * previous session; the other reads and writes of the handle and native API run without it.
     */
    private final Object mSync = new Object();

    /**
     * Caller-facing events forwarded from mOnDeviceConnectListener. onConnect receives
     * CONNECT_NORMAL or CONNECT_UPGRADE after a successful connect, or -1 when the normal branch
     * finds no device or cannot open one. onError reports any other connect result.
     */
    public interface OnPicoCameraConnectListener {
        public void onAttach();

        public void onDettach();

        public void onConnect(int cameraState);

        public void onDisconnect();

        public void onCancel();

        public void onError();
    }

    /**
     * Created once by the first init and set back to null by destroy; start and stop do nothing
     * while it is null.
     */
    private PsDeviceMonitor mDeviceMonitor;
    /**
     * Paired with mDeviceHandle: device calls require both a non-null API and a non-zero handle,
     * and onDettach and destroy clear the two together.
     */
    private PsNativeApi mNativeApi = null;
    /**
     * Stored by setFrameCallback but only handed to the device in the normal branch of onConnect,
     * so a callback set while connected takes effect on the next connect.
     */
    private IFrameCallback mFrameCallback = null;
    private IUpgradeStatusCallback mUpgradeStatusCallback = null;
    private Context mContext = null;
    /**
     * Starts true, so init begins logcat dumping by default; destroy turns it off, and
     * setLogDumpFlag can change it at any time.
     */
    private boolean shouldDumpLog = true;

    /**
     * must call init() first
     */
    public void init (Context context, OnPicoCameraConnectListener listener) {
        if (DEBUG) Log.i(TAG, "init context:" + context + ", listener:" + listener);
        mContext = context;
        // Dumping needs a context; with a null context the flag stays set and nothing is started.
        if (shouldDumpLog && null != context) {
            LogcatHelper.getInstance(mContext).start();
        }
        // A repeated init keeps the existing monitor and also the first listener, because the
        // listener is stored only together with a new monitor.
        if (null == mDeviceMonitor) {
            mDeviceMonitor = new PsDeviceMonitor(context, mOnDeviceConnectListener);
            mOnPicoCameraConnectListener = listener;
            Log.e(TAG,"current SDK version is  " + sdkVersion);
        } else {
            Log.e(TAG,"DeviceMonitor is already exist");
        }
        // Created once and not cleared by destroy, so the same internal upgrade callback serves
        // every later connect and re-init.
        if (null == psUpgradeCallback) {
            psUpgradeCallback = new PsUpgradeStatusCallback();
        }
        if (DEBUG) Log.i(TAG, "init end");
    }

    /**
     * must call start() after init() and before stop()
     */
    public void start (Context context)
    {
        if (DEBUG) Log.i(TAG, "start: context:" + context);
        // Registering the monitor lets attach and connect events reach mOnDeviceConnectListener;
        // before init the monitor is null and this does nothing.
        synchronized (mSync) {
            if (null != mDeviceMonitor) {
                mDeviceMonitor.register();
            }
        }
        if (DEBUG) Log.i(TAG, "start end");
    }

    /**
     * must call stop() after start() and before destroy()
     */
    public void stop() {
        if (DEBUG) Log.i(TAG, "stop:");
        // The monitor is unregistered before preview stops. The handle and native API stay open,
        // and the createNew false branch of onConnect restarts preview on them.
        if (null != mDeviceMonitor) {
            mDeviceMonitor.unregister();
        }
        synchronized (mSync) {
            if (isStartPreview) {
                if (mNativeApi != null && 0 != mDeviceHandle) {
                    mNativeApi.stopPreview(mDeviceHandle, 0);
                }
                isStartPreview = false;
            }
        }
        if (DEBUG) Log.i(TAG, "stop end");
    }

    /**
     * must call destroy() after stop()
     */
    public void destroy() {
        Log.i(TAG, "destroy start");
        // Callbacks are dropped before teardown, so nothing is forwarded to the caller while the
        // monitor and native session are closed.
        mFrameCallback = null;
        mUpgradeStatusCallback = null;
        mOnPicoCameraConnectListener = null;
        synchronized (mSync) {
            if (null != mDeviceMonitor) {
                mDeviceMonitor.destroy();
                mDeviceMonitor = null;
            }
            // onConnect and onDettach call close(handle, false); here true is passed and shutDown
            // follows before both references are dropped.
            if (mNativeApi != null && 0 != mDeviceHandle) {
                mNativeApi.close(mDeviceHandle, true);
                mNativeApi.shutDown();
                mDeviceHandle = 0;
                mNativeApi = null;
            }
            if (null != mContext) {
                // Clearing shouldDumpLog after stopping keeps a later init from restarting logcat
                // dumping unless setLogDumpFlag(true) is called first.
                if (shouldDumpLog) {
                    LogcatHelper.getInstance(mContext).stop();
                    shouldDumpLog = false;
                }
                mContext = null;
            }
        }
        isStartPreview = false;
        Log.i(TAG, "destroy end");
    }

    /**
     * Filled by PsNativeApi.getDeviceInfo in onConnect; uri is the only field read here, and it is
     * passed to open for device index 0.
     */
    public static class PsDeviceInfo{
        String uri;
        String fw;
        int devicetype;
        int status;
        int SessionCount;
    }
    PsDeviceInfo deviceInfo1 = new PsDeviceInfo();
    PsDeviceInfo deviceInfo2 = new PsDeviceInfo();

    /**
     * 0 means no open device. Each device call checks it, and onConnect sets it from open.
     */
    private long mDeviceHandle = 0;

    PsDeviceInfo[] pDeviceInfo = new PsDeviceInfo[10];

    private static final int MAX_DEVICE_SUPPORT = 10;

    /**
     * Chooses between caching and sending in the setters. When false, values are only stored for
     * the next normal connect; when true, they go straight to the device. onConnect sets it after
     * startPreview; stop and destroy clear it.
     */
    private boolean isStartPreview = false;

    private OnPicoCameraConnectListener mOnPicoCameraConnectListener;


    /**
     * Results of PsNativeApi.connect that onConnect handles; any other result takes the error
     * branch. They are also the values of mDeviceStatus outside an upgrade stage, and
     * CONNECT_UPGRADE has the same value as DEVICE_UPGRADE_BEGIN.
     */
    public static  final int CONNECT_NORMAL = 0;
    public static  final int CONNECT_UPGRADE = 1;

    /**
     * Stage codes passed to onUpgradeStatus with a second value. For stages 4, 6 and 7 anything
     * other than 1 counts as failure. For stages 1 and 2, -1 counts as failure. Stage 5 carries a
     * percentage.
     */
    public interface DeviceStatus {
        public static final int DEVICE_NORMAL = 0;                      // normal
        /*upgrade status : start -> [ copy img -> check img ] -> upgrade -> check upgrade -> finish*/
        public static final int DEVICE_UPGRADE_BEGIN = 1;               // upgrade begin
        public static final int DEVICE_PRE_UPGRADE_IMG_COPY = 2;           // copy image
        public static final int DEVICE_UPGRADE_IMG_CHECK_DOING = 3;     // check image doing
        public static final int DEVICE_UPGRADE_IMG_CHECK_DONE = 4;      // check image done
        public static final int DEVICE_UPGRADE_UPGRAD_DOING = 5;        // upgrade doing use %
        public static final int DEVICE_UPGRADE_RECHECK_DOING = 6;       // check upgraded img doing
        public static final int DEVICE_UPGRADE_RECHECK_DONE = 7;        // check upgraded img done
        public static final int DEVICE_UPGRADE_UPGRAD_DONE = 8;         // upgrade done
    }

    /**
     * Set to CONNECT_NORMAL by each normal connect, to CONNECT_UPGRADE by StartUpgradeFirmWare,
     * and to each stage number by PsUpgradeStatusCallback. Any value other than CONNECT_NORMAL
     * makes most setters and getters return early.
     */
    private int mDeviceStatus = CONNECT_NORMAL;

    /**
     * Static, so every instance shares it. StartUpgradeFirmWare replaces it with the caller's
     * path, and startUpgradeProcess copies from it.
     */
    private static String ImagePathStr = "/sdcard/Firmware.img";


    /**
     * connect listener
     */
    private final PsDeviceMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new PsDeviceMonitor.OnDeviceConnectListener() {
        @Override
        public int onAttach(UsbDevice device) {
            // Returns 0 only when the monitor exists and requestPermission(device) returns true;
            // the caller's onAttach is notified first in either case.
            int ret = -1;
            if (DEBUG) Log.i(TAG, "onAttach:");
            synchronized (mSync) {
                if(null != mOnPicoCameraConnectListener) {
                    mOnPicoCameraConnectListener.onAttach();
                }

                if (null != mDeviceMonitor && true == mDeviceMonitor.requestPermission(device) ) {
                    ret = 0;
                }
            }
            return ret;
        }

        @Override
        public int onConnect(final UsbDevice device, final PsDeviceMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            if (DEBUG) Log.i(TAG, "onConnect:" + createNew + ", mNativeApi:" + mNativeApi);
            int ret = -1;

            // Same device without a new session: preview restarts on the existing handle and the
            // cached data type is sent again. isStartPreview is set before setTofFrameEnabled, so
            // the TOF flag is sent to the device rather than just cached.
            if (!createNew && null != mNativeApi && 0 != mDeviceHandle) {
                mNativeApi.startPreview(mDeviceHandle, 0);
                mNativeApi.setDataType(mDeviceHandle, 0, mDataType);
                isStartPreview = true;
                setTofFrameEnabled(bTofFrameEnabled);
                return 0;
            }

            String interfaceName = null;
            int iInterfaceCount = device.getInterfaceCount();

            // The last video-class interface gives the name returned by getDeviceName.
            for (int i = 0; i < iInterfaceCount; i++) {
                if (device.getInterface(i) != null) {
                    interfaceName = device.getInterface(i).getName();
                }
                if (null != interfaceName) {
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                        mDeviceName = interfaceName;
                    }
                }
            }
            synchronized (mSync) {
                // Any previous session is closed and the handle zeroed, then the thread waits 100
                // ms before a new PsNativeApi connects; an interrupted sleep is ignored.
                if (null != mNativeApi) {
                    mNativeApi.close(mDeviceHandle, false);
                    mDeviceHandle = 0;
                    try {
                        Thread.sleep(100);
                    } catch(Exception ex) {

                    }
                }
            }
            final PsNativeApi camera = new PsNativeApi();
            final int result = camera.connect(ctrlBlock);
            if (DEBUG) Log.i(TAG, "connect: result:" + result);
            switch (result) {
                case CONNECT_UPGRADE:
                {
                    // Upgrade connect: the new API is kept, the caller is told CONNECT_UPGRADE,
                    // and startUpgradeProcess runs on this same thread, polling for volumes for up
                    // to 20 × 200 ms before copying the image.
                    mNativeApi = camera;
                    if (null != psUpgradeCallback && 0 != mDeviceHandle ) {
                        camera.setUpgradeStatusCallback(mDeviceHandle, 0, psUpgradeCallback);
                    }
                    if (null != mOnPicoCameraConnectListener) {
                        mOnPicoCameraConnectListener.onConnect(CONNECT_UPGRADE);
                    }
                    startUpgradeProcess();
                    ret = 0;
                    break;
                }
                case CONNECT_NORMAL:
                {
                    // Any earlier upgrade status is reset here, which re-enables the setters and
                    // getters that check mDeviceStatus.
                    mDeviceStatus = CONNECT_NORMAL;
                    final int count = camera.getDeviceCount();
                    if (count > 0) {
                        camera.getDeviceInfo(deviceInfo1, 0);
                        mDeviceHandle = camera.open(deviceInfo1.uri);
                        // An open failure shuts the new API down without storing it, so mNativeApi
                        // stays null and mDeviceHandle stays 0.
                        if (0 == mDeviceHandle) {
                            Log.e(TAG, " camera open failed.");
                            camera.shutDown();
                            mOnPicoCameraConnectListener.onConnect(-1);
                            ret = -1;
                            break;
                        }
                        mNativeApi = camera;
                        // The device is put in data type 100 while every cached setting is sent;
                        // the cached mDataType is applied only after the firmware details are
                        // read.
                        camera.setDataType(mDeviceHandle, 0, 100);
                        camera.setTofFrameEnabled(mDeviceHandle, 0, bTofFrameEnabled);
                        camera.setBGThreshold(mDeviceHandle, 0, mThreshold);
                        camera.setDepthRange(mDeviceHandle, 0, mDepthRange);
                        camera.setGmmGain(mDeviceHandle, 0, mGmmGain);
                        camera.setImageMirror(mDeviceHandle, 0, mMirrorValue);
                        camera.setImageRotation(mDeviceHandle, 0, mImageRotation);
                        camera.setRgbResolution(mDeviceHandle, 0, mRgbResolutionIndex);
                        camera.setDepthUndistortionEnabled(mDeviceHandle, 0, bDepthUndistortionEnabled);
                        camera.setFilterEnabled(mDeviceHandle, 0, bDepthFilterEnabled);
                        camera.setTimeFilterEnabled(mDeviceHandle, 0, bDepthTimeFilterEnabled);
                        camera.setSpatialFilterEnabled(mDeviceHandle, 0, bSpatialFilterEnabled);
                        camera.setIrUndistortionEnabled(mDeviceHandle, 0, bIrUndistortionEnabled);
                        camera.setRgbUndistortionEnabled(mDeviceHandle, 0, bRgbUndistortionEnabled);
                        camera.setRgbCorrectionEnabled(mDeviceHandle, 0, bRgbCorrectionEnabled);
                        camera.setMapperEnabledDepthToRGB(mDeviceHandle, 0, bMapDepthToRgbEnabled);
                        camera.setMapperEnabledRGBToDepth(mDeviceHandle, 0, bMapRgbToDepthEnabled);
                        camera.setMapperEnabledRGBToIR(mDeviceHandle, 0, bMapRgbToIrEnabled);
                        // Only the IR frame's pixel format is cached and restored on connect,
                        // whatever frame type was last passed to setFramePixelFormat.
                        camera.setFramePixelFormat(mDeviceHandle, 0, PsFrame.FrameType.IRFrame.ordinal(), mIRPixelFormat);
                        camera.setPulseCount(mDeviceHandle, 0, mPulseCount);
                        camera.setDepthFrameEnabled(mDeviceHandle, 0, bDepthFrameEnabled);
                        camera.setIrFrameEnabled(mDeviceHandle, 0, bIrFrameEnabled);
                        camera.setRgbFrameEnabled(mDeviceHandle, 0, bRgbFrameEnabled);
                        camera.setRgbExplosureTimeAndGain(mDeviceHandle, 0, mExposureTime, mGain);
                        camera.setRgbAecEnabled(mDeviceHandle, 0, bRgbAecEnabled);
                        camera.setTofAecEnabled(mDeviceHandle, 0, bTofAecEnabled);
                        // The string is split on underscores. For "AB_20191010_x28", the last '_'
                        // is at 11, subFwVerion parses "28" (skipping the character after '_'),
                        // versionTime takes "20191010" from the 8 characters before it, and
                        // deviceType below takes "AB".
                        fwVerion = mNativeApi.getFWVer(mDeviceHandle, 0);
                        if (null != fwVerion) {
                            final int index_last_ = fwVerion.lastIndexOf("_");
                            if (-1 != index_last_) {
                                try {
                                    subFwVerion = Integer.parseInt(fwVerion.substring(index_last_ + 2, fwVerion.length()));
                                    versionTime = fwVerion.substring(index_last_ - 8, index_last_);
                                    // Either branch leaves mLastVersion equal to the parsed build
                                    // number.
                                    if (0 == mLastVersion) {
                                        mLastVersion = subFwVerion;
                                    } else if (mLastVersion != subFwVerion) {
                                        mLastVersion = subFwVerion;
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "subfwVerion parseInt()	parameter invalid ");
                                    subFwVerion = 0;
                                }
                                if (DEBUG) Log.i(TAG, "subfwVerion " + subFwVerion);
                            }
                            final int index_first_ = fwVerion.indexOf("_");
                            if (-1 != index_first_) {
                                deviceType = fwVerion.substring(0, index_first_);
                                if (DEBUG) Log.i(TAG, "deviceType " + deviceType);
                            }
                        } else {
                            Log.e(TAG, "get fwVersion failed");
                        }

                        // Stored in package-level fields; the public getFlashType and getFWVerion
                        // read the device again instead of these copies.
                        deviceName = mNativeApi.getDeviceName();
                        flashType = mNativeApi.getFlashType(mDeviceHandle, 0);

                        camera.setDataType(mDeviceHandle, 0, mDataType);
                        if(null != mOnPicoCameraConnectListener) {
                            mOnPicoCameraConnectListener.onConnect(CONNECT_NORMAL);
                        }
                        // The frame callback and the upgrade callback are attached only on this
                        // path; a new callback set while connected is not sent until the next
                        // normal connect.
                        if (null != mFrameCallback && 0 != mDeviceHandle ) {
                            camera.setFrameCallback(mDeviceHandle, 0, mFrameCallback, 0);
                        }
                        if (null != psUpgradeCallback && 0 != mDeviceHandle ) {
                            camera.setUpgradeStatusCallback(mDeviceHandle, 0, psUpgradeCallback);
                        } else {
                            Log.e(TAG, "onConnect: psUpgradeCallback:" + psUpgradeCallback);
                        }
                        // Preview starts last, after every setting and callback is in place;
                        // setting isStartPreview then switches the setters from caching to
                        // sending.
                        camera.startPreview(mDeviceHandle, 0);
                        isStartPreview = true;
                        ret = 0;
                        break;
                    } else {
                        Log.e(TAG, "Camera may be occupied by other applications.");
                        camera.shutDown();
                        mOnPicoCameraConnectListener.onConnect(-1);
                        ret = -1;
                        break;
                    }
                }
                default:
                {
                    if (null != mOnPicoCameraConnectListener) {
                        mOnPicoCameraConnectListener.onError();
                    }
                    // If the failure happens during an upgrade, reporting DEVICE_UPGRADE_BEGIN
                    // with -1 routes the callback into its failure path, which deletes the copied
                    // image and reboots the camera.
                    if (CONNECT_NORMAL != mDeviceStatus) {
                        psUpgradeCallback.onUpgradeStatus(DeviceStatus.DEVICE_UPGRADE_BEGIN, -1);
                    }
                    ret = -1;
                    break;
                }
            }

            return ret;
        }

        public void onDisconnect(final UsbDevice device, final PsDeviceMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.i(TAG, "onDisconnect: mDeviceStatus:" + mDeviceStatus);
            if (null != device) {
                // Preview is stopped only in normal status and isStartPreview is left unchanged;
                // the session stays open until onDettach.
                if (CONNECT_NORMAL == mDeviceStatus && 0 != mDeviceHandle && null != mNativeApi ) {
                    mNativeApi.stopPreview(mDeviceHandle, 0);
                }
                if (null != mOnPicoCameraConnectListener) {
                    mOnPicoCameraConnectListener.onDisconnect();
                }
            }
        }
        /**
         * called when the device detaches
         */
        public void onDettach(final UsbDevice device) {
            Log.e(TAG, "onDettach:");
            if (null != device) {
                // Closing with false and dropping both references makes later device calls no-ops
                // until a new connect.
                if (0 != mDeviceHandle && null != mNativeApi ) {
                    mNativeApi.close(mDeviceHandle, false);
                    mNativeApi = null;
                    mDeviceHandle = 0;
                }
                if (null != mOnPicoCameraConnectListener) {
                    mOnPicoCameraConnectListener.onDettach();
                }
            }
        }

        public void onCancel(final UsbDevice device) {
            if(null != mOnPicoCameraConnectListener) {
                mOnPicoCameraConnectListener.onCancel();
            }

            if (CONNECT_NORMAL != mDeviceStatus) {
                // Stage 9 matches no case in PsUpgradeStatusCallback, so it takes the default
                // branch, which deletes the copied image and reboots the camera.
                psUpgradeCallback.onUpgradeStatus(9, -1);
            }
        }
    };

    public PsDeviceMonitor getUSBMonitor() {
        return mDeviceMonitor;
    }

    /**
     * Converts into the given ByteBuffer through the native API; with no handle or API nothing is
     * written.
     */
    public void Y16ToRgba(byte[] buf, ByteBuffer out, int width, int height) {
        if (0 != mDeviceHandle && null != mNativeApi ) {
            mNativeApi.Y16ToRgba(mDeviceHandle, 0, buf, out, width, height);
        }
    }

    /**
     * Each converter returns the native result, or 0 without converting when no handle or native
     * API is present.
     */
    public int Y16ToRgba_bf(ByteBuffer bf, Bitmap bitmap, int width, int height, int maxValue) {
        int ret = 0;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.Y16ToRgba_bf(mDeviceHandle, 0, bf, bitmap, width, height, maxValue);
        }
        return ret;
    }

    public int Y8ToRgba_bf(ByteBuffer bf, Bitmap bitmap, int width, int height) {
        int ret = 0;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.Y8ToRgba_bf(mDeviceHandle, 0, bf, bitmap, width, height);
        }
        return ret;
    }

    public int Y16ToRgba(byte[] buf, Bitmap bitmap, int width, int height, int maxValue) {
        int ret = 0;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.Y16ToRgba(mDeviceHandle, 0, buf, bitmap, width, height, maxValue);
        }
        return ret;
    }

    public int RgbToRgba(byte[] buf, Bitmap bitmap, int width, int height) {
        int ret = 0;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.RgbToRgba(mDeviceHandle, 0, buf, bitmap, width, height);
        }
        return ret;
    }

    public int RgbToRgba_bf(ByteBuffer bf, Bitmap bitmap, int width, int height) {
        int ret = 0;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.RgbToRgba_bf(mDeviceHandle, 0, bf, bitmap, width, height);
        }
        return ret;
    }

    /**
     * Before preview, only mIRPixelFormat is stored, and onConnect applies it to IRFrame whatever
     * type was passed. During preview the given type is sent, and a 0 result also updates
     * mIRPixelFormat. With preview on and no native API, it returns -1.
     */
    public int setFramePixelFormat(PsFrame.FrameType type, PsFrame.PixelFormat format) {
        if (DEBUG) Log.i(TAG, "type:" + type + ", format:" + format);
        // Outside normal status the setters return 0 without storing anything.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = -1;
        if (!isStartPreview) {
            mIRPixelFormat = format.ordinal();
            ret = 0;
        } else {
            if (null != mNativeApi) {
                ret = mNativeApi.setFramePixelFormat(mDeviceHandle, 0, type.ordinal(), format.ordinal());
                if (0 == ret) {
                    mIRPixelFormat = format.ordinal();
                }
            }
        }
        if (DEBUG) Log.i(TAG, "setFramePixelFormat end");
        return ret;
    }

    /**
     * Maps public indices to native codes: 0 to 2 pass through, 3→7, 4→10, 5→11, 6→100, 7→101,
     * 8→102, 9→200, 10→201, and anything else becomes 0. For example, setDataType(6) sends 100 and
     * sets bTofFrameEnabled.
     */
    public int setDataType(int type) {
        if (DEBUG) Log.i(TAG, "setDataType: dataType:" + type);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        switch (type) {
            case 0:
            {
                type = 0;
                break;
            }
            case 1:
            {
                type = 1;
                break;
            }
            case 2:
            {
                type = 2;
                break;
            }
            case 3:
            {
                type = 7;
                break;
            }
            case 4:
            {
                type = 10;
                break;
            }
            case 5:
            {
                type = 11;
                break;
            }
            case 6:
            {
                type = 100;
                bTofFrameEnabled = true;
                break;
            }
            case 7:
            {
                type = 101;
                bTofFrameEnabled = false;
                break;
            }
            case 8:
            {
                type = 102;
                break;
            }
            case 9:
            {
                type = 200;
                break;
            }
            case 10:
            {
                type = 201;
                break;
            }
            default:
                type = 0;
                break;
        }

        // Unlike the cache-or-send setters, nothing is cached when no device is open, and
        // mDataType changes only when the native call returns 0; indices 6 and 7 still change
        // bTofFrameEnabled.
        int ret = 0;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.setDataType(mDeviceHandle, 0, type);
            if (0 == ret) {
                mDataType = type;
            }
        }
        if (DEBUG) Log.i(TAG, "setDataType end");
        return ret;
    }

    public int setWorkMode(int workmode) {
        if (DEBUG) Log.i(TAG, "setWorkMode  workMode " + workmode);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = -1;
        int type = 0;
        // An unknown mode yields code 0. mDataType is stored even when no device is open or the
        // call fails, and the method returns -1 when there is no device.
        switch (workmode) {
            case FACE_MODE:
            {
                type = 100;
                bTofFrameEnabled = true;
                break;
            }
            case CODE_MODE:
            {
                type = 101;
                bTofFrameEnabled = false;
                break;
            }
            case STANDBY_MODE:
            {
                type = 102;
                break;
            }
            default:
                type = 0;
                break;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.setDataType(mDeviceHandle, 0, type);
        }
        mDataType = type;
        if (DEBUG) Log.i(TAG, "setWorkMode  end ");
        return ret;
    }

    /**
     * Cache-or-send setter. Before preview the value only goes into mThreshold, which the next
     * normal connect applies. During preview it is sent and stored only when the device returns 0.
     * With preview on but no device, nothing happens and 0 is returned.
     */
    public int setBGThreshold(int threshold) {
        if (DEBUG) Log.i(TAG, "setBGThreshold: threshold:" + threshold);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            mThreshold = threshold;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setBGThreshold(mDeviceHandle, 0, threshold);
                if (0 == ret) {
                    mThreshold = threshold;
                }
            }
        }
        if (DEBUG) Log.i(TAG, "setBGThreshold end");
        return ret;
    }

    /**
     * Fills the caller's parameter object through the native API; with no device the object is
     * left untouched.
     */
    public void getDepthCameraParameter(PsParameter.CameraParameter mDepthParameter) {
        if (0 != mDeviceHandle && null != mNativeApi ) {
            mNativeApi.getDepthCameraParameter(mDeviceHandle, 0, mDepthParameter);
        }
    }

    public void getRgbCameraParameter(PsParameter.CameraParameter mRgbParameter) {
        if (0 != mDeviceHandle && null != mNativeApi ) {
            mNativeApi.getRgbCameraParameter(mDeviceHandle, 0, mRgbParameter);
        }
    }

    public void getCameraExtrinsicParameter(PsParameter.CameraExtrinsicParameter mExtrinsicParameter) {
        if (0 != mDeviceHandle && null != mNativeApi ) {
            mNativeApi.getCameraExtrinsicParameter(mDeviceHandle, 0, mExtrinsicParameter);
        }
    }

    public int setRgbResolution(int index) {
        if (DEBUG) Log.i(TAG, "setRgbResolution: resolutionIndex:" + index);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        // The index is stored before preview and also during preview, whether or not the native
        // call succeeds or a device is open.
        if (!isStartPreview) {
            mRgbResolutionIndex = index;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setRgbResolution(mDeviceHandle, 0, index);
                if (0 == ret) {
                    mRgbResolutionIndex = index;
                }
            }
            mRgbResolutionIndex = index;
        }
        if (DEBUG) Log.i(TAG, "setRgbResolution end");
        return ret;
    }

    /**
     * These boolean setters store the flag after any native call whatever it returns, unlike the
     * numeric setters that store only on 0.
     */
    public int setRgbUndistortionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setRgbUndistortionEnabled: bEnabled" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bRgbUndistortionEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setRgbUndistortionEnabled(mDeviceHandle, 0, bEnabled);
                bRgbUndistortionEnabled = bEnabled;
            }
        }
        if (DEBUG) Log.i(TAG, "setRgbUndistortionEnabled end");
        return ret;
    }

    public int setDepthUndistortionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setDepthUndistortionEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bDepthUndistortionEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setDepthUndistortionEnabled(mDeviceHandle, 0, bEnabled);
                bDepthUndistortionEnabled = bEnabled;
            }
        }
        if (DEBUG) Log.i(TAG, "setDepthUndistortionEnabled end");
        return ret;
    }

    public int setIrUndistortionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setIrUndistortionEnabled: bEnabled" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bIrUndistortionEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setIrUndistortionEnabled(mDeviceHandle, 0, bEnabled);
                bIrUndistortionEnabled = bEnabled;
            }
        }
        if (DEBUG) Log.i(TAG, "setIrUndistortionEnabled end");
        return ret;
    }

    public int setFilterEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setFilterEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bDepthFilterEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setFilterEnabled(mDeviceHandle, 0, bEnabled);
                bDepthFilterEnabled = bEnabled;
            }
        }
        if (DEBUG) Log.i(TAG, "setFilterEnabled end");
        return ret;
    }

    public int setRgbCorrectionEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setRgbCorrectionEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bRgbCorrectionEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setRgbCorrectionEnabled(mDeviceHandle, 0, bEnabled);
                bRgbCorrectionEnabled = bEnabled;
            }
        }
        return ret;
    }

    public int setTimeFilterEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setTimeFilterEnabled: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bDepthTimeFilterEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setTimeFilterEnabled(mDeviceHandle, 0, bEnabled);
                bDepthTimeFilterEnabled = bEnabled;
            }
        }

        return ret;
    }

    public int setMapperEnabledDepthToRGB(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setMapperEnabledDepthToRGB: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bMapDepthToRgbEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setMapperEnabledDepthToRGB(mDeviceHandle, 0, bEnabled);
                bMapDepthToRgbEnabled = bEnabled;
            }
        }
        return ret;
    }

    public int setMapperEnabledRGBToDepth(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setMapperEnabledRGBToDepth: bEnabled" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bMapRgbToDepthEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setMapperEnabledRGBToDepth(mDeviceHandle, 0, bEnabled);
                bMapRgbToDepthEnabled = bEnabled;
            }
        }
        return ret;
    }

    public int setMapperEnabledRGBToIR(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setMapperEnabledRGBToIR: bEnabled:" + bEnabled);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        int ret = 0;
        if (!isStartPreview) {
            bMapRgbToIrEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setMapperEnabledRGBToIR(mDeviceHandle, 0, bEnabled);
                bMapRgbToIrEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * The getters read the live device rather than the cached fields, so they return 0 outside
     * normal status or with no open device, even after a value was cached.
     */
    public int getPulseCount() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            return mNativeApi.getPulseCount(mDeviceHandle, 0);
        } else {
            return 0;
        }
    }

    public int getBGThresdhold() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            return mNativeApi.getBGThresdhold(mDeviceHandle, 0);
        } else {
            return 0;
        }
    }

    public int getGmmGain() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            return mNativeApi.getGmmGain(mDeviceHandle, 0);
        } else {
            return 0;
        }
    }

    public int getDepthRange() {
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            return mNativeApi.getDepthRange(mDeviceHandle, 0);
        } else {
            return 0;
        }
    }

    /**
     * The string getters return "" outside normal status or with no device; otherwise they return
     * whatever the native call gives.
     */
    public String getPCBA() {
        String pcba = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return pcba;
        }
        if (0 != mDeviceHandle && null != mNativeApi )  {
            pcba = mNativeApi.getPCBA(mDeviceHandle, 0);
        }

        return pcba;
    }

    public String getSn() {
        String sn = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return sn;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            sn = mNativeApi.getSn(mDeviceHandle, 0);
        }
        return sn;
    }

    /**
     * Reformats the raw version as year.mid.build. For a string ending in "20191010_x28", the last
     * '_' comes 8 characters after the date starts, so the year is "2019", month 10 and day 10,
     * mid is (10 << 8) + 10 = 2570, and the result is "2019.2570.28".
     */
    public String getFWVerion() {
        String fwver = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return fwver;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            fwver = mNativeApi.getFWVer(mDeviceHandle, 0);
            if (null == fwver) {
                return "";
            }
            int lastIndex = fwver.lastIndexOf('_');
            if (DEBUG) Log.i(TAG, "getFWVerion: fwver:" + fwver + "," + lastIndex);
            // An underscore at index 8 or less, or a parse failure, leaves the raw string to be
            // returned unchanged.
            if (lastIndex > 8) {
                try {
                    String month = fwver.substring(lastIndex - 4, lastIndex - 2);
                    String day = fwver.substring(lastIndex - 2, lastIndex);
                    int mid = ((Integer.parseInt(month) << 8) & 0xFF00) + (Integer.parseInt(day) & 0xFF);
                    fwver = fwver.substring(lastIndex - 8, lastIndex - 4) + "." + mid + "." + fwver.substring(lastIndex + 2);
                } catch (Exception ex) {
                    Log.e(TAG, "getFWVerion: fwver failed:" + ex.toString());
                }
            } else {
                Log.e(TAG, "getFWVerion: fwver:" + fwver);
            }
        }
        return fwver;
    }

    public String getHWVerion() {
        String hwver = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return hwver;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            hwver = mNativeApi.getHWVer(mDeviceHandle, 0);
        }
        return hwver;
    }

    public String getFlashType() {
        String flashType = "";
        if (CONNECT_NORMAL != mDeviceStatus) {
            return flashType;
        }
        if (0 != mDeviceHandle && null != mNativeApi ) {
            flashType = mNativeApi.getFlashType(mDeviceHandle, 0);
        }
        return flashType;
    }

    public String getSDKVerion() {
        return sdkVersion;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Cached settings: the setters update them, and the normal branch of onConnect sends them to
     * each newly opened device. Their initial values are what a device receives when the caller
     * sets nothing.
     */
    private int mPulseCount = 200;
    private int mDepthRange = 0;
    private int mThreshold = 20;
    private int mGmmGain = 0x100;
    /**
     * 102 is the code setWorkMode uses for STANDBY_MODE. onConnect sends it after the other
     * settings, unless setDataType or setWorkMode changed it.
     */
    private int mDataType = 102;
    private boolean bDepthTimeFilterEnabled = false;
    private boolean bDepthUndistortionEnabled = false;
    private boolean bIrUndistortionEnabled = false;
    private boolean bRgbCorrectionEnabled = false;
    private boolean bRgbUndistortionEnabled = false;

    private int mIRPixelFormat = PsFrame.PixelFormat.PixelFormatGray8.ordinal();

    private boolean bMapRgbToDepthEnabled = true;
    private boolean bMapRgbToIrEnabled = true;
    private boolean bMapDepthToRgbEnabled = false;
    private boolean bRgbAecEnabled = true;
    private boolean bTofAecEnabled = false;

    private int mRgbResolutionIndex = 2;
    private boolean bDepthFilterEnabled = true;
    private boolean bSpatialFilterEnabled = true;
    private boolean bDepthFrameEnabled = true;
    private boolean bIrFrameEnabled = true;
    private boolean bTofFrameEnabled = true;
    private boolean bRgbFrameEnabled = true;
    private int mMirrorValue = 0;
    private int mImageRotation = 0;
    private float mExposureTime = 0.0f;
    private float mGain = 0.0f;
    private String mDeviceName = "";
    /**
     * Date part of the current firmware string, replaced on each normal connect.
     * CheckFirmwareVersion rejects images whose header date is earlier.
     */
    String versionTime = "20191010";
    /**
     * Each directory where copyFile2Udisk created an image file; deleteUDiskUpgradeFile walks it
     * and it is never cleared, so a directory may appear more than once.
     */
    private List<String> mFirmewareFileNeed2DeletePaths = new ArrayList<String>();
    String fwVerion = "";
    String deviceName = "";
    String flashType = "";
    String deviceType = "";
    /**
     * Build number parsed from the firmware string on connect, or 0 when parsing fails.
     * StartUpgradeFirmWare needs at least 28, and CheckFirmwareVersion compares image builds
     * against it.
     */
    int subFwVerion = 0;
    /**
     * Set by copyFile2Udisk and sent with SetUpgradeMSCOption option 2 when the copy stage
     * succeeds; static, so every instance shares them.
     */
    private static int UpgradeFileCheckSum = 0;
    private static int UpgradeFileLen = 0;
    private int mLastVersion = 0;
    /**
     * Name of the last image copied, used by deleteUDiskUpgradeFile to find the copies.
     */
    String firmwareFileName = "";

    public void setFrameCallback(IFrameCallback callback) {
        if (DEBUG) Log.i(TAG, "setFrameCallback: callback:" + callback + ",mDeviceStatus:" + mDeviceStatus);
        // Ignored outside normal status. Otherwise only stored, and attached to the device at the
        // next normal connect.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return;
        }
        mFrameCallback = callback;
    }

    public void setUpgradeStatusCallback(IUpgradeStatusCallback callback) {
        if (DEBUG) Log.i(TAG, "setUpgradeStatusCallback: callback:" + callback + ",mDeviceStatus:" + mDeviceStatus);
        // Ignored outside normal status; otherwise PsUpgradeStatusCallback forwards every later
        // stage to this callback after its own handling.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return;
        }
        mUpgradeStatusCallback = callback;
    }

    public void setLogDumpFlag(boolean bDump) {
        if (DEBUG) Log.i(TAG, "setLogDumpFlag: shouldDump:" + bDump + ",mDeviceStatus:" + mDeviceStatus);
        // Acts only on a change of value. With a context it starts or stops the logcat helper at
        // once; without one it just records the flag, and the next init starts dumping when it is
        // true.
        if (shouldDumpLog != bDump) {
            if (bDump && null != mContext ) {
                LogcatHelper.getInstance(mContext).start();
            } else if (!bDump && null != mContext ) {
                LogcatHelper.getInstance(mContext).stop();
            }

            shouldDumpLog = bDump;
        }
    }

    PsUpgradeStatusCallback psUpgradeCallback = null;

    /**
     * class for upgrade
     */
    public class PsUpgradeStatusCallback implements IUpgradeStatusCallback {
        @Override
        public void onUpgradeStatus(int stage, int percent) {
            // From here on, mDeviceStatus holds the stage number rather than CONNECT_NORMAL, so
            // most public setters return early until the next normal connect resets it.
            mDeviceStatus = stage; // update upgrade status
            switch (stage) {
                case DeviceStatus.DEVICE_UPGRADE_BEGIN:
                {
                    if (-1 == percent) {
                        Log.e(TAG, "stage:" + stage + ",params:" + percent);
                        deleteUDiskUpgradeFile();
                        rebootCamera();
                    }
                    break;
                }
                case DeviceStatus.DEVICE_PRE_UPGRADE_IMG_COPY:
                {
                    // copy image which is firmware
                    if (-1 == percent) {
                        if (DEBUG) Log.e(TAG, "stage:" + stage + ",params:" + percent);
                        deleteUDiskUpgradeFile();
                        rebootCamera();
                    } else {
                        // A successful copy starts the device check of the image: option 2 passes
                        // the checksum and length computed while copying.
                        mNativeApi.SetUpgradeMSCOption(mDeviceHandle, 0, 2, UpgradeFileCheckSum, UpgradeFileLen);
                    }
                    break;
                }
                case DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DOING:
                {
                    if (DEBUG) Log.i(TAG, "StatusCallback: DEVICE_UPGRADE_IMG_CHECK_DOING ");
                    break;
                }
                case DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DONE:
                {
                    // Only 1 counts as a passed check. Anything else is forwarded to the caller as
                    // -1 after cleanup and reboot; on a pass, option 3 moves the device to the
                    // upgrade step.
                    if (1 != percent) {
                        deleteUDiskUpgradeFile();
                        Log.e(TAG, "stage:" + stage + ",params:" + percent);
                        percent = -1;
                        rebootCamera();
                    } else {
                        mNativeApi.SetUpgradeMSCOption(mDeviceHandle, 0, 3, 0, 0);
                    }
                    break;
                }
                case DeviceStatus.DEVICE_UPGRADE_UPGRAD_DOING:
                {
                    if (DEBUG) Log.i(TAG, "StatusCallback: DEVICE_UPGRADE_UPGRAD_DOING percent:" + percent + "%");
                    break;
                }
                case DeviceStatus.DEVICE_UPGRADE_RECHECK_DOING:
                {
                    // A failed recheck is handled like a failed image check: cleanup, reboot and
                    // -1 forwarded to the caller.
                    if (1 != percent) {
                        deleteUDiskUpgradeFile();
                        Log.e(TAG, "stage:" + stage + ",params:" + percent);
                        percent = -1;
                        rebootCamera();
                    }
                    break;
                }
                case DeviceStatus.DEVICE_UPGRADE_RECHECK_DONE:
                {
                    if (1 != percent) {
                        deleteUDiskUpgradeFile();
                        rebootCamera();
                        Log.e(TAG, "stage:" + stage + ",params:" + percent);
                        percent = -1;
                    }
                    break;
                }
                case DeviceStatus.DEVICE_UPGRADE_UPGRAD_DONE:
                {
                    if (DEBUG) Log.i(TAG, "StatusCallback: DEVICE_UPGRADE_UPGRAD_DONE:" + percent);
                    // A finished upgrade also deletes the image copy and reboots the camera, the
                    // same as the failure paths.
                    deleteUDiskUpgradeFile();
                    rebootCamera();
                    break;
                }
                default:
                {
                    // Any unknown stage, such as the 9 sent by onCancel, is treated as a failure.
                    Log.e(TAG, "StatusCallback: other stage:" + stage);
                    deleteUDiskUpgradeFile();
                    rebootCamera();
                    break;
                }
            }
            if (DEBUG) Log.i(TAG, "onUpgradeStatus stage:" + stage + " params:" + percent);

            // percent may have been changed to -1 above, so the caller sees -1 for any failed
            // check stage.
            if (null != mUpgradeStatusCallback) {
                mUpgradeStatusCallback.onUpgradeStatus(stage, percent);
            }
        }
    };

    public int restartCamera() {
        if (DEBUG) Log.i(TAG, "restartCamera: mDeviceStatus:" + mDeviceStatus);
        // Returns -1 outside normal status or when no native API exists; otherwise it returns the
        // native result.
        if (CONNECT_NORMAL != mDeviceStatus) {
            return -1;
        }
        int ret = -1;
        if (null != mNativeApi ) {
            ret = mNativeApi.restartCamera(mDeviceHandle, 0);
        }
        return ret;
    }

    /**
     * The frame-enable setters skip the mDeviceStatus check, so during an upgrade they still cache
     * values for the next connect.
     */
    public int setDepthFrameEnabled(boolean bEnabled) {
        int ret = 0;
        if (!isStartPreview) {
            bDepthFrameEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setDepthFrameEnabled(mDeviceHandle, 0, bEnabled);
                bDepthFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    public int setIrFrameEnabled(boolean bEnabled) {
        int ret = 0;
        if (!isStartPreview) {
            bIrFrameEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setIrFrameEnabled(mDeviceHandle, 0, bEnabled);
                bIrFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    /**
     * Has no status check, which lets PsUpgradeStatusCallback reboot the camera during an upgrade;
     * it returns -1 only when no native API exists.
     */
    public int rebootCamera() {
        int ret = -1;
        if (null != mNativeApi) {
            ret = mNativeApi.rebootCamera(mDeviceHandle, 0);
        }
        return ret;
    }

    public int setRgbFrameEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setRgbFrameEnabled: bEnabled:" + bEnabled);
        // ret starts at -1 and stays there when the flag is only cached, so a call before preview
        // returns -1 although the value was stored.
        int ret = -1;
        if (!isStartPreview) {
            bRgbFrameEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setRgbFrameEnabled(mDeviceHandle, 0, bEnabled);
                bRgbFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    public int setTofFrameEnabled(boolean bEnabled) {
        if (DEBUG) Log.i(TAG, "setTofFrameEnabled: bEnabled:" + bEnabled);
        int ret = 0;
        if (!isStartPreview) {
            bTofFrameEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setTofFrameEnabled(mDeviceHandle, 0, bEnabled);
                // When the data type is 101 (the CODE_MODE code) and TOF frames are being enabled,
                // the device pulse count is set to -1; the cached mPulseCount is not changed.
                if (mDataType == 101 && bEnabled) {
                    mNativeApi.setPulseCount(mDeviceHandle, 0, -1);
                }
                bTofFrameEnabled = bEnabled;
            }
        }
        return ret;
    }

    public int setImageMirror(int mode) {
        if (DEBUG) Log.i(TAG, "setImageMirror: mirrorValue:" + mode);
        int ret = 0;
        if (!isStartPreview) {
            mMirrorValue = mode;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setImageMirror(mDeviceHandle, 0, mode);
                if (0 == ret) {
                    mMirrorValue = mode;
                }
            }
        }
        return ret;
    }

    /**
     * Returns nothing. During preview the rotation is stored whether or not the device accepted
     * it; with no device it is not stored at all.
     */
    public void setImageRotation(int mode) {
        if (!isStartPreview) {
            mImageRotation = mode;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                mNativeApi.setImageRotation(mDeviceHandle, 0, mode);
                mImageRotation = mode;
            }
        }
    }

    /**
     * Exposure and gain are cached or sent as a pair; during preview both are stored only when the
     * device returns 0.
     */
    public int setRgbExposureTimeAndGain(float exposure, float gain) {
        int ret = 0;
        if (!isStartPreview) {
            mExposureTime = exposure;
            mGain = gain;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setRgbExplosureTimeAndGain(mDeviceHandle, 0, exposure, gain);
                if (0 == ret) {
                    mExposureTime = exposure;
                    mGain = gain;
                }
            }
        }
        return ret;
    }

    public int setRgbAecEnabled(boolean bEnabled) {
        int ret = 0;
        if (!isStartPreview) {
            bRgbAecEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setRgbAecEnabled(mDeviceHandle, 0, bEnabled);
                bRgbAecEnabled = bEnabled;
            }
        }

        return ret;
    }

    public int setTofAecEnabled(boolean bEnabled) {
        int ret = 0;
        if (!isStartPreview) {
            bTofAecEnabled = bEnabled;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setTofAecEnabled(mDeviceHandle, 0, bEnabled);
                bTofAecEnabled = bEnabled;
            }
        }

        return ret;
    }

    /**
     * WDR, slave mode, DSP and proximity-sensor calls act only during preview and are not cached,
     * so nothing restores them after a reconnect. When skipped, setWDRMode, getPsensorData and
     * both calibration calls return -1, isPsensorEnable returns false, and the others return 0.
     */
    public int setWDRMode(PsParameter.PsWDRMode mode) {
        int ret = -1;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setWDRMode(mDeviceHandle, 0, mode);
            }
        }
        return ret;
    }

    public int getWDRMode(PsParameter.PsWDRMode mode) {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.getWDRMode(mDeviceHandle, 0, mode);
            }
        }
        return ret;
    }

    public int setWDRStyle(int mode) {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setWDRStyle(mDeviceHandle, 0, mode);
            }
        }
        return ret;
    }

    public int setWDRThreshold(PsParameter.PsThreshold threshold) {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setWDRThreshold(mDeviceHandle, 0, threshold);
            }
        }
        return ret;
    }

    public int setSlaveModeEnabled(boolean mode) {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setSlaveModeEnabled(mDeviceHandle, 0, mode);
            }
        }
        return ret;
    }

    public int setDSPEnable(boolean bEnabled) {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setDSPEnable(mDeviceHandle, 0, bEnabled);
            }
        }
        return ret;
    }

    public int isDSPEnable() {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.isDSPEnable(mDeviceHandle, 0);
            }
        }
        return ret;
    }

    public int setPsensorEnable(boolean bWrite2Cam, boolean bEnabled) {
        int ret = 0;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setPsensorEnable(mDeviceHandle, 0, bWrite2Cam, bEnabled);
            }
        }
        return ret;
    }

    public boolean isPsensorEnable() {
        boolean ret = false;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.isPsensorEnable(mDeviceHandle, 0);
            }
        }
        return ret;
    }

    public int getPsensorData() {
        int ret = -1;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.getPsensorData(mDeviceHandle, 0);
            }
        }
        return ret;
    }

    public int setPsensorCalib(int high, int low) {
        int ret = -1;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setPsensorCalib(mDeviceHandle, 0, high, low);
            }
        }
        return ret;
    }

    public int getPsensorCalib(PsParameter.PsPsensorThreshold threshold) {
        int ret = -1;
        if (isStartPreview) {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.getPsensorCalib(mDeviceHandle, 0, threshold);
            }
        }
        return ret;
    }

    /**
     * Sent whenever a device is open, with no preview or status check.
     */
    public int setFactoryModeEnable(boolean bEnabled) {
        int ret = -1;
        if (0 != mDeviceHandle && null != mNativeApi ) {
            ret = mNativeApi.setFactoryModeEnable(mDeviceHandle, 0, bEnabled);
        }
        return ret;
    }

    /**
     * Returns -3 when the current build is below 28 or the device does not report MSC upgrade
     * support, -2 when the image file fails its check, -4 when entering upgrade mode fails, -1
     * outside normal status, and 0 on success.
     */
    public int StartUpgradeFirmWare(String Image_Path) {
        if (DEBUG) Log.i(TAG, "StartUpgradeFirmWare imagePath:" + Image_Path );

        if (subFwVerion < 28) {
            if (DEBUG) Log.e(TAG, "subFwVerion:" + subFwVerion + " is too low to support upgrading.");
            return -3;
        }

        ImagePathStr = Image_Path;
        // Also records the image's expected length and checksum, which copyFile2Udisk needs later.
        // A result of 1, meaning the same build as the camera, still proceeds.
        int ret = CheckFirmwareVersion(ImagePathStr);
        if (ret < 0) {
            Log.e(TAG, "check firmware file failed");
            return -2;
        }
        if (CONNECT_NORMAL == mDeviceStatus) {
            ret = null != mNativeApi && 0 != mDeviceHandle? mNativeApi.IsSupportMSCUpgrade(mDeviceHandle, 0) : -1;
            if (0 == ret) {
                mNativeApi.stopPreview(mDeviceHandle, 0);
                ret = mNativeApi.SetUpgradeMSCOption(mDeviceHandle, 0, 1, 0, 0);
                // Marked as upgrade even when SetUpgradeMSCOption fails, so the normal setters
                // stay disabled until the next normal connect.
                mDeviceStatus = CONNECT_UPGRADE;
                ret = 0 == ret ? 0 : -4;
            } else {
                Log.e(TAG, "SupportMSCUpgrade is failed");
                ret = -3;
            }
            if (DEBUG) Log.i(TAG, "StartUpgradeFirmWare end");
        } else {
            if (DEBUG) Log.i(TAG, "2 StartUpgradeFirmWare end");
            ret = -1;
        }
        return ret;
    }

    /**
     * Runs on an upgrade connect. It waits for mounted non-emulated volumes, copies the image onto
     * them, and reports the copy stage to psUpgradeCallback with 1 or -1. The return value is
     * always 0.
     */
    private int startUpgradeProcess() {
        Log.e(TAG, "startUpgradeProcess");
        List<String> paths = null;
        // Polls every 200 ms for up to 20 tries, about 4 s in all. If no volume appears, paths is
        // empty, nothing is copied, and the copy stage is reported as -1.
        for (int m = 0; m < 20; m++ ) {
            try {
                Thread.sleep(200);
            }
            catch (Exception ex) {
            }
            paths = getUSBPaths(this.mContext);
            if (paths.size() > 0) {
                Log.e(TAG, "sleep count:" + m);
                break;
            }
        }

        boolean bCopySuccess = false;
        // On Android 6 and later, the copy goes into each app-specific external files directory
        // whose path starts with a mounted volume path.
        if (androidVersion >= 6) {
            File [] fileUdiskPaths = mContext.getExternalFilesDirs(null);
            for (int i = 0; i < paths.size(); i++) {
                for (int j = 0; j < fileUdiskPaths.length; j++) {
                    // The result is overwritten by each matching directory. A volume with no match
                    // keeps the previous result, so after one success the loop only stops at a
                    // later failed copy.
                    if (null != fileUdiskPaths[j] && (paths.get(i)).equals(fileUdiskPaths[j].getAbsolutePath().substring(0, paths.get(i).length()))) {
                        bCopySuccess = copyFile2Udisk(fileUdiskPaths[j].getAbsolutePath(), ImagePathStr);
                    }
                }
                if (!bCopySuccess) {
                    break;
                }
            }
        } else {
            // Below Android 6, every top-level directory on each volume gets the fixed
            // Android/data/.../files subpath, created if absent and given a copy. The first
            // failure stops both loops.
            for (int i = 0; i < paths.size(); i++) {
                List<String> uDiskpaths = getUDiskPath(paths.get(i));
                for (int j = 0; j < uDiskpaths.size(); j++) {
                    try {
                        File destPath = new File(paths.get(i) + '/' + uDiskpaths.get(j) + "/Android/data/com.zenratia/files");
                        if (!destPath.exists()) {
                            boolean ret = destPath.mkdirs();
                            if (false == ret) {
                                bCopySuccess = false;
                                Log.e(TAG, "create path failed destFile:" + destPath.getAbsolutePath());
                                break;
                            }
                        }
                        bCopySuccess = copyFile2Udisk(destPath.getAbsolutePath(), ImagePathStr);
                    } catch (Exception ex) {
                        Log.e(TAG, "create file failed destFile:" + ", error:" + ex.toString());
                        break;
                    }
                    if (!bCopySuccess) {
                        break;
                    }
                }
                if (!bCopySuccess) {
                    break;
                }
            }
        }

        // A successful copy moves the callback on to SetUpgradeMSCOption option 2; a failure makes
        // it delete any copies and reboot the camera.
        if (bCopySuccess) {
            if (null != psUpgradeCallback) {
                psUpgradeCallback.onUpgradeStatus(DeviceStatus.DEVICE_PRE_UPGRADE_IMG_COPY, 1);
            }
        } else {
            Log.e(TAG, "copy file 2 u disk failed");
            psUpgradeCallback.onUpgradeStatus(DeviceStatus.DEVICE_PRE_UPGRADE_IMG_COPY, -1);
        }

        return 0;
    }

    private int deleteUDiskUpgradeFile() {
        // Deletes the last copied image name from every recorded directory. Repeated entries or
        // calls only find nothing more to delete.
        for (int i = 0; i < mFirmewareFileNeed2DeletePaths.size(); i++) {
            File destDir = new File(mFirmewareFileNeed2DeletePaths.get(i));
            if (destDir.exists()) {
                File deleteFile = new File(destDir, firmwareFileName);
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
            }
        }

        return 0;
    }

    private int mNewFirmwareFileLength = 0;
    private int mNewFirmwareCheckSum = 0;

    /**
     * copy firmware to u disk, and check firmware
     * @param destPath u disk path
     * @param sourceFilename firmware
     */
    private boolean copyFile2Udisk(String destPath, String sourceFilename) {
        boolean result = false;

        File destDir = new File(destPath);
        if (!destDir.exists()) {
            Log.e(TAG, "path not exist");
            return result;
        }

        File sourceFile = new File(sourceFilename);
        if (!sourceFile.exists()) {
            Log.e(TAG, "sourceFile not exist");
            return result;
        }

        if (sourceFile.length() != mNewFirmwareFileLength) {
            Log.e(TAG, "sourceFile size wrong");
            return result;
        }

        firmwareFileName = sourceFile.getName();
        // Existing files whose name starts with "Firmware" or equals the image name are removed
        // first, so only one image is left in the directory.
        File[] subFile = destDir.listFiles();
        for (int iFile = 0; iFile < subFile.length; iFile++) {
            // 判断是否为文件夹
            if (!subFile[iFile].isDirectory()) {
                String diskfile = subFile[iFile].getName();
                if (diskfile.length() >= 8) {
                    String subName = diskfile.substring(0, 8);
                    if ("Firmware".equals(subName) || diskfile.equals(firmwareFileName)) {
                        File deleteFile = new File(destDir, diskfile);
                        deleteFile.delete();
                    }
                }
            }
        }

        File destFile = new File(destDir, sourceFile.getName());
        Log.e(TAG, "begin to copy:" + destFile.getAbsolutePath());
        FileOutputStream out = null;
        InputStream input = null;
        try {
            // Up to three attempts. A failed verification deletes the file, and the next attempt
            // creates it again; a failed create stops at once.
            for (int i = 0; i < 3; i++) {
                try {
                    boolean ret = destFile.createNewFile();
                    if (false == ret) {
                        Log.e(TAG, "create file failed destFile:" + destFile.getAbsolutePath());
                        return result;
                    } else {
                        // Each successful create records the directory, even if verification later
                        // fails, so cleanup also visits directories whose copy was rejected.
                        mFirmewareFileNeed2DeletePaths.add(destPath);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "create file failed destFile:" + destFile.getAbsolutePath() + ", error:" + ex.toString());
                    return result;
                }
                input = new FileInputStream(sourceFile);
                out = new FileOutputStream(destFile);

                byte[] buffer = new byte[4096];
                byte[] bufferHeader = new byte[512];
                int len = 0;
                // The first read must return exactly 512 bytes. That header is copied but left out
                // of the checksum; a short read deletes the file and tries again.
                if ((len = input.read(bufferHeader)) == 512) {
                    out.write(bufferHeader, 0, len);
                    out.flush();
                    UpgradeFileCheckSum = 0;
                    UpgradeFileLen = 0;
                    while ((len = input.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();
                        for (int j = 0; j < len; j++) {
                            // Adds each byte as a signed Java byte, so 0xFF adds -1. The sum can
                            // wrap around int, and the header value it is compared with was read
                            // as a little-endian int.
                            UpgradeFileCheckSum += buffer[j];
                        }
                    }
                    // Forces the data onto the volume before the length is checked and the device
                    // is told to read it.
                    out.getFD().sync();
                    input.close();
                    out.close();
                    // Accepts the copy only when both the written length and the data checksum
                    // match the header read by CheckFirmwareVersion; UpgradeFileLen is set only
                    // then.
                    if (mNewFirmwareFileLength == destFile.length() && mNewFirmwareCheckSum == UpgradeFileCheckSum) {
                        UpgradeFileLen = (int)sourceFile.length();
                        result = true;
                        break;
                    } else {
                        destFile.delete();
                    }
                } else {
                    destFile.delete();
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "copy error" + e.toString());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "copy error:" + ex.toString() + ", " + ex.getCause());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "copy error" + e.toString());
            }
        }
        return result;
    }

    /**
     * Lists mounted volumes through StorageManager's getVolumePaths and getVolumeState, called by
     * reflection. Paths containing "emulated" are skipped, leaving removable volumes. On any
     * exception, the paths gathered so far are returned, possibly none.
     */
    private static List<String> getUSBPaths(Context con) {
        String[] paths = null;
        List<String> data = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) con.getSystemService(Context.STORAGE_SERVICE);
        try {
            paths = (String[]) StorageManager.class.getMethod("getVolumePaths",
                    new Class[0]).invoke(storageManager, new Object[0]);
            for (String path : paths) {
                String state = (String) StorageManager.class.getMethod(
                        "getVolumeState", new Class[] { String.class }).invoke(
                        storageManager, new Object[] { path });
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    if (!path.contains("emulated")) {
                        data.add(path);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns the names, not the full paths, of the directories directly under the given path;
     * plain files are skipped.
     */
    private static List<String> getUDiskPath(String fileAbsolutePath) {
        List<String> vecFile = new ArrayList<String>();
        File file = new File(fileAbsolutePath);
        File[] subFile = file.listFiles();
        for (int iFile = 0; iFile < subFile.length; iFile++) {
            if (subFile[iFile].isDirectory()) {
                String filename = subFile[iFile].getName();
                vecFile.add(filename);
            }
        }
        return vecFile;
    }

    /**
     * check if the firmware same with current firmware
     */
    private int CheckFirmwareVersion(String newImageNameStr) {
        int ret = -1;
        File newFile = new File(newImageNameStr);
        if (!newFile.exists()) {
            Log.e(TAG, "upgrade Image not exist");
            return ret;
        }

        try {
            InputStream input = new FileInputStream(newFile);
            byte[] buffer =new byte[1024];
            // One read of up to 1024 bytes. If fewer than 59 bytes arrive, the later fields read
            // the buffer's zeros.
            int len = input.read(buffer);
            input.close();

            if(len != -1) {
                // The date is little-endian: bytes 4 = 0xE3 and 5 = 0x07 give year 0x07E3 = 2019,
                // and month and day bytes of 10 give the string "20191010", compared as the
                // integer 20191010.
                short year = (short)(((buffer[5]&0xff) << 8) + (buffer[4]&0xff));
                int  month = buffer[6]&0xff;
                int  day = buffer[7]&0xff;
                String newVersionTime = String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day);
                int newVersionTimeInt = Integer.parseInt(newVersionTime);
                int oldVersionTimeInt = Integer.parseInt(versionTime);

                // Build, length and checksum are 32-bit little-endian values: build bytes 45 to 48
                // of 0x1C, 0, 0, 0 give 28.
                int newBuildVersion = ((buffer[48]&0xff) << 24) + ((buffer[47] & 0xff) << 16) + ((buffer[46] & 0xff) << 8) + (buffer[45] & 0xff);
                int newFlashTypeNum = buffer[49];
                int newProductTypeNum = buffer[50];
                int newFileLength = ((buffer[54]&0xff) << 24) + ((buffer[53] & 0xff) << 16) + ((buffer[52] & 0xff) << 8) + (buffer[51] & 0xff);
                int newCheckSum = ((buffer[58]&0xff) << 24) + ((buffer[57] & 0xff) << 16) + ((buffer[56] & 0xff) << 8) + (buffer[55] & 0xff);
                if(newVersionTimeInt >= oldVersionTimeInt && newFlashTypeNum == 0 && newProductTypeNum == 2) {
                    if (newBuildVersion > subFwVerion) {
                        ret = 0;
                    } else if (newBuildVersion == subFwVerion) {
                        ret = 1;
                    } else {
                        Log.e(TAG, "newBuildVersion:" + newBuildVersion + ", subFwVerion:" + subFwVerion);
                        ret = -1;
                    }
                } else {
                    Log.e(TAG, "newVersionTimeInt:" + newVersionTimeInt + ", oldVersionTimeInt:" + oldVersionTimeInt);
                    Log.e(TAG, "newFlashTypeNum:" + newFlashTypeNum + ", newProductTypeNum:" + newProductTypeNum);
                    ret = -1;
                }

                // A size mismatch overrides an accepted version with -1 and leaves the stored
                // length and checksum unchanged.
                if ((newFile.length() != newFileLength)) {
                    ret = - 1;
                    Log.e(TAG, "error file length should be " + newFileLength + "file length is " + newFile.length());
                } else if (ret >= 0) {
                    mNewFirmwareFileLength = newFileLength;
                    mNewFirmwareCheckSum = newCheckSum;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "check firmware error" + ex.toString());
            return -1;
        }

        return ret;
    }

    /**
     * Cache-or-send like setBGThreshold: before preview only mPulseCount changes; during preview
     * it is stored only when the device returns 0.
     */
    public int setPulseCount(int count) {
        if (DEBUG) Log.i(TAG, "setPulseCount: pulseCount:" + count + ",mDeviceStatus:" + mDeviceStatus);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if (!isStartPreview) {
            mPulseCount = count;
        } else {
            if (null != mNativeApi && 0 != mDeviceHandle ) {
                ret = mNativeApi.setPulseCount(mDeviceHandle, 0, count);
                if (0 == ret) {
                    mPulseCount = count;
                }
            }
        }
        if (DEBUG) Log.i(TAG, "setPulseCount end");
        return ret;
    }

    /**
     * Same pattern for the depth range. The value goes to the device as given, and getDepthRange
     * reads it back from the device only.
     */
    public int setDepthRange(int min_range) {
        if (DEBUG) Log.i(TAG, "setDepthRange: depthRange:" + min_range + ",mDeviceStatus:" + mDeviceStatus);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if (!isStartPreview) {
            mDepthRange = min_range;
        } else {
            if (null != mNativeApi && 0 != mDeviceHandle ) {
                ret = mNativeApi.setDepthRange(mDeviceHandle, 0, min_range);
                if (0 == ret) {
                    mDepthRange = min_range;
                }
            }
        }
        if (DEBUG) Log.i(TAG, "setDepthRange end");
        return ret;
    }

    /**
     * Same pattern for the gain, whose default is 0x100. getGmmGain reads the live device value,
     * not this cache.
     */
    public int setGmmGain(int gmm_gain) {
        if (DEBUG) Log.i(TAG, "setGmmGain: gmmGain:" + gmm_gain + ",mDeviceStatus:" + mDeviceStatus);
        if (CONNECT_NORMAL != mDeviceStatus) {
            return 0;
        }

        int ret = 0;
        if (!isStartPreview) {
            mGmmGain = gmm_gain;
        } else {
            if (0 != mDeviceHandle && null != mNativeApi ) {
                ret = mNativeApi.setGmmGain(mDeviceHandle, 0, gmm_gain);
                if (0 == ret) {
                    mGmmGain = gmm_gain;
                }
            }
        }
        if (DEBUG) Log.i(TAG, "setGmmGain end");
        return ret;
    }
}
