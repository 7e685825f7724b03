// Stand-in for Flutter's BinaryMessenger: no codec and no Dart VM. Method calls pass as objects
// between a Dart-side caller and the channels' handlers, and what Kotlin sends to Dart is recorded.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Each invokeMethod from Kotlin to Dart: the channel name and the call. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /**
     * This takes method-call handlers directly, where Flutter's setMessageHandler takes byte-level
     * message handlers.
     */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Sends a call from Dart; a channel without a handler answers notImplemented, as Flutter does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
