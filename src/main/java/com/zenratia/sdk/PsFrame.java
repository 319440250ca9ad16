package com.zenratia.sdk;

import java.nio.ByteBuffer;

/**
 * One frame of the camera. The ordinals of both enums are the codes the device takes.
 */
public class PsFrame {
    public enum FrameType {
        DepthFrame,
        IRFrame,
        RGBFrame
    }

    public enum PixelFormat {
        PixelFormatDepthMM16,
        PixelFormatGray16,
        PixelFormatGray8,
        PixelFormatRGB888
    }

    public FrameType frameType;
    public PixelFormat pixelFormat;
    public int width;
    public int height;
    public ByteBuffer frameData;
}
