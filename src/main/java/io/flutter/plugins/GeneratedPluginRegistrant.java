package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins of the app's Flutter packages with the engine, as the Flutter tool writes it.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.example.connectivity.ConnectivityPlugin());
    }
}
