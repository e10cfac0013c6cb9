/*
 * Lets Flutter open a WeChat mini program through a method channel. "launchMiniProgram" requires
 * the host activity to be MainActivity with a non-null api that reports WeChat as installed; it
 * then builds a release-type launch request from the call's map and sends it through a newly
 * created WeChat API object. The reply is always a success string, either "success" or a
 * not-installed message. The activity is kept current through the ActivityAware callbacks, and
 * leaving the activity destroys the shared Captcha instance.
 */
package com.zenvaro.easyexproom.plugin

import android.app.Activity
import com.zenvaro.easyexproom.MainActivity
import com.netease.nis.captcha.Captcha
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class WeChatPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var activity: Activity

    companion object {
        private const val CHANNEL = "plugins.zenvaro/weChat_plugin"
        /**
         * Shared by all instances through the companion; the most recent registration replaces it.
         */
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            channel!!.setMethodCallHandler(WeChatPlugin().apply { activity = registrar.activity() })
        }
    }


    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        when (methodCall.method) {

            "launchMiniProgram" -> {
                // Throws ClassCastException if the plugin is attached to any other activity type.
                val mainActivity = activity as MainActivity
                val api = mainActivity.api
                if (api != null && api.isWXAppInstalled) {
                    val info = methodCall.arguments as HashMap<String, Any>
                    val weChat = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
                    val req = WXLaunchMiniProgram.Req()
                    // miniProgramId is cast to a non-null String, so a missing key throws, while
                    // path may be null.
                    req.userName = info["miniProgramId"] as String
                    req.path = info["path"] as String? // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                    weChat.sendReq(req)
                    // Both outcomes are sent through success, so Flutter tells them apart by the
                    // returned string rather than by an error.
                    result.success("success")
                } else {
                    result.success("未安装微信")
                }
            }
        }
    }

    private fun notifyFlutter(type: String, message: String?) {
        this.activity.runOnUiThread { channel?.invokeMethod(type, message) }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only detaches the handler; the static channel reference stays set until the next
        // registration.
        channel!!.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onDetachedFromActivity() {
        // Releases the Captcha singleton when the activity goes away for good; a configuration
        // change keeps it.
        Captcha.getInstance().destroy()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }
}
