package com.zenratia.sdk;

/**
 * Set with PsCamera.setFrameCallback; the driver calls it with each frame during preview.
 */
public interface IFrameCallback {
    public void onFrame(PsFrame frame);
}
