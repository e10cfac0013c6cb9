/*
 * Runs DownloadTask against a local FileServer under Robolectric. Each listener callback is
 * recorded as a line of text in events, and awaitEvent polls that list while idling the main
 * looper. The cases cover pause and resume from the position saved in SQLite, a pause followed at
 * once by a start, a server that ignores Range, a file that is already complete, restart, cancel,
 * and two kinds of error. setUp clears the static singletons so that each test starts with fresh
 * database and manager state.
 */
package com.zenvaro.download

import com.zenvaro.FileServer
import com.zenvaro.download.bean.DownloadInfo
import com.zenvaro.download.inter.DownloadListener
import com.zenvaro.idleUntil
import com.zenvaro.md5
import com.zenvaro.resetSingletons
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 64 KB of a pattern that repeats every 251 bytes, so a misplaced or doubled range shows up
     * when the bytes are compared.
     */
    private val body = ByteArray(64 * 1024) { (it * 31 % 251).toByte() }
    private val file = File(context.filesDir, "downloads/apk/app.apk")
    private val events = mutableListOf<String>()
    private val listener = object : DownloadListener {
        override fun onError(type: Int, msg: String) { events.add("error $type $msg") }
        override fun onPause() { events.add("pause") }
        override fun onProgress(max: Int, progress: Int) { events.add("progress $progress/$max") }
        override fun onSuccess(path: String) { events.add("success $path") }
    }

    @Before
    fun setUp() = resetSingletons()

    /**
     * Every task built here has the same path and MD5 and so the same key, which lets a later task
     * find the record an earlier one left.
     */
    private fun task(url: String, info: DownloadInfo = DownloadInfo(file.path, url, md5(body))) = DownloadTask(context, info, listener)

    private fun awaitEvent(prefix: String) = idleUntil { events.any { it.startsWith(prefix) } }

    /** Starts a download, stops it once its bytes flow, and waits until the thread has ended. */
    private fun stopMidDownload(server: FileServer, stop: (DownloadTask) -> Unit) = task(server.url).also {
        it.startDownload()
        // The server sends 8192 bytes and then holds, so the stop lands while the connection is
        // still open.
        awaitEvent("progress 8192/")
        stop(it)
        // Releasing the held response unblocks the read, so the thread can end and report the
        // pause.
        server.release()
        awaitEvent("pause")
    }

    @Test
    fun downloadsPausesAndResumesFromTheRecordedPosition() {
        FileServer(body, holdAt = 8192).use { server ->
            val first = stopMidDownload(server) { it.pauseDownload() }
            // Progress is a percentage: at least 8192 of 65536 bytes is 12.5, truncated to 12, and
            // a stopped download stays below 100.
            assertTrue(first.progress in 12..99)

            // A new task for the same file reads the position back from SQLite and resumes there.
            events.clear()
            val info = DownloadInfo(file.path, server.url, md5(body))
            val second = task(server.url, info)
            assertEquals(first.progress, second.progress)
            // Creating the second task is expected to fill info from the saved record, so
            // currentPos is where the first task stopped.
            val resumedAt = info.currentPos
            assertTrue(resumedAt >= 8192)
            second.startDownload()
            awaitEvent("success")
            assertEquals("success ${file.path}", events.last())
            // The resumed request starts at the saved position, and its range end is the body
            // length.
            assertEquals("bytes=$resumedAt-${body.size}", server.ranges.last())
            assertArrayEquals(body, file.readBytes())
            assertEquals(100, second.progress)
        }
    }

    @Test
    fun quickResumeWaitsForThePausedThreadToEnd() {
        // Start is called right after pause, while the old thread is still blocked; the download
        // must still finish with one correct file.
        FileServer(body, holdAt = 8192).use { server ->
            stopMidDownload(server) { it.pauseDownload(); it.startDownload() }
            awaitEvent("success")
            assertEquals("success ${file.path}", events.last())
            assertArrayEquals(body, file.readBytes())
        }
    }

    @Test
    fun resumeFromAServerIgnoringRangeWritesTheWholeFile() {
        FileServer(body, ranged = false).use { server ->
            file.parentFile!!.mkdirs()
            // A partial file and a record at 8192 are set up first; the server then answers 200
            // with the whole body, so the task must write from zero instead of appending.
            file.writeBytes(body.copyOf(8192))
            task(server.url, DownloadInfo(file.path, server.url, md5(body)).apply { currentPos = 8192; length = body.size }).startDownload()
            awaitEvent("success")
            assertArrayEquals(body, file.readBytes())
        }
    }

    @Test
    fun completeFileSucceedsAtOnceAndRestartDownloadsAgain() {
        FileServer(body).use { server ->
            task(server.url).startDownload()
            awaitEvent("success")
            events.clear()
            val again = task(server.url)
            again.startDownload()
            awaitEvent("success")
            // The second task finds the file complete and reports success without downloading, so
            // only one Range request was sent across both tasks.
            assertEquals(listOf("success ${file.path}"), events)
            assertEquals(1, server.ranges.size)

            events.clear()
            again.restartDownload()
            awaitEvent("success")
            // Restart ignores the complete file and fetches again from byte zero.
            assertEquals("bytes=0-${body.size}", server.ranges.last())
            assertArrayEquals(body, file.readBytes())
        }
    }

    @Test
    fun cancelDeletesTheFileAndResetsTheRecord() {
        FileServer(body, holdAt = 8192).use { server ->
            stopMidDownload(server) { it.cancelDownload() }
            // Cancel removes the partial file and resets the record, so a new task for the same
            // key starts at 0 percent.
            assertFalse(file.exists())
            assertEquals(0, task(server.url).progress)
        }
    }

    @Test
    fun errorsReachOnError() {
        // The socket is bound and then closed, which yields a port with nothing listening; the
        // request for the length then fails, giving error type 1.
        val port = java.net.ServerSocket(0).use { it.localPort }
        task("http://127.0.0.1:$port/app.apk").startDownload()
        awaitEvent("error")
        assertEquals("error 1 获取文件大小失败，请重试", events.last())

        events.clear()
        // With cut, the server closes after 8192 bytes, short of the length it declared, which
        // gives the mid-download error type 3.
        FileServer(body, holdAt = 8192, cut = true).use { server ->
            task(server.url).startDownload()
            awaitEvent("error")
            assertEquals("error 3 下载异常，请重试", events.last())
        }
    }
}
