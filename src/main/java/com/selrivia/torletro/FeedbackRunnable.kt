package com.selrivia.torletro

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fire-and-forget send. IOException is swallowed and the response is closed unread.
 */
internal class FeedbackRunnable(private val request: Request) : Runnable {

    override fun run() {
        try {
            OkHttpClient().newCall(request).execute().close()
        } catch (e: IOException) {
        }

    }
}
