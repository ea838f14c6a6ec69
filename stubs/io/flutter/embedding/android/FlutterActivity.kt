// Stand-in for Flutter's FlutterActivity: the Flutter engine, with its Dart VM and renderer, is a
// host that is not rebuilt here. onCreate creates an engine and configures it before it returns.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets no content view, unlike Flutter's, which shows a FlutterView.
        configureFlutterEngine(FlutterEngine())
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
