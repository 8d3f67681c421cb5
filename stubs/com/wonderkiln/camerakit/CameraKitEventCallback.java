/* Stand-in for CameraKit's callback (see CameraView.java). */
package com.wonderkiln.camerakit;

public interface CameraKitEventCallback<T> {
    void callback(T event);
}
