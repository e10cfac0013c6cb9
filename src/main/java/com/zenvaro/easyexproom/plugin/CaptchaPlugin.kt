/*
 * Runs the NetEase captcha check for Flutter: "showCaptcha" with the captcha id sets the captcha
 * up on the activity and starts validation; the outcome goes back to Flutter as "onValidate" with
 * the validate string, or "onCaptchaError" with the message.
 */
package com.zenvaro.easyexproom.plugin

import android.app.Activity

import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaListener

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * Serves the same channel through either embedding: registerWith for the old one, the
 * FlutterPlugin callbacks for the new one.
 */
class CaptchaPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Set by registerWith or by an activity attach callback; a call that arrives before either
     * throws, because the lateinit is still uninitialised.
     */
    private lateinit var activity: Activity

    companion object {
        private const val CHANNEL = "plugins.zenvaro/captcha_plugin"
        /**
         * Static, so notifyFlutter always sends through the channel registered last, whichever
         * instance the listener belongs to.
         */
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            val plugin = CaptchaPlugin()
            plugin.activity = registrar.activity()
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            channel!!.setMethodCallHandler(plugin)
        }
    }

    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        when (methodCall.method) {
            "showCaptcha" -> {
                val captcha = Captcha.getInstance()
                // The call's argument is passed on as the captcha id; the listener is given here,
                // before validate runs.
                captcha.init(activity, methodCall.arguments as String?, object : CaptchaListener {
                    override fun onValidate(validate: String) {
                        notifyFlutter("onValidate", validate)
                    }

                    override fun onError(code: Int, msg: String) {
                        notifyFlutter("onCaptchaError", msg)
                    }
                })
                captcha.validate()
                // Replies at once; the outcome reaches Dart later as a separate method call, not
                // through this result.
                result.success("success")
            }
        }
    }

    private fun notifyFlutter(type: String, message: String?) {
        // Runs on the UI thread, which Flutter requires for channel calls, whichever thread the
        // listener runs on.
        this.activity.runOnUiThread { channel?.invokeMethod(type, message) }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; the static channel stays set.
        channel!!.setMethodCallHandler(null)
    }

    /**
     * The old activity is kept until a reattach callback replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }
}
