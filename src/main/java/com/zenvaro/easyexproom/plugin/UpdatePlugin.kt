/*
 * Bridges a Flutter method channel to an APK download, MD5 check and install. Flutter sends
 * "downloadInstall" with version data, which fills versionInfo and starts a DownloadTask whose
 * listener pushes progress, errors and success back over the shared static channel and mirrors
 * each state in UpdateNotification. On success the stored path is checked against the expected MD5
 * and installed, or deleted and reported as an error. "checkAndInstall" repeats that check for the
 * last downloaded path and "retry" restarts the task, so both only act after a "downloadInstall"
 * call.
 */
package com.zenvaro.easyexproom.plugin

import android.app.Activity
import com.zenvaro.download.DownloadTask
import com.zenvaro.download.bean.DownloadInfo
import com.zenvaro.download.bean.VersionInfo
import com.zenvaro.download.inter.DownloadListener
import com.zenvaro.download.inter.IDownloadTask
import com.zenvaro.update.UpdateNotification
import com.zenvaro.update.utils.ApkUtils
import com.zenvaro.utils.FileUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File

class UpdatePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Set by registerWith or the ActivityAware callbacks; every notification and notifyFlutter
     * call uses it, so a call before attachment throws.
     */
    private lateinit var activity: Activity
    /**
     * Built fresh on each "downloadInstall"; checkAndInstall reads its MD5, so that call must come
     * first.
     */
    private lateinit var versionInfo: VersionInfo
    private var downloadTask: IDownloadTask? = null
    private var info: DownloadInfo? = null
    /**
     * Null until the first successful download, which makes "checkAndInstall" do nothing before
     * then.
     */
    private var downFilepath: String? = null

    companion object {
        private const val CHANNEL = "plugins.zenvaro/update_plugin"
        /**
         * Held in the companion, so every instance talks through whichever channel was created
         * last.
         */
        var channel: MethodChannel? = null

        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL)
            channel!!.setMethodCallHandler(UpdatePlugin().apply { activity = registrar.activity() })
        }
    }


    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        when (methodCall.method) {
            "downloadInstall" -> {
                val info = methodCall.arguments as HashMap<String, Any>
                versionInfo = VersionInfo();
                // versionCode and forcedUpdate are force-unwrapped, so the Flutter map must
                // contain both or this call throws; the other keys may be absent.
                versionInfo.setVersionCode((info["versionCode"] as Int?)!!)
                versionInfo.setVersionName(info["versionName"] as String?)
                versionInfo.setApkUrl(info["apkUrl"] as String?)
                versionInfo.setMd5(info["md5"] as String?)
                versionInfo.setUpdateInfo(info["updateInfo"] as String?)
                versionInfo.setForcedUpdate((info["forcedUpdate"] as Boolean?)!!)
                versionInfo.setApkSize(info["apkSize"] as String?)
                startDownLoad()
            }
            "checkAndInstall" -> {
                // The Result is never answered on this path; outcomes arrive later as separate
                // channel calls.
                downFilepath?.let {
                    if (checkAndInstall(it)) {
                        notifyFlutter("downloadSuccess", null)
                        UpdateNotification.showNotification(activity, 100)
                    } else {
                        // A file that fails the check is removed so the next retry downloads it
                        // again from scratch.
                        File(it).delete()
                        downloadTask?.cancelDownload()
                        UpdateNotification.showNotification(activity, -1)
                        notifyFlutter("downloadError", "文件损坏，请重新下载")
                    }
                }
            }
            "retry" -> {
                // Resumes the task built by the last "downloadInstall"; before that downloadTask
                // is null and nothing happens.
                downloadTask?.startDownload()
            }
        }
    }

    private fun startDownLoad() {
        val appPath = "${ApkUtils.getApkPath(activity.applicationContext, "zenvaro")}easyExpRoom.apk"

        info = DownloadInfo(appPath, versionInfo.getApkUrl(), versionInfo.getMd5())
        val listener = object : DownloadListener {
            override fun onProgress(max: Int, current: Int) {
                // Float division keeps the fraction: current 512 of max 2048 gives 25.0, which
                // Flutter receives as is and the notification gets as 25.
                val progress = (current * 1f / max * 100)
                notifyFlutter("downloadProgress", progress)
                UpdateNotification.showNotification(activity, progress.toInt())
            }

            override fun onError(code: Int, errorMsg: String) {
                notifyFlutter("downloadError", errorMsg)
                // The notification is passed -1 for failure and 100 for success, alongside 0–100
                // progress values.
                UpdateNotification.showNotification(activity, -1)
            }

            override fun onPause() {
            }

            override fun onSuccess(path: String) {
                // Stored before the check so a later "checkAndInstall" can retry on the same file.
                downFilepath = path
                if (checkAndInstall(path)) {
                    notifyFlutter("downloadSuccess", null)
                    UpdateNotification.showNotification(activity, 100)
                } else {
                    File(path).delete()
                    downloadTask?.cancelDownload()
                    UpdateNotification.showNotification(activity, -1)
                    notifyFlutter("downloadError", "文件损坏，请重新下载")
                }
            }
        }

        downloadTask = DownloadTask(activity.applicationContext, info, listener)
        downloadTask?.showLog(true)
        downloadTask?.startDownload()
    }


    // Installs the APK only if its MD5 matches the expected one
    private fun checkAndInstall(path: String): Boolean {
        val file = File(path)
        // The comparison ignores case, and a null expected MD5 always fails the check.
        if (file.exists() && file.isFile && versionInfo.getMd5() != null && versionInfo.getMd5().equals(FileUtils.getFileMD5(file), true)) {
            // Installs from the DownloadInfo path, which is the target file set up in
            // startDownLoad.
            ApkUtils.installApk(activity.applicationContext, info!!.getFilePath())
            return true
        }
        return false
    }

    private fun notifyFlutter(type: String, message: Any?) {
        // Channel calls are posted to the UI thread, where Flutter requires platform messages to
        // be sent, whatever thread the listener runs on.
        this.activity.runOnUiThread { channel?.invokeMethod(type, message) }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel!!.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onDetachedFromActivity() {
        // Pauses rather than cancels, so a later "retry" can resume the same task.
        downloadTask?.pauseDownload()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
    }
}
