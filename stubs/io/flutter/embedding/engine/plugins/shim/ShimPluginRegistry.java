/*
 * Stand-in for the engine's shim that hands old-style plugins a Registrar (registerWith): the
 * attached activity, the engine's messenger and its permission-result listeners.
 */
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry {
    private final FlutterEngine flutterEngine;

    public ShimPluginRegistry(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }

    /**
     * Unlike Flutter, this does not refuse a key that is already in use.
     */
    public PluginRegistry.Registrar registrarFor(String pluginKey) {
        return new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return flutterEngine.getPlugins().getActivityPluginBinding().getActivity();
            }

            @Override
            public Context context() {
                // Flutter gives this even with no activity, but here one must be attached.
                return activity().getApplicationContext();
            }

            @Override
            public BinaryMessenger messenger() {
                return flutterEngine.getDartExecutor();
            }

            @Override
            public PluginRegistry.Registrar addRequestPermissionsResultListener(
                    PluginRegistry.RequestPermissionsResultListener listener) {
                flutterEngine.getPlugins().getActivityPluginBinding().addRequestPermissionsResultListener(listener);
                return this;
            }
        };
    }
}
