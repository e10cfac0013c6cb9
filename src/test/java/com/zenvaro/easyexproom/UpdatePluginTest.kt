/*
 * Runs the update plugin's downloadInstall against a local file server. It checks the calls the
 * app sends to Dart, the notification it posts, whether the APK is kept and whether the package
 * installer starts. The downloadInstall helper serves the fixed body, waits for the first call
 * that is not progress, and requires that progress reached 100. It then returns the other calls as
 * text. One test sends the body's true md5, the other a checksum that does not match.
 */
package com.zenvaro.easyexproom

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.zenvaro.FileServer
import com.zenvaro.idleUntil
import com.zenvaro.md5
import com.zenvaro.resetSingletons
import com.zenvaro.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdatePluginTest {
    /**
     * These 20,000 bytes cycle through 0..6, and every test here serves this same array.
     */
    private val body = ByteArray(20_000) { (it % 7).toByte() }
    private val channel = "plugins.zenvaro/update_plugin"

    @Before
    fun setUp() = resetSingletons()

    private val dart by lazy { startApp().get().flutterEngine.dartExecutor }

    private fun downloadInstall(md5: String): List<String> {
        FileServer(body).use { server ->
            dart.send(channel, "downloadInstall", hashMapOf("versionCode" to 2, "versionName" to "1.1.0", "apkUrl" to server.url,
                "md5" to md5, "updateInfo" to "fixes", "forcedUpdate" to false, "apkSize" to "20K"))
            // Progress calls repeat, so the wait ends on the first other method, either
            // downloadSuccess or downloadError.
            idleUntil { dart.callsToDart(channel).any { it.method != "downloadProgress" } }
        }
        val calls = dart.callsToDart(channel)
        // Progress is sent as a Float percentage. The last one must be exactly 100, even when the
        // checksum later fails.
        assertEquals(100.0f, calls.last { it.method == "downloadProgress" }.arguments)
        // Drops the progress calls and renders each remaining call as method and arguments, for
        // example "downloadSuccess null".
        return calls.filter { it.method != "downloadProgress" }.map { "${it.method} ${it.arguments}" }
    }

    private fun notificationTitle(): String? {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification was posted, so the title comes from that
        // one.
        return shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TITLE)
    }

    /**
     * This is the file path the test expects the APK at. It must exist after a match and be gone
     * after a mismatch.
     */
    private fun apk() = File(RuntimeEnvironment.getApplication().getExternalFilesDir("zenvaro"), "easyExpRoom.apk")

    @Test
    fun matchingMd5StartsTheInstall() {
        assertEquals(listOf("downloadSuccess null"), downloadInstall(md5(body)))
        assertEquals("下载完成", notificationTitle())
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install URI must use the app's fileprovider authority.
        assertEquals("com.zenvaro.easyexproom.fileprovider", install.data!!.authority)
        assertTrue(apk().exists())

        // checkAndInstall acts on the last download.
        dart.send(channel, "checkAndInstall", null)
        // The repeated request reports downloadSuccess again and starts the installer a second
        // time.
        assertEquals("downloadSuccess", dart.callsToDart(channel).last().method)
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
    }

    @Test
    fun mismatchDeletesTheFileAndReportsIt() {
        assertEquals(listOf("downloadError 文件损坏，请重新下载"), downloadInstall("0".repeat(32)))
        assertEquals("下载失败", notificationTitle())
        // No installer activity starts when the checksum fails.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertFalse(apk().exists())
    }
}
