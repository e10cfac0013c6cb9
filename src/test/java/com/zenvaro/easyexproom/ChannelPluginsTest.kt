/*
 * Starts MainActivity under Robolectric and calls its Flutter method channels as Dart would,
 * through dart.send. The test checks the replies and their effects on the window, audio,
 * permissions, connectivity, device info, captcha and mini program channels. A reply's replied
 * flag shows whether an answer has arrived yet, and dart.callsToDart lists the calls the app sent
 * back on a channel.
 */
package com.zenvaro.easyexproom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import com.netease.nis.captcha.Captcha
import com.zenvaro.easyexproom.plugin.PermissionsPlugin
import com.zenvaro.idleUntil
import com.zenvaro.startApp
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChannelPluginsTest {
    private val controller = startApp()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor

    private fun call(channel: String, method: String, arguments: Any? = null) =
        dart.send("plugins.zenvaro/$channel", method, arguments).value

    @Test
    fun screenSetsAndReadsWindowBrightnessAndMusicVolume() {
        // 51 on the system's 0 to 255 scale is 0.2; the system value is what getBrightness reports
        // while no window brightness has been set.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        assertEquals(0.2f, call("screen", "getBrightness"))
        // setBrightness sets the window attribute, and getBrightness then reads that value back.
        assertEquals("success", call("screen", "setBrightness", 0.75))
        assertEquals(0.75f, activity.window.attributes.screenBrightness)
        assertEquals(0.75f, call("screen", "getBrightness"))

        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals("success", call("screen", "setVolume", 0.5))
        // Volume is set as a fraction of the music stream's maximum and truncated to a whole step;
        // with a maximum of 15, 0.5 gives step 7, and getVolume returns 7/15.
        assertEquals((max * 0.5).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals((max * 0.5).toInt() * 1.0 / max, call("screen", "getVolume"))
    }

    private fun askPermission(name: String, result: Int, rationale: Boolean): Any? {
        // A denial with the rationale flag set gives denied; without it, never_ask_again.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale)
        val reply = dart.send("plugins.zenvaro/permissions", name, null)
        // The reply must wait until the permission result comes in.
        assertFalse("replied at once: ${reply.value}", reply.replied)
        // As the system's dispatch does, which also ends the activity's request in flight.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(result))
        return reply.value
    }

    @Test
    fun permissionsAnswerOnceTheActivityReportsTheResult() {
        assertEquals("granted", askPermission("camera", PackageManager.PERMISSION_GRANTED, false))
        assertEquals("denied", askPermission("camera", PackageManager.PERMISSION_DENIED, true))
        assertEquals("never_ask_again", askPermission("camera", PackageManager.PERMISSION_DENIED, false))
        // A permission name the plugin has no mapping for is answered granted at once.
        assertEquals("granted", call("permissions", "unmapped"))

        // After a configuration change the plugin answers through the binding it is reattached to.
        val plugin = activity.flutterEngine.plugins.plugins.filterIsInstance<PermissionsPlugin>().single()
        val rotated = ActivityPluginBinding(activity)
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(rotated)
        // Sent before any result arrives, so the answer depends on the new binding.
        val reply = dart.send("plugins.zenvaro/permissions", "camera", null)
        // The result is delivered through the rotated binding only, not through the activity.
        rotated.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", reply.value)
        // A request while that one is in flight is cancelled by the activity with empty arrays.
        assertEquals("denied", call("permissions", "camera"))

        // An engine with no activity attached answers denied without asking.
        val noActivity = FlutterEngine(activity)
        noActivity.plugins.add(PermissionsPlugin())
        assertEquals("denied", noActivity.dartExecutor.send("plugins.zenvaro/permissions", "camera", null).value)
    }

    @Test
    fun connectivityCheckAnswersTheActiveNetworkType() {
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        fun check(type: Int?): Any? {
            // A null type clears the active network, which the check answers as none.
            connectivity.setActiveNetworkInfo(type?.let {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
            })
            // This channel is served by the ConnectivityPlugin added in GeneratedPluginRegistrant.
            return dart.send("plugins.flutter.io/connectivity", "check", null).value
        }
        assertEquals("wifi", check(ConnectivityManager.TYPE_WIFI))
        assertEquals("mobile", check(ConnectivityManager.TYPE_MOBILE))
        assertEquals("none", check(null))
    }

    @Test
    fun deviceInfoAnswersTheDeviceDetails() {
        val info = call("native_plugin", "getDeviceInfo") as Map<*, *>
        // The map must hold exactly these ten keys.
        assertEquals(setOf("versionCode", "versionName", "osVersion", "sdkInt", "incremental", "model", "brand",
            "deviceType", "uniqueId", "density"), info.keys)
        assertEquals("1.0.0", info["versionName"])
        // sdkInt is the SDK level Robolectric runs, 35 here.
        assertEquals(35, info["sdkInt"])
    }

    @Test
    fun captchaSendsTheOutcomeToDart() {
        val channel = "plugins.zenvaro/captcha_plugin"
        // showCaptcha replies success at once; the outcome follows later as a call to Dart.
        assertEquals("success", call("captcha_plugin", "showCaptcha", "captcha-1"))
        // notifyFlutter posts to the UI thread, so the looper has to idle before the call shows
        // up.
        idleUntil { dart.callsToDart(channel).isNotEmpty() }
        assertEquals("onValidate", dart.callsToDart(channel)[0].method)
        // The argument is the validate string the captcha listener received.
        assertEquals("validate_captcha-1", dart.callsToDart(channel)[0].arguments)

        // An empty id ends in onCaptchaError instead of onValidate.
        call("captcha_plugin", "showCaptcha", "")
        idleUntil { dart.callsToDart(channel).size == 2 }
        assertEquals("onCaptchaError", dart.callsToDart(channel)[1].method)

        // Detaching WeChatPlugin from the activity destroys the captcha: validating again reports nothing.
        controller.destroy()
        // Validating after the activity is destroyed must send no further call, so the count stays
        // at two.
        Captcha.getInstance().validate()
        // The condition is always true, so this idles the main looper once, letting any posted
        // callback run before the count is checked.
        idleUntil { true }
        assertEquals(2, dart.callsToDart(channel).size)
    }

    @Test
    fun miniProgramNeedsWeChat() {
        // The mini program channel replies with this message, meaning WeChat is not installed,
        // instead of launching anything.
        assertEquals("未安装微信", call("weChat_plugin", "launchMiniProgram", hashMapOf("miniProgramId" to "gh_1", "path" to "")))
    }
}
