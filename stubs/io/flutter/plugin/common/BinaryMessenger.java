// Stand-in for Flutter's BinaryMessenger and, behind it, the Dart side of the app.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A method call that Dart sends on a channel reaches the handler registered under that channel's
 * name, and each call the app invokes on Dart is kept in order for the Dart side to read.
 */
public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> sentToDart = new ArrayList<>();

    /** Dart calls a method on a channel; with no handler registered there, nothing happens. */
    public void callFromDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, new MethodChannel.Result() {});
        }
    }
}
