// Stand-in for the class that the Flutter tool generates from the Dart app's plugin list. That app
// is not in this repository, so no plugin is registered.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}
