/* Stand-in for the engine's messenger between the app and Dart; method calls pass as objects. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
