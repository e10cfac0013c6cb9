package com.zenvaro.easyexproom

import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startAttachesPluginsAndRegistersWithWeChat() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine
        assertEquals(
            listOf("ConnectivityPlugin", "NativePlugin", "ScreenPlugin", "PermissionsPlugin", "CaptchaPlugin", "WeChatPlugin", "UpdatePlugin"),
            engine.plugins.plugins.map { it.javaClass.simpleName })
        println(engine.dartExecutor.channels())
        assertNotNull(activity.api)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertTrue(app.registeredReceivers.any { it.broadcastReceiver === activity.broadcastReceiver })
        controller.destroy()
        assertTrue(app.registeredReceivers.none { it.broadcastReceiver === activity.broadcastReceiver })
    }
}
