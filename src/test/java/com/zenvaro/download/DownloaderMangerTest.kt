/*
 * Drives DownloaderManger through one scenario against local servers. Three tasks are queued with
 * two running, then the test covers pause and resume, restart, an immediate pause-then-start on
 * one file, pause all and start all. The first listener records every task's downloadState as a
 * list (0 waiting, 1 downloading, 2 paused, 3 done). downLoadingNum is read by reflection to check
 * how many tasks run.
 */
package com.zenvaro.download

import com.zenvaro.FileServer
import com.zenvaro.download.bean.DownloadInfo
import com.zenvaro.download.inter.BatchDownloadListener
import com.zenvaro.idleUntil
import com.zenvaro.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloaderMangerTest {
    @Before
    fun setUp() = resetSingletons()

    @Test
    fun runsTwoAtOnceAndStartsTheNextAsOneEnds() {
        val context = RuntimeEnvironment.getApplication()
        val body = ByteArray(32 * 1024) { it.toByte() }
        val manager = DownloaderManger.getInstance(context)
        var seen = listOf<Int>()
        manager.addDownloadListener { list -> seen = list.map { it.downloadState } }
        var removedHeard = false
        // Added and then removed at once, so removedHeard staying false shows that removal works.
        val removed = BatchDownloadListener { removedHeard = true }
        manager.addDownloadListener(removed)
        manager.removeDownloadListener(removed)
        // A null MD5 makes each key the URL plus the path, so every file name gets its own key.
        fun info(server: FileServer, name: String) = DownloadInfo(File(context.filesDir, "batch/$name").path, server.url, null)
        FileServer(body, holdAt = 4096).use { server ->
            val infos = (1..3).map { info(server, "$it.bin") }
            // Each server holds its ranged responses after 4096 bytes until release is called.
            infos.forEach(manager::addTask)
            fun states() = infos.map { it.downloadState }
            // Only two tasks run at once; the third waits.
            assertEquals(listOf(1, 1, 0), states())

            // Paused once its bytes flow, as a pause while the length is asked for fails the task.
            idleUntil { infos[0].currentPos >= 4096 }
            // Pausing after bytes flow avoids the length request, where a pause fails the task.
            manager.pauseDownload(infos[0].key)
            // The listener has already reported the pause by the time pauseDownload returns.
            assertEquals(listOf(2, 1, 0), seen)
            server.release()
            // The third task runs in the slot the paused one freed, and both running tasks finish
            // after the release.
            idleUntil { seen == listOf(2, 3, 3) }
            // Resuming the paused task lets it finish from its saved position.
            manager.startDownload(infos[0].key)
            idleUntil { seen == listOf(3, 3, 3) }

            val requests = server.ranges.size
            manager.restartDownload(infos[1].key)
            // Restarting a finished task sends exactly one more ranged request, from byte zero.
            idleUntil { seen == listOf(3, 3, 3) && server.ranges.size == requests + 1 }
            assertEquals("bytes=0-${body.size}", server.ranges.last())
        }
        FileServer(body, holdAt = 4096).use { server ->
            val last = info(server, "4.bin")
            manager.addTask(last)
            idleUntil { last.currentPos >= 4096 }
            // Resumed at once, while the paused task's thread still runs: no second task for the same file.
            manager.pauseDownload(last.key)
            manager.startDownload(last.key)
            // Starting a task whose paused thread is still running must not count as a second
            // running task.
            assertEquals(1, ReflectionHelpers.getField<Int>(manager, "downLoadingNum"))
            manager.pauseAllDownload()
            // pauseAllDownload marks the only unfinished task as paused.
            assertEquals(listOf(3, 3, 3, 2), seen)
            server.release()
            // The test waits for the held thread to end, with the file still short, before
            // startDownloadAll resumes it.
            idleUntil { ReflectionHelpers.getField<Int>(manager, "downLoadingNum") == 0 }
            assertTrue(last.currentPos < body.size)
            manager.startDownloadAll()
            idleUntil { seen == listOf(3, 3, 3, 3) }
        }
        assertFalse(removedHeard)
    }
}
