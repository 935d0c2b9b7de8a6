// Stand-in for the registrant that Flutter's tool writes from the app's plugin list: no plugin
// package is present here, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
