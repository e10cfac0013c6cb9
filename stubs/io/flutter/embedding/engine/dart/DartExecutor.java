/*
 * Stand-in for the engine's messenger, acting for Dart: it keeps the handler set on each channel,
 * lets a caller send a method call to a channel and read the reply, and keeps every call the app
 * sends to Dart. Method calls pass as objects; no codec runs.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new LinkedHashMap<>();

    /** What the app answered to a call from Dart; a reply may come later than the call. */
    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public Object value;

        @Override
        public void success(Object result) {
            replied = true;
            value = result;
        }

        @Override
        public void notImplemented() {
            replied = true;
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void invokeMethod(String channel, MethodCall call) {
        callsToDart.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
    }

    /** Acting for Dart: sends the call to the channel's handler; a channel with none is not answered. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The calls the app has sent to Dart on the channel, oldest first. */
    public synchronized List<MethodCall> callsToDart(String channel) {
        return new ArrayList<>(callsToDart.getOrDefault(channel, new ArrayList<>()));
    }

    public Set<String> channels() {
        return handlers.keySet();
    }
}
