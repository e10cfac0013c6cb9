/*
 * Tests UpdateDialog, built from a VersionInfo, against a local file server. Pressing update hides
 * the buttons and shows the loading view. After a checksum match, the dialog dismisses itself and
 * starts the package installer. A checksum mismatch, or a server that refuses the connection,
 * brings the buttons back with changed labels and the error shown in the info text. Cancel is
 * covered for forced and normal updates, and DownloadingView is drawn after measuring at AT_MOST.
 */
package com.zenvaro.update

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.zenvaro.FileServer
import com.zenvaro.download.bean.VersionInfo
import com.zenvaro.easyexproom.R
import com.zenvaro.idleUntil
import com.zenvaro.md5
import com.zenvaro.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    /**
     * A plain Activity hosts each dialog and records the installer activity that gets started.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * These 10,000 bytes cycle through 0..12, and both download tests serve this array.
     */
    private val body = ByteArray(10_000) { (it % 13).toByte() }

    @Before
    fun setUp() = resetSingletons()

    /**
     * versionName and updateInfo appear in the dialog's title and info text. md5 is null only
     * where update is never pressed.
     */
    private fun versionInfo(url: String, md5: String?, forced: Boolean = false) = VersionInfo().apply {
        setVersionName("2.0.0"); setApkUrl(url); setMd5(md5); setUpdateInfo("new lessons"); setForcedUpdate(forced)
    }

    /**
     * The !! fails the test at once if a layout id is missing.
     */
    private fun UpdateDialog.view(id: Int): View = findViewById(id)!!

    private fun UpdateDialog.text(id: Int) = (view(id) as TextView).text.toString()

    @Test
    fun updateDownloadsAndInstalls() {
        FileServer(body).use { server ->
            val dialog = UpdateDialog.Builder(activity, versionInfo(server.url, md5(body))).create()
            dialog.show()
            assertEquals("发现新版本2.0.0", dialog.text(R.id.version_name_tv))
            assertEquals("new lessons", dialog.text(R.id.info_tv))
            assertEquals(View.GONE, dialog.view(R.id.loading_v).visibility)
            dialog.view(R.id.update_tv).performClick()
            assertEquals(View.GONE, dialog.view(R.id.btn_ll).visibility)
            assertEquals(View.VISIBLE, dialog.view(R.id.loading_v).visibility)
            // After a verified download the dialog dismisses itself, which ends the wait.
            idleUntil { !dialog.isShowing }
            assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        }
    }

    @Test
    fun failureOffersRetryAndExit() {
        FileServer(body).use { server ->
            val dialog = UpdateDialog.Builder(activity, versionInfo(server.url, "0".repeat(32))).create()
            dialog.show()
            dialog.view(R.id.update_tv).performClick()
            // A failure keeps the dialog open. The wait ends when the update button shows the text
            // compared here.
            idleUntil { dialog.text(R.id.update_tv) == "重试" }
            assertEquals("退出", dialog.text(R.id.cancel_tv))
            assertEquals("文件损坏，请重新下载", dialog.text(R.id.info_tv))
            assertEquals(View.VISIBLE, dialog.view(R.id.btn_ll).visibility)
            assertTrue(dialog.isShowing)
        }
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val unreachable = UpdateDialog.Builder(activity, versionInfo("http://127.0.0.1:$port/app.apk", md5(body))).create()
        unreachable.show()
        unreachable.view(R.id.update_tv).performClick()
        idleUntil { unreachable.text(R.id.update_tv) == "重试" }
        // The refused connection fails while getting the file size, so the info text differs from
        // the checksum message above.
        assertEquals("获取文件大小失败，请重试", unreachable.text(R.id.info_tv))
    }

    @Test
    fun cancelDismissesUnlessTheUpdateIsForced() {
        // A forced update hides cancel from creation, before show is even called.
        val forced = UpdateDialog.Builder(activity, versionInfo("http://127.0.0.1:9/app.apk", null, forced = true)).create()
        assertEquals(View.GONE, forced.view(R.id.cancel_tv).visibility)

        var cancelled = false
        // The trailing lambda is the Builder's cancel callback. A cancel click must both dismiss
        // the dialog and invoke it.
        val dialog = UpdateDialog.Builder(activity, versionInfo("http://127.0.0.1:9/app.apk", null)) { cancelled = true }.create()
        dialog.show()
        dialog.view(R.id.cancel_tv).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(cancelled)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barBuiltInCodeDrawsAtWrapContent() {
        val bar = DownloadingView(activity)
        // AT_MOST specs exercise the wrap-content measuring path before the bar is laid out at
        // 200x20.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST))
        bar.layout(0, 0, 200, 20)
        // 50 percent of a 200-pixel bar reaches x = 100, so x = 50 is colored and x = 150 stays
        // white.
        bar.setProgress(50)
        val bitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)
        bar.draw(Canvas(bitmap))
        assertNotEquals(Color.WHITE, bitmap.getPixel(50, 10))
        assertEquals(Color.WHITE, bitmap.getPixel(150, 10))
    }
}
