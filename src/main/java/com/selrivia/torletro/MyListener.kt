package com.selrivia.torletro

import android.util.Log
import io.github.lizhangqu.coreprogress.ProgressUIListener

class MyListener(private val analyzeView: AnalyzeView): ProgressUIListener() {
    // The reported progress is scaled to 90% of the analysis view's progress
    override fun onUIProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
        Log.i("xxxxxxx progress", numBytes.toString() + " " + totalBytes + " " + percent + " " + speed);
        // Progress is capped at 90% of the view's scale, so a percent of 1.0 shows as 0.9.
        analyzeView.updateProgress(percent * 0.9f)
    }

}
