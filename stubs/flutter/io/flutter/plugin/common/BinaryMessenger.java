/*
 * Stand-in for Flutter's embedding, which no registry here serves: the engine's messenger. A
 * MethodChannel leaves its handler here under the channel's name, and send() routes a call from the
 * Dart side to that handler. Like the engine's channel, a handler's exception answers an error;
 * a channel with no handler answers not-implemented, as Dart's invokeMethod then fails.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flutter's BinaryMessenger is an interface that carries encoded ByteBuffer messages; this class
 * hands the MethodCall and Result straight to the handler on the caller's thread, with no codec.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
