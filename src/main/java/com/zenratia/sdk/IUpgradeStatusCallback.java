package com.zenratia.sdk;

/**
 * Receives the firmware upgrade stages (PsCamera.DeviceStatus) with their percent or pass flag.
 */
public interface IUpgradeStatusCallback {
    public void onUpgradeStatus(int stage, int percent);
}
