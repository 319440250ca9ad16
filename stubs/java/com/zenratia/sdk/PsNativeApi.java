package com.zenratia.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the camera's native driver and for the depth camera itself, which this machine
 * does not have. One simulated camera serves the whole process, so its state is static: it keeps
 * every setting it is given, streams synthetic depth, IR and RGB frames during preview, runs the
 * firmware upgrade stages, and converts frame data to RGBA for real. Handles and indexes are
 * taken and not checked.
 */
public class PsNativeApi {
    private static final String SN = "ZR2019100001";
    private static final String PCBA = "PCBA-TOF-A02";
    private static final String HW_VERSION = "HW_V1.2";
    private static final String FLASH_TYPE = "SPI_NOR";
    private static final String DEVICE_NAME = "Depth Camera";
    private static final String FW_VERSION = "TOF_20200315_V30";
    private static final int PRODUCT_TYPE = 2;
    private static final int PSENSOR_DATA = 120;
    private static final long HANDLE = 1;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    private static final Map<String, Object> sKept = new ConcurrentHashMap<String, Object>();
    private static volatile boolean sUpgradeMode = false;
    private static volatile String sUri = null;
    private static volatile Thread sPreview = null;
    private static volatile IFrameCallback sFrameCallback = null;
    private static volatile IUpgradeStatusCallback sUpgradeCallback = null;

