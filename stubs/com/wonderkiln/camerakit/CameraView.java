/*
 * Stand-in for CameraKit's CameraView, which no registry serves and which needs a camera that this
 * machine lacks. A capture decodes the picture file that the system property "camerakit.photo"
 * names and hands it to the callback on the main thread, as the camera does once a shot is taken.
 */
package com.wonderkiln.camerakit;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

public class CameraView extends View {
    private int flash = CameraKit.Constants.FLASH_OFF;
    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    /** A stopped camera takes no picture. */
    public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
        if (!started) return;
        post(() -> callback.callback(new CameraKitImage(BitmapFactory.decodeFile(System.getProperty("camerakit.photo")))));
    }
}
