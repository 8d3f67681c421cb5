/* Replacement for the coreprogress library (see ProgressListener.java): reports on the main thread. */
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressUIListener implements ProgressListener {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
        handler.post(() -> onUIProgressChanged(numBytes, totalBytes, percent, speed));
    }

    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
