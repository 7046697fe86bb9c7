/*
 * Sends one HTTP request to the configured base URL on a daemon thread, parses a 200 response with
 * Gson, and posts either onSuccess or onFailure to the main looper. A non-200 status, a thrown
 * exception or a null parse all end in onFailure, so each request gets exactly one callback,
 * always on the main thread.
 */
package com.calvetec.newsfeedsdk.apicalls

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.calvetec.newsfeedsdk.Constants
import com.google.gson.Gson
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/** Runs one request to the news server off the main thread and answers on the main thread. */
internal object ApiCall {
    private val gson = Gson()

    /**
     * Uses URL form encoding and treats null as an empty value; for example, "For You" becomes
     * "For+You".
     */
    fun encode(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")

    fun <T> request(path: String, body: Any?, type: Type, onSuccess: (T) -> Unit, onFailure: () -> Unit) {
        thread(isDaemon = true) {
            val result: T? = try {
                // The base URL is read on every request, so changing the system property affects
                // the next call.
                val connection = URL(Constants.getBaseUrl() + path).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 15000
                // A body makes this a JSON POST; without one the connection stays a GET.
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                }
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) null
                    else connection.inputStream.bufferedReader().use { gson.fromJson<T>(it, type) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("ApiCall", "$path: $e")
                null
            }
            Handler(Looper.getMainLooper()).post { if (result != null) onSuccess(result) else onFailure() }
        }
    }
}