    private static int keep(String name, Object value) {
        sKept.put(name, value);
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static <T> T kept(String name, T value) {
        return (T) sKept.getOrDefault(name, value);
    }

    /**
     * Returns 1 while the camera is in upgrade mode, else 0.
     */
    public int connect(PsDeviceMonitor.UsbControlBlock ctrlBlock) {
        sUri = ctrlBlock.getDevice().getDeviceName();
        return sUpgradeMode ? 1 : 0;
    }

    public int getDeviceCount() {
        return null == sUri ? 0 : 1;
    }

    public void getDeviceInfo(PsCamera.PsDeviceInfo info, int index) {
        info.uri = sUri;
        info.fw = FW_VERSION;
        info.devicetype = PRODUCT_TYPE;
        info.status = sUpgradeMode ? 1 : 0;
        info.SessionCount = 1;
    }

    public long open(String uri) {
        return null != uri && uri.equals(sUri) ? HANDLE : 0;
    }

    public void close(long handle, boolean full) {
        sPreview = null;
    }

    public void shutDown() {
        sPreview = null;
    }

    public String getFWVer(long handle, int index) {
        return FW_VERSION;
    }

    public String getDeviceName() {
        return DEVICE_NAME;
    }

    public String getFlashType(long handle, int index) {
        return FLASH_TYPE;
    }

    public String getSn(long handle, int index) {
        return SN;
    }

    public String getPCBA(long handle, int index) {
        return PCBA;
    }

    public String getHWVer(long handle, int index) {
        return HW_VERSION;
    }

    public int setDataType(long handle, int index, int type) {
        return keep("dataType", type);
    }

    public int setPulseCount(long handle, int index, int count) {
        return keep("pulseCount", count);
    }

    public int getPulseCount(long handle, int index) {
        return kept("pulseCount", 0);
    }

    public int setBGThreshold(long handle, int index, int threshold) {
        return keep("bgThreshold", threshold);
    }

    public int getBGThresdhold(long handle, int index) {
        return kept("bgThreshold", 0);
    }

    public int setDepthRange(long handle, int index, int range) {
        return keep("depthRange", range);
    }

    public int getDepthRange(long handle, int index) {
        return kept("depthRange", 0);
    }

    public int setGmmGain(long handle, int index, int gain) {
        return keep("gmmGain", gain);
    }

    public int getGmmGain(long handle, int index) {
        return kept("gmmGain", 0);
    }

    public int setImageMirror(long handle, int index, int mode) {
        return keep("imageMirror", mode);
    }

    public int setImageRotation(long handle, int index, int mode) {
        return keep("imageRotation", mode);
    }

    public int setRgbResolution(long handle, int index, int resolution) {
        return keep("rgbResolution", resolution);
    }

    public int setRgbExplosureTimeAndGain(long handle, int index, float exposure, float gain) {
        keep("rgbExposure", exposure);
        return keep("rgbGain", gain);
    }

    public int setDepthUndistortionEnabled(long handle, int index, boolean enabled) {
        return keep("depthUndistortion", enabled);
    }

    public int setIrUndistortionEnabled(long handle, int index, boolean enabled) {
        return keep("irUndistortion", enabled);
    }

    public int setRgbUndistortionEnabled(long handle, int index, boolean enabled) {
        return keep("rgbUndistortion", enabled);
    }

    public int setRgbCorrectionEnabled(long handle, int index, boolean enabled) {
        return keep("rgbCorrection", enabled);
    }

    public int setFilterEnabled(long handle, int index, boolean enabled) {
        return keep("filter", enabled);
    }

    public int setTimeFilterEnabled(long handle, int index, boolean enabled) {
        return keep("timeFilter", enabled);
    }

    public int setSpatialFilterEnabled(long handle, int index, boolean enabled) {
        return keep("spatialFilter", enabled);
    }

    public int setMapperEnabledDepthToRGB(long handle, int index, boolean enabled) {
        return keep("mapDepthToRgb", enabled);
    }

    public int setMapperEnabledRGBToDepth(long handle, int index, boolean enabled) {
        return keep("mapRgbToDepth", enabled);
    }

    public int setMapperEnabledRGBToIR(long handle, int index, boolean enabled) {
        return keep("mapRgbToIr", enabled);
    }

    public int setRgbAecEnabled(long handle, int index, boolean enabled) {
        return keep("rgbAec", enabled);
    }

    public int setTofAecEnabled(long handle, int index, boolean enabled) {
        return keep("tofAec", enabled);
    }

    public int setWDRStyle(long handle, int index, int style) {
        return keep("wdrStyle", style);
    }

    public int setWDRThreshold(long handle, int index, PsParameter.PsThreshold threshold) {
        keep("wdrThreshold1", threshold.threshold1);
        return keep("wdrThreshold2", threshold.threshold2);
    }

    public int setWDRMode(long handle, int index, PsParameter.PsWDRMode mode) {
        final PsParameter.PsWDRMode copy = new PsParameter.PsWDRMode();
        copyWDRMode(mode, copy);
        return keep("wdrMode", copy);
    }

    public int getWDRMode(long handle, int index, PsParameter.PsWDRMode mode) {
        copyWDRMode(kept("wdrMode", new PsParameter.PsWDRMode()), mode);
        return 0;
    }

    private static void copyWDRMode(PsParameter.PsWDRMode from, PsParameter.PsWDRMode to) {
        to.totalRange = from.totalRange;
        to.range1 = from.range1;
        to.range1Count = from.range1Count;
        to.range2 = from.range2;
        to.range2Count = from.range2Count;
        to.range3 = from.range3;
        to.range3Count = from.range3Count;
    }

    public int setSlaveModeEnabled(long handle, int index, boolean enabled) {
        return keep("slaveMode", enabled);
    }

    public int setFactoryModeEnable(long handle, int index, boolean enabled) {
        return keep("factoryMode", enabled);
    }

    public int setDSPEnable(long handle, int index, boolean enabled) {
        return keep("dsp", enabled);
    }

    public int isDSPEnable(long handle, int index) {
        return kept("dsp", false) ? 1 : 0;
    }

    /**
     * bWrite2Cam is taken and not used: the stand-in has no flash to keep the flag in.
     */
    public int setPsensorEnable(long handle, int index, boolean bWrite2Cam, boolean enabled) {
        return keep("psensor", enabled);
    }

    public boolean isPsensorEnable(long handle, int index) {
        return kept("psensor", false);
    }

    public int getPsensorData(long handle, int index) {
        return PSENSOR_DATA;
    }

    public int setPsensorCalib(long handle, int index, int high, int low) {
        keep("psensorHigh", high);
        return keep("psensorLow", low);
    }

    public int getPsensorCalib(long handle, int index, PsParameter.PsPsensorThreshold threshold) {
        threshold.high = kept("psensorHigh", 0);
        threshold.low = kept("psensorLow", 0);
        return 0;
    }

    public void getDepthCameraParameter(long handle, int index, PsParameter.CameraParameter parameter) {
        setCameraParameter(parameter, 215.6, 215.8, 160.4, 119.7, -0.112, 0.031);
    }

    public void getRgbCameraParameter(long handle, int index, PsParameter.CameraParameter parameter) {
        setCameraParameter(parameter, 265.2, 265.0, 161.1, 120.3, 0.054, -0.087);
    }

    private static void setCameraParameter(PsParameter.CameraParameter parameter, double fx, double fy, double cx, double cy, double k1, double k2) {
        parameter.fx = fx;
        parameter.fy = fy;
        parameter.cx = cx;
        parameter.cy = cy;
        parameter.k1 = k1;
        parameter.k2 = k2;
        parameter.p1 = 0;
        parameter.p2 = 0;
        parameter.k3 = 0;
    }

    /**
     * The RGB camera sits 25 mm beside the depth camera, its axes parallel.
     */
    public void getCameraExtrinsicParameter(long handle, int index, PsParameter.CameraExtrinsicParameter parameter) {
        parameter.rotation = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
        parameter.translation = new double[] {-25, 0, 0};
    }

    public int setTofFrameEnabled(long handle, int index, boolean enabled) {
        return keep("tofFrame", enabled);
    }

    public int setDepthFrameEnabled(long handle, int index, boolean enabled) {
        return keep("depthFrame", enabled);
    }

    public int setIrFrameEnabled(long handle, int index, boolean enabled) {
        return keep("irFrame", enabled);
    }

    public int setRgbFrameEnabled(long handle, int index, boolean enabled) {
        return keep("rgbFrame", enabled);
    }

    public int setFramePixelFormat(long handle, int index, int type, int format) {
        return keep("pixelFormat" + type, format);
    }

    public void setFrameCallback(long handle, int index, IFrameCallback callback, int flag) {
        sFrameCallback = callback;
    }

    public void startPreview(long handle, int index) {
        if (null == sPreview) {
            sPreview = new Thread(PsNativeApi::preview, "PsNativeApi-preview");
            sPreview.start();
        }
    }

    public void stopPreview(long handle, int index) {
        sPreview = null;
    }

    /**
     * Hands a frame of each enabled kind to the callback, about 30 times a second, until preview
     * stops. Depth and IR come from the TOF sensor and need its frames enabled too.
     */
    private static void preview() {
        for (int n = 0; Thread.currentThread() == sPreview; n++) {
            final IFrameCallback callback = sFrameCallback;
            final boolean tof = kept("tofFrame", true);
            if (null != callback && tof && kept("depthFrame", true)) {
                callback.onFrame(frame(PsFrame.FrameType.DepthFrame, PsFrame.PixelFormat.PixelFormatDepthMM16, n));
            }
            if (null != callback && tof && kept("irFrame", true)) {
                final int format = kept("pixelFormat" + PsFrame.FrameType.IRFrame.ordinal(), PsFrame.PixelFormat.PixelFormatGray8.ordinal());
                callback.onFrame(frame(PsFrame.FrameType.IRFrame, PsFrame.PixelFormat.values()[format], n));
            }
            if (null != callback && kept("rgbFrame", true)) {
                callback.onFrame(frame(PsFrame.FrameType.RGBFrame, PsFrame.PixelFormat.PixelFormatRGB888, n));
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * A diagonal ramp that moves with the frame number: 16-bit little-endian values (depth in mm)
     * or one to three bytes a pixel.
     */
    private static PsFrame frame(PsFrame.FrameType type, PsFrame.PixelFormat format, int n) {
        final int bytes = PsFrame.PixelFormat.PixelFormatGray8 == format ? 1 : PsFrame.PixelFormat.PixelFormatRGB888 == format ? 3 : 2;
        final ByteBuffer data = ByteBuffer.allocateDirect(WIDTH * HEIGHT * bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            final int value = i % WIDTH + i / WIDTH + n;
            if (2 == bytes) {
                data.putShort(i * 2, (short) (value * 8));
            } else {
                for (int c = 0; c < bytes; c++) {
                    data.put(i * bytes + c, (byte) (value + 85 * c));
                }
            }
        }
        final PsFrame frame = new PsFrame();
        frame.frameType = type;
        frame.pixelFormat = format;
        frame.width = WIDTH;
        frame.height = HEIGHT;
        frame.frameData = data;
        return frame;
    }

    /**
     * Y16 into R, G, B, A bytes, over the whole 16-bit range.
     */
    public int Y16ToRgba(long handle, int index, byte[] buf, ByteBuffer out, int width, int height) {
        final int[] argb = toArgb(ByteBuffer.wrap(buf), width, height, 2, 0xFFFF);
        final ByteBuffer rgba = out.duplicate().order(ByteOrder.BIG_ENDIAN);
        for (int i = 0; i < argb.length; i++) {
            rgba.putInt(i * 4, argb[i] << 8 | argb[i] >>> 24);
        }
        return 0;
    }

    public int Y16ToRgba(long handle, int index, byte[] buf, Bitmap bitmap, int width, int height, int maxValue) {
        return toBitmap(toArgb(ByteBuffer.wrap(buf), width, height, 2, maxValue), bitmap, width, height);
    }

    public int Y16ToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height, int maxValue) {
        return toBitmap(toArgb(bf, width, height, 2, maxValue), bitmap, width, height);
    }

    public int Y8ToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height) {
        return toBitmap(toArgb(bf, width, height, 1, 0xFF), bitmap, width, height);
    }

    public int RgbToRgba(long handle, int index, byte[] buf, Bitmap bitmap, int width, int height) {
        return toBitmap(toArgb(ByteBuffer.wrap(buf), width, height, 3, 0), bitmap, width, height);
    }

    public int RgbToRgba_bf(long handle, int index, ByteBuffer bf, Bitmap bitmap, int width, int height) {
        return toBitmap(toArgb(bf, width, height, 3, 0), bitmap, width, height);
    }

    /**
     * Opaque ARGB pixels from RGB 888 data, or from gray data of one or two bytes (little-endian)
     * scaled so that maxValue is white, higher values clipped.
     */
    private static int[] toArgb(ByteBuffer data, int width, int height, int bytes, int maxValue) {
        final int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            final int p = i * bytes;
            if (3 == bytes) {
                argb[i] = 0xFF000000 | (data.get(p) & 0xFF) << 16 | (data.get(p + 1) & 0xFF) << 8 | (data.get(p + 2) & 0xFF);
            } else {
                final int value = 1 == bytes ? data.get(p) & 0xFF : (data.get(p) & 0xFF) | (data.get(p + 1) & 0xFF) << 8;
                argb[i] = 0xFF000000 | Math.min(255, value * 255 / maxValue) * 0x010101;
            }
        }
        return argb;
    }

    private static int toBitmap(int[] argb, Bitmap bitmap, int width, int height) {
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return 0;
    }

    public int restartCamera(long handle, int index) {
        return 0;
    }

    /**
     * The camera comes back in normal mode.
     */
    public int rebootCamera(long handle, int index) {
        sPreview = null;
        sUpgradeMode = false;
        return 0;
    }

    public int IsSupportMSCUpgrade(long handle, int index) {
        return 0;
    }

    public void setUpgradeStatusCallback(long handle, int index, IUpgradeStatusCallback callback) {
        sUpgradeCallback = callback;
    }

    /**
     * Option 1 puts the camera in upgrade mode, where it shows its USB disk. Option 2 checks the
     * copied image: it passes when a verified length is given. Option 3 writes the image and
     * checks it again.
     */
    public int SetUpgradeMSCOption(long handle, int index, int option, int checkSum, int length) {
        switch (option) {
            case 1:
                sPreview = null;
                sUpgradeMode = true;
                return 0;
            case 2:
                report(PsCamera.DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DOING, 0,
                        PsCamera.DeviceStatus.DEVICE_UPGRADE_IMG_CHECK_DONE, length > 0 ? 1 : 0);
                return 0;
            case 3:
                report(PsCamera.DeviceStatus.DEVICE_UPGRADE_UPGRAD_DOING, 0,
                        PsCamera.DeviceStatus.DEVICE_UPGRADE_UPGRAD_DOING, 50,
                        PsCamera.DeviceStatus.DEVICE_UPGRADE_UPGRAD_DOING, 100,
                        PsCamera.DeviceStatus.DEVICE_UPGRADE_RECHECK_DOING, 1,
                        PsCamera.DeviceStatus.DEVICE_UPGRADE_RECHECK_DONE, 1,
                        PsCamera.DeviceStatus.DEVICE_UPGRADE_UPGRAD_DONE, 100);
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Reports stage and percent pairs, in order, on a thread of the camera's own.
     */
    private static void report(int... stages) {
        final IUpgradeStatusCallback callback = sUpgradeCallback;
        new Thread(() -> {
            for (int i = 0; null != callback && i < stages.length; i += 2) {
                callback.onUpgradeStatus(stages[i], stages[i + 1]);
            }
        }, "PsNativeApi-upgrade").start();
    }
}
