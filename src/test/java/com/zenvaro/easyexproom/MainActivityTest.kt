/*
 * Checks that starting the main activity attaches the app's seven plugins in a fixed order, opens
 * one channel per plugin, registers the video view factory, creates the video directory and a
 * WeChat refresh receiver, and that destroying the activity removes the receiver and every
 * channel. A second test drives the legacy registerWith path on a separate engine and sends method
 * calls through DartExecutor.send. Each call returns a Reply that the plugin may fill later, as
 * the permission request shows.
 */
package com.zenvaro.easyexproom

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import com.example.connectivity.ConnectivityPlugin
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.zenvaro.easyexproom.platformview.VideoViewFactory
import com.zenvaro.easyexproom.plugin.CaptchaPlugin
import com.zenvaro.easyexproom.plugin.NativePlugin
import com.zenvaro.easyexproom.plugin.PermissionsPlugin
import com.zenvaro.easyexproom.plugin.ScreenPlugin
import com.zenvaro.easyexproom.plugin.UpdatePlugin
import com.zenvaro.easyexproom.plugin.WeChatPlugin
import com.zenvaro.FileServer
import com.zenvaro.idleUntil
import com.zenvaro.md5
import com.zenvaro.resetSingletons
import com.zenvaro.startApp
import com.zenvaro.utils.FileUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Both tests expect exactly these channel names. The comparison is as sets, so registration
     * order does not matter here, while the plugin list in the first test does fix the order.
     */
    private val channels = setOf("plugins.flutter.io/connectivity", "plugins.zenvaro/native_plugin", "plugins.zenvaro/screen",
        "plugins.zenvaro/permissions", "plugins.zenvaro/captcha_plugin", "plugins.zenvaro/weChat_plugin", "plugins.zenvaro/update_plugin")

    @Test
    fun startAttachesPluginsAndRegistersWithWeChat() {
        val controller = startApp()
        val activity = controller.get()
        val engine = activity.flutterEngine
        // The list follows attach order, so adding, removing or reordering a plugin changes this
        // expectation.
        assertEquals(
            listOf("ConnectivityPlugin", "NativePlugin", "ScreenPlugin", "PermissionsPlugin", "CaptchaPlugin", "WeChatPlugin", "UpdatePlugin"),
            engine.plugins.plugins.map { it.javaClass.simpleName })
        // channels() is the live key set of DartExecutor's handler map, so it holds every channel
        // whose handler is set and not yet cleared.
        assertEquals(channels, engine.dartExecutor.channels())
        // registerViewFactory returns false when a factory is already registered for the view
        // type. Here that proves startup registered VideoViewFactory.
        assertFalse(engine.platformViewsController.registry.registerViewFactory(VideoViewFactory.VIEW_TYPE, VideoViewFactory(engine.dartExecutor)))
        assertTrue(File(FileUtils.getVideoPath()).isDirectory)
        assertNotNull(activity.api)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(app.hasReceiverForIntent(Intent(ConstantsAPI.ACTION_REFRESH_WXAPP)))
        // destroy runs FlutterActivity.onDestroy, which detaches the plugins and ends the engine.
        // The receiver and every channel handler must be gone after this.
        controller.destroy()
        assertFalse(app.hasReceiverForIntent(Intent(ConstantsAPI.ACTION_REFRESH_WXAPP)))
        assertTrue(engine.dartExecutor.channels().isEmpty())
    }

    @Test
    fun registerWithSetsUpEachChannel() {
        // Called before startApp, as the other app tests do in their setUp.
        resetSingletons()
        val activity = startApp().get()
        // This is a second engine, apart from the activity's own, so the channel set checked below
        // comes only from the registerWith calls.
        val engine = FlutterEngine(activity)
        // Attaching first gives the legacy registrar an activity to pass to each registerWith.
        engine.plugins.attachToActivity(activity)
        val registrar = ShimPluginRegistry(engine).registrarFor("legacy")
        ConnectivityPlugin.registerWith(registrar)
        NativePlugin.registerWith(registrar)
        ScreenPlugin.registerWith(registrar)
        PermissionsPlugin.registerWith(registrar)
        CaptchaPlugin.registerWith(registrar)
        WeChatPlugin.registerWith(registrar)
        UpdatePlugin.registerWith(registrar)
        assertEquals(channels, engine.dartExecutor.channels())
        // The check call must be answered, but its value is not compared.
        assertTrue(engine.dartExecutor.send("plugins.flutter.io/connectivity", "check", null).replied)
        assertTrue((engine.dartExecutor.send("plugins.zenvaro/native_plugin", "getDeviceInfo", null).value as Map<*, *>).isNotEmpty())

        // The instances that registerWith makes hold the registrar's activity (and Screen its AudioManager).
        fun call(channel: String, method: String, arguments: Any? = null) = engine.dartExecutor.send("plugins.zenvaro/$channel", method, arguments)
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The expected value is the music stream's volume as a fraction of its maximum, as a
        // Double. For example, 5 of 15 gives 0.333.
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            call("screen", "getVolume").value)
        assertEquals("success", call("screen", "setBrightness", 0.5).value)
        // The brightness sent from Dart lands on the window's layout attributes as a Float, so 0.5
        // reads back as 0.5f.
        assertEquals(0.5f, activity.window.attributes.screenBrightness)

        val permission = call("permissions", "camera")
        // The permissions handler holds the Reply open until a permission result arrives, so
        // nothing is answered yet.
        assertFalse(permission.replied)
        // As the activity does for its engine.
        engine.plugins.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", permission.value)

        // No WeChat app is installed here, so launchMiniProgram answers with this fixed message
        // instead of launching anything.
        assertEquals("未安装微信", call("weChat_plugin", "launchMiniProgram", hashMapOf("miniProgramId" to "gh_1", "path" to "")).value)

        // These 10,000 bytes repeat every 256 values. The md5 sent below is computed from this
        // same array, so the checksum matches.
        val body = ByteArray(10_000) { it.toByte() }
        FileServer(body).use { server ->
            call("update_plugin", "downloadInstall", hashMapOf("versionCode" to 2, "versionName" to "1.1.0", "apkUrl" to server.url,
                "md5" to md5(body), "updateInfo" to "", "forcedUpdate" to false, "apkSize" to "10K"))
            // downloadInstall returns before the download ends. The test waits until a
            // downloadSuccess call to Dart is recorded on the update channel.
            idleUntil { engine.dartExecutor.callsToDart("plugins.zenvaro/update_plugin").any { it.method == "downloadSuccess" } }
        }
    }
}
