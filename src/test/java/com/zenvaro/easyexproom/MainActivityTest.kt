package com.zenvaro.easyexproom

import android.content.Intent
import com.example.connectivity.ConnectivityPlugin
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.zenvaro.easyexproom.platformview.VideoViewFactory
import com.zenvaro.easyexproom.plugin.CaptchaPlugin
import com.zenvaro.easyexproom.plugin.NativePlugin
import com.zenvaro.easyexproom.plugin.PermissionsPlugin
import com.zenvaro.easyexproom.plugin.ScreenPlugin
import com.zenvaro.easyexproom.plugin.UpdatePlugin
import com.zenvaro.easyexproom.plugin.WeChatPlugin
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
    private val channels = setOf("plugins.flutter.io/connectivity", "plugins.zenvaro/native_plugin", "plugins.zenvaro/screen",
        "plugins.zenvaro/permissions", "plugins.zenvaro/captcha_plugin", "plugins.zenvaro/weChat_plugin", "plugins.zenvaro/update_plugin")

    @Test
    fun startAttachesPluginsAndRegistersWithWeChat() {
        val controller = startApp()
        val activity = controller.get()
        val engine = activity.flutterEngine
        assertEquals(
            listOf("ConnectivityPlugin", "NativePlugin", "ScreenPlugin", "PermissionsPlugin", "CaptchaPlugin", "WeChatPlugin", "UpdatePlugin"),
            engine.plugins.plugins.map { it.javaClass.simpleName })
        assertEquals(channels, engine.dartExecutor.channels())
        assertFalse(engine.platformViewsController.registry.registerViewFactory(VideoViewFactory.VIEW_TYPE, VideoViewFactory(engine.dartExecutor)))
        assertTrue(File(FileUtils.getVideoPath()).isDirectory)
        assertNotNull(activity.api)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(app.hasReceiverForIntent(Intent(ConstantsAPI.ACTION_REFRESH_WXAPP)))
        controller.destroy()
        assertFalse(app.hasReceiverForIntent(Intent(ConstantsAPI.ACTION_REFRESH_WXAPP)))
        assertTrue(engine.dartExecutor.channels().isEmpty())
    }

    @Test
    fun registerWithSetsUpEachChannel() {
        val activity = startApp().get()
        val engine = FlutterEngine(activity)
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
        assertTrue(engine.dartExecutor.send("plugins.flutter.io/connectivity", "check", null).replied)
        assertTrue((engine.dartExecutor.send("plugins.zenvaro/native_plugin", "getDeviceInfo", null).value as Map<*, *>).isNotEmpty())
    }
}
