/*
 * Hosts the Flutter engine and connects the app to the WeChat SDK. On creation it initialises the
 * file and logging helpers, then registers the app id with WeChat. It also keeps a broadcast
 * receiver that registers again whenever WeChat sends its refresh broadcast, and onDestroy
 * unregisters that receiver. When the engine is configured, the generated plugins are registered
 * first, then the app's own plugins and the video platform view factory.
 */
package com.zenvaro.easyexproom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.zenvaro.easyexproom.platformview.VideoViewFactory
import com.zenvaro.easyexproom.plugin.CaptchaPlugin
import com.zenvaro.easyexproom.plugin.NativePlugin
import com.zenvaro.easyexproom.plugin.PermissionsPlugin
import com.zenvaro.easyexproom.plugin.ScreenPlugin
import com.zenvaro.easyexproom.plugin.UpdatePlugin
import com.zenvaro.easyexproom.plugin.WeChatPlugin
import com.zenvaro.utils.AppLog
import com.zenvaro.utils.FileUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity(), IWXAPIEventHandler {
    /**
     * Stays null until regToWx runs from onCreate.
     */
    var api: IWXAPI? = null

    var broadcastReceiver: BroadcastReceiver? = null

    /**
     * The same id is used to create the API instance and for every registration, including the
     * ones the receiver triggers.
     */
    private val APP_ID = "YOUR_WECHAT_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both helpers get the application context rather than this activity.
        FileUtils.init(applicationContext)
        AppLog.initDebug(applicationContext)
        regToWx()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Generated registrations run before the custom plugins and the platform view factory are
        // added.
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        flutterEngine.plugins.add(NativePlugin())
        flutterEngine.plugins.add(ScreenPlugin())
        flutterEngine.plugins.add(PermissionsPlugin())
        flutterEngine.plugins.add(CaptchaPlugin())
        flutterEngine.plugins.add(WeChatPlugin())
        flutterEngine.plugins.add(UpdatePlugin())
        VideoViewFactory.registerWith(flutterEngine)
    }

    private fun regToWx() { //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, APP_ID)
        //将应用的appId注册到微信
        api?.registerApp(APP_ID)
        // Kept in a field so that onDestroy can unregister this exact instance.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { //将该app注册到微信
                api?.registerApp(APP_ID)
            }
        }
        //建议动态监听微信启动广播进行注册到微信
        registerReceiver(broadcastReceiver, IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP))
    }

    override fun onResp(resp: BaseResp?) {
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
            }
        }
    }

    override fun onReq(req: BaseReq?) {
        when (req?.type) {
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> {
            }
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> {
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The field is set whenever onCreate has run. unregisterReceiver throws for a receiver
        // that was never registered, which is why the null guard matters.
        broadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }
}
