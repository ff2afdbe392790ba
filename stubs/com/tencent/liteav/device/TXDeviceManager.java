// Stand-in for the Tencent TRTC SDK camera device manager (native, device-only): keeps camera, focus and torch state in fields.
package com.tencent.liteav.device;

import java.util.function.BooleanSupplier;

public class TXDeviceManager {
    private final BooleanSupplier cameraRunning;
    private boolean frontCamera = true;
    private boolean autoFocus = true;
    private boolean torchOn;

    /** cameraRunning tells whether the owning TRTCCloud has a local preview running. */
    public TXDeviceManager(BooleanSupplier cameraRunning) {
        this.cameraRunning = cameraRunning;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int switchCamera(boolean frontCamera) {
        if (!cameraRunning.getAsBoolean()) return -1;
        this.frontCamera = frontCamera;
        return 0;
    }

    public boolean isAutoFocusEnabled() {
        return autoFocus;
    }

    public int enableCameraAutoFocus(boolean enable) {
        if (!cameraRunning.getAsBoolean()) return -1;
        autoFocus = enable;
        return 0;
    }

    public boolean enableCameraTorch(boolean enable) {
        if (!cameraRunning.getAsBoolean()) return false;
        torchOn = enable;
        return true;
    }

    public boolean isCameraTorchOn() {
        return torchOn;
    }
}
