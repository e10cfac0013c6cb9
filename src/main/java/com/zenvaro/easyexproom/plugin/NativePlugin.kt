/*
 * Answers Flutter's questions about the device over a method channel: "getDeviceInfo" replies
 * with DeviceInfo's map for the application.
 */
package com.zenvaro.easyexproom.plugin

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class NativePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Only the application context is kept, so the plugin outlives any one activity.
     */
    private lateinit var applicationContext: Context

    companion object {
        private const val CHANNEL = "plugins.zenvaro/native_plugin"
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            val plugin = NativePlugin()
            // In the old embedding, the registrar supplies the context.
            plugin.applicationContext = registrar.context()
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            channel!!.setMethodCallHandler(plugin)
        }
    }

    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        // Each getDeviceInfo call builds a new DeviceInfo and replies with its map for the
        // application context.
        when (methodCall.method) {
            "getDeviceInfo" -> result.success(DeviceInfo().getConstants(applicationContext))
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Set before the handler is installed, because a call can arrive as soon as the handler is
        // in place.
        applicationContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the static channel object stays set.
        channel!!.setMethodCallHandler(null)
    }
}
