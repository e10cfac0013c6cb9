/* Helpers shared by the tests: the app's start, the main looper, a local file server. */
package com.zenvaro

import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.zenvaro.download.DownloaderManger
import com.zenvaro.download.db.DatabaseManager
import com.zenvaro.download.db.DownloadInfoManager
import com.zenvaro.easyexproom.MainActivity
import com.zenvaro.update.UpdateNotification
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper until the condition holds, as background threads post to it. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

/** The app and FileProvider keep these in statics; each test starts with a new application and its own folders. */
fun resetSingletons() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    listOf(DownloadInfoManager::class.java to "downloadManager", DatabaseManager::class.java to "instance",
        DownloaderManger::class.java to "manger", UpdateNotification::class.java to "lastProgress").forEach { (type, name) ->
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "lastProgress") 0 else null)
    }
}

/**
 * Serves [body] on 127.0.0.1 with Range support (none where [ranged] is false). A ranged request
 * holds after [holdAt] bytes until [release] is called, so that a test can act mid-download; with
 * [cut] its response ends there, short of the length it gave.
 */
class FileServer(val body: ByteArray, private val holdAt: Int = -1, private val cut: Boolean = false,
                 private val ranged: Boolean = true) : AutoCloseable {
    val ranges = CopyOnWriteArrayList<String>()
    private val gate = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")?.takeIf { ranged }
            val start = range?.substringAfter("bytes=")?.substringBefore("-")?.toInt() ?: 0
            range?.let { ranges.add(it) }
            try {
                exchange.sendResponseHeaders(if (range == null) 200 else 206, (body.size - start).toLong())
                exchange.responseBody.use { out ->
                    if (range != null && holdAt > start) {
                        out.write(body, start, holdAt - start)
                        out.flush()
                        check(!cut) { "cut short" } // the server closes the connection
                        gate.await(15, TimeUnit.SECONDS)
                        out.write(body, holdAt, body.size - holdAt)
                    } else {
                        out.write(body, start, body.size - start)
                    }
                }
            } catch (ignored: IOException) {
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/app.apk"

    fun release() = gate.countDown()

    override fun close() {
        release()
        server.stop(0)
    }
}
