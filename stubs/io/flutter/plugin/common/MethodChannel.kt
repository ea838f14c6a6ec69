// Stand-in for Flutter's method channels. BinaryMessenger stands for the Dart side:
// invokeFromDart calls the handler set on a channel, and sentToDart holds what was sent to Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    fun invokeFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks the error callback that Flutter's MethodChannel.Result has.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Only records the call; unlike Flutter, nothing reaches Dart.
        messenger.sentToDart.add(name to MethodCall(method, arguments))
    }
}
