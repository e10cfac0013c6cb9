/*
 * Bridges a Flutter method channel to Android runtime permission requests: each call's method name
 * is mapped to a manifest permission, and the reply is either sent at once or held until the
 * activity reports the outcome. The held reply lives in the companion's shared result field.
 * onMethodCall writes it and ActivityResultListener reads and clears it, so only one request is
 * tracked at a time. An activity must be attached before a request can be made. The Dart side
 * receives one of "granted", "denied" or "never_ask_again".
 */
package com.zenvaro.easyexproom.plugin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat

import com.zenvaro.easyexproom.permission.Permission

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class PermissionsPlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    /**
     * Set by registerWith, onAttachedToActivity or onReattachedToActivityForConfigChanges and
     * cleared by onDetachedFromActivity; while it is null, mapped permissions are answered "denied".
     */
    private var activity: Activity? = null
    private var binding: ActivityPluginBinding? = null

    companion object {
        private var CHANNEL: String = "plugins.zenvaro/permissions"

        private var channel: MethodChannel? = null

        /**
         * Holds the reply for the request in flight; it is shared across instances because the
         * listener is a separate class with no reference to the plugin.
         */
        var result: MethodChannel.Result? = null

        /**
         * Registrar-based setup: wires the permission listener to the registrar's activity and
         * installs a new handler instance, holding that activity, on the channel.
         */
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val activity = registrar.activity()
            registrar.addRequestPermissionsResultListener(ActivityResultListener(activity))
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            val plugin = PermissionsPlugin()
            plugin.activity = activity
            channel!!.setMethodCallHandler(plugin)
        }
    }

    /**
     * Unmapped names are answered "granted" without asking. Below API 23 (M), permissions are
     * granted at install time, so no dialog is needed.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        val permission = getPermission(methodCall.method)
        if (permission == null) {
            Log.d("Permissions", "no Permissions: $permission return success")
            result.success("granted")
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d("Permissions", "sdk not need requestPermissions")
                result.success("granted")
                return
            }
            if (activity == null) {
                Log.d("Permissions", "activity is null")
                result.success("denied")
                return
            }
            Log.d("Permissions", "activity is not null")
            // Stored before the request so that the listener can answer once the system dialog
            // returns.
            Companion.result = result
            // 42 is the request code matched in ActivityResultListener
            ActivityCompat.requestPermissions(activity!!, arrayOf(permission), 42)
        }
    }

    /**
     * Maps the Dart-side names to manifest permission strings; any other name yields null.
     */
    private fun getPermission(permission: String): String? {
        Log.d("Permissions", "Permissions: $permission")
        return when (permission) {
            "read_external_storage" -> Manifest.permission.READ_EXTERNAL_STORAGE
            "camera" -> Manifest.permission.CAMERA
            "write_external_storage" -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            "read_phone_state" -> Manifest.permission.READ_PHONE_STATE
            else -> null
        }
    }

    /**
     * Activity回调
     */
    internal class ActivityResultListener(var activity: Activity) : PluginRegistry.RequestPermissionsResultListener {
        /**
         * permissions and grantResults are index-aligned. Any denied entry makes the whole request
         * fail, and a denial for which no rationale should be shown counts as "don't ask again".
         * For example, CAMERA denied with that option ticked makes
         * shouldShowRequestPermissionRationale return false, so the reply is "never_ask_again".
         * An interrupted request delivers empty arrays and is answered "denied".
         * Every request code returns true.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
            var isSuccess = grantResults.isNotEmpty()
            var neverAsk = false
            if (requestCode == 42) {
                val successPer = mutableListOf<Permission>()
                val failPer = mutableListOf<Permission>()
                grantResults.indices.forEach { ix ->
                    if (grantResults[ix] == PackageManager.PERMISSION_GRANTED) {
                        successPer.add(Permission(permissions[ix]))
                    } else {

                        //用户选择了如下选项: “拒绝并不再询问”
                        val never = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[ix])
                        if (never) {
                            neverAsk = true
                        }
                        failPer.add(Permission(permissions[ix], granted = false, permanentlyDenied = never))
                        isSuccess = false
                    }
                }
                when {
                    // Order matters: full success is checked first, then a never-ask denial takes
                    // precedence over an ordinary denial.
                    isSuccess -> result?.success("granted")
                    neverAsk -> result?.success("never_ask_again")
                    else -> result?.success("denied")
                }
                // Cleared so that a later callback cannot reply to the same call twice.
                result = null
            }
            return true
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.binding = binding
        activity = binding.activity
        // The new activity's binding needs its own permission listener.
        binding.addRequestPermissionsResultListener(ActivityResultListener(activity!!))
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        activity = this.binding!!.activity
        // The permission listener is registered here with the attached activity.
        binding.addRequestPermissionsResultListener(ActivityResultListener(activity!!))
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel is stored in the companion, so it is shared by every instance.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        // The binding, and the listener it holds, go with the activity.
        binding = null
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops Dart calls from reaching this instance after the engine
        // detaches.
        channel!!.setMethodCallHandler(null)
    }

}
