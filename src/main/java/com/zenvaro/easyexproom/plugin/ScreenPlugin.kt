/*
 * Exposes screen brightness and music-stream volume to Flutter over a method channel, passing both
 * as fractions between 0 and 1. onAttachedToEngine (or registerWith) must run first, because it
 * obtains the AudioManager and the maximum volume that the volume calls scale against. The activity
 * callbacks (or the registrar) supply the window whose brightness is read and written. Brightness
 * is changed only in the current window's attributes, not in the system setting.
 */
package com.zenvaro.easyexproom.plugin

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class ScreenPlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    private var activity: Activity? = null

    private var audioManager: AudioManager? = null

    /**
     * Maximum index of STREAM_MUSIC; it falls back to 100 when no AudioManager is available.
     */
    private var maxVolume = 0

    companion object {
        private const val CHANNEL = "plugins.zenvaro/screen"

        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            val plugin = ScreenPlugin()
            plugin.activity = registrar.activity()
            plugin.useAudioOf(registrar.context())
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            channel!!.setMethodCallHandler(plugin)
        }
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "getBrightness" -> {
                // The window override is already on a 0..1 scale when set.
                var currentBrightness = activity!!.window.attributes.screenBrightness
                //-1表示当前界面使用的是系统的亮度,拿到当前屏幕亮度
                if (currentBrightness <= -1) {
                    // The system setting uses a 0–255 scale, with 255 returned if it is
                    // unreadable, so dividing by 255f gives the same range. For example, 128
                    // becomes about 0.502.
                    currentBrightness = Settings.System.getInt(activity!!.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255) / 255f
                }
                result.success(currentBrightness)
            }
            "setBrightness" -> {
                // The argument must arrive as a Double, or the cast throws. A negative value such
                // as -1 hands brightness back to the system.
                val brightness: Double = methodCall.arguments as Double
                val attributes = activity!!.window.attributes
                attributes.screenBrightness = brightness.toFloat()
                // Assigning the attributes back to the window is what applies the change.
                activity!!.window.attributes = attributes
                result.success("success")
            }
            "getVolume" -> {
                // Multiplying by 1.0 makes the division floating-point; for example, 7 of 15 gives
                // about 0.467 rather than 0.
                val streamMusic = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0
                result.success(streamMusic / maxVolume)
            }
            "setVolume" -> {
                val volume: Double = methodCall.arguments as Double
                // The fraction is scaled to the device maximum and truncated, so 0.5 of 15 gives
                // 7.5, which becomes 7. FLAG_PLAY_SOUND plays a feedback tone.
                val toVolume = maxVolume * volume
                audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, toVolume.toInt(), AudioManager.FLAG_PLAY_SOUND)
                result.success("success")
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler(this)
        // The application context is used so that the service does not depend on an attached
        // activity.
        useAudioOf(binding.applicationContext)
    }

    private fun useAudioOf(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 100
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel!!.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

}
