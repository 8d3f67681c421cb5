/* Stand-in for CameraKit's constants (see CameraView.java): the flash modes the app sets. */
package com.wonderkiln.camerakit;

public class CameraKit {
    public static class Constants {
        public static final int FLASH_OFF = 0;
        public static final int FLASH_AUTO = 1;
        public static final int FLASH_TORCH = 2;
    }
}
