/*
 * Answers a Flutter method channel call named "check" with a string naming the device's active
 * network: "wifi", "mobile" or "none". Both registration paths, the static registerWith and
 * onAttachedToEngine, run setup, which stores the context and makes this instance the channel's
 * handler. onMethodCall then sends "check" to networkType, which reads the connectivity service on
 * each call.
 */
package com.example.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class ConnectivityPlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    private static final String CHANNEL = "plugins.flutter.io/connectivity";

    private Context context;
    private MethodChannel channel;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        new ConnectivityPlugin().setup(registrar.context(), registrar.messenger());
    }

    private void setup(Context context, BinaryMessenger messenger) {
        this.context = context;
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        setup(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops calls from reaching this instance, but the channel and
        // context stay referenced.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("check".equals(call.method)) {
            result.success(networkType());
        } else {
            // Any method name other than "check" is reported back to the caller as not
            // implemented.
            result.notImplemented();
        }
    }

    private String networkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated the same as having no active network.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "none";
        }
        // Only Wi-Fi and mobile are told apart; any other connected type also reports "none".
        switch (network.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "none";
        }
    }
}
