/*
 * Bridges Getui push messages and a Flutter UI through a string set stored under "payload_list" in
 * the "GetuiData" preferences, which the push service also writes to. On launch and on each new
 * intent, the activity merges the intent's "payload" extra into that set. It then either sends the
 * whole set to Dart as "onReceivePayloads" or keeps it so Dart can pull it later with
 * "getLaunchPayload". A live send needs configureFlutterEngine to have run first, because that
 * method stores the engine the click handler reads. A second channel writes image bytes from Dart
 * into the shared Pictures collection and replies true or false.
 */
package com.dy.chat_app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.igexin.sdk.PushManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileOutputStream

class MainActivity : FlutterActivity() {
    /**
     * Held in the companion object, so one engine reference is shared by all instances of this
     * activity; while it is null, payloads are stored rather than sent.
     */
    companion object {
        // 保存当前的 FlutterEngine 供外部全局访问
        var currentFlutterEngine: FlutterEngine? = null
    }
    /**
     * The same name carries the Dart-callable methods below and the outgoing onReceivePayloads
     * call, so both sides must use it.
     */
    private val CHANNEL = "getui_push"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.let {
            // Runs before the engine is configured; passing false saves the launching payload even
            // if an engine from an earlier activity is still stored.
            handlePushNotificationClick(it, dartListening = false)
        }
        // Notification channels exist only from API 26; creating one again with the same id on
        // each launch does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "getui_channel"
            val channelName = "新消息"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        PushManager.getInstance().initialize(applicationContext)
        PushManager.getInstance().turnOnPush(applicationContext)

        Log.d("GetuiPush", "当前 ClientID：${PushManager.getInstance().getClientid(applicationContext)}")

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Stored before plugin registration so that later onNewIntent calls can reach Dart.
        currentFlutterEngine = flutterEngine  // ✅ 保存 engine 实例
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                val prefs = getSharedPreferences("GetuiData", Context.MODE_PRIVATE)
                when (call.method) {
                    "getLaunchPayload" -> {
                        // Reading and removing happen together, so each stored payload is handed
                        // to Dart once. With nothing stored, Dart gets null rather than an empty
                        // list, and the list order follows the set, not arrival order.
                        val payloads = prefs.getStringSet("payload_list", null)
                        val payloadList = payloads?.toList()
                        prefs.edit().remove("payload_list").apply()
                        result.success(payloadList)
                    }
                    "clearSavedPayloads" -> {
                        // Drops stored payloads without returning them.
                        prefs.edit().remove("payload_list").apply()
                        result.success(null)
                    }
                    "isDeviceLocked" -> {
                        val keyguardManager =
                            getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        result.success(keyguardManager.isDeviceLocked)
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "save_image_channel")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "saveImage" -> {
                        val bytes = call.argument<ByteArray>("bytes")
                        // With no filename, a name is built from the current millisecond clock,
                        // e.g. 1700000000000 gives "image_1700000000000.jpg".
                        val filename = call.argument<String>("filename") ?: "image_${System.currentTimeMillis()}.jpg"

                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10 及以上：用 MediaStore 保存
                                val resolver = applicationContext.contentResolver
                                val contentValues = ContentValues().apply {
                                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                    // A pending entry is hidden from other apps until IS_PENDING
                                    // is set back to 0 after the bytes are written.
                                    put(MediaStore.Images.Media.IS_PENDING, 1)
                                }

                                // A null uri or output stream means nothing can be written: the
                                // throw makes the catch block reply false.
                                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                                    ?: throw IllegalStateException("MediaStore insert gave no uri")
                                resolver.openOutputStream(uri)?.use { it.write(bytes) }
                                    ?: throw IllegalStateException("MediaStore gave no output stream")
                                // Only IS_PENDING is sent in the update; clearing the values first
                                // keeps the name and path from being written again.
                                contentValues.clear()
                                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                                resolver.update(uri, contentValues, null, null)
                            } else {
                                // Android 9 及以下，老方式
                                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                if (!picturesDir.exists()) {
                                    picturesDir.mkdirs()
                                }
                                // FileOutputStream truncates an existing file, so a repeated
                                // filename replaces the earlier image.
                                val imageFile = File(picturesDir, filename)
                                FileOutputStream(imageFile).use { it.write(bytes) }

                                // The legacy path writes a plain file, so the media scanner is
                                // asked to index it; the MediaStore path needs no scan because
                                // insert registers the entry.
                                MediaScannerConnection.scanFile(this, arrayOf(imageFile.absolutePath), null, null)
                                Log.d("SaveImage", "图片已保存到相册（老方式）")
                                result.success(true)
                                // Returns here so the shared success reply after the if block is
                                // not sent a second time for the same call.
                                return@setMethodCallHandler
                            }

                            Log.d("SaveImage", "图片已保存到相册（MediaStore方式）")
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("SaveImage", "图片保存异常", e)
                            result.success(false)
                        }
                    }
                }
            }

        Log.d("GetuiPush", "✅ Flutter 插件已注册")
    }

    override fun onNewIntent(intent: Intent) {
        Log.d("GetuiPush", "🔥 onNewIntent 被调用")
        super.onNewIntent(intent)
        // Uses the default dartListening = true, so the payload goes straight to Dart whenever an
        // engine is stored.
        handlePushNotificationClick(intent)
    }

    private fun handlePushNotificationClick(intent: Intent?, dartListening: Boolean = true) {
        val prefs = getSharedPreferences("GetuiData", Context.MODE_PRIVATE)
        // The set from getStringSet is copied before being changed, because the preferences
        // instance may hand back its own internal set. As a set, identical payload strings
        // collapse into one.
        val payloadSet = prefs.getStringSet("payload_list", mutableSetOf()) ?: mutableSetOf()
        val payloadSetMutable = payloadSet.toMutableSet()

        intent?.extras?.getString("payload")?.let { payloadData ->
            Log.d("GetuiPush", "📦 收到点击的通知 payload: $payloadData")
            payloadSetMutable.add(payloadData)
        }

        // On a cold start Dart is not running yet, so nothing listens on the channel. Then, or if no
        // engine is stored, the payloads are not sent but stored below for getLaunchPayload.
        if (payloadSetMutable.isNotEmpty()) {
            val dartMessenger = currentFlutterEngine?.dartExecutor?.binaryMessenger?.takeIf { dartListening }
            // ✅ 发送所有 payload 到 Flutter
            dartMessenger?.let { messenger ->
                MethodChannel(messenger, CHANNEL)
                    .invokeMethod("onReceivePayloads", payloadSetMutable.toList())
                Log.d("GetuiPush", "✅ 已发送所有 payload 到 Flutter: $payloadSetMutable")
            }

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Every notification from this app is removed whenever any payload is present.
            notificationManager.cancelAll()

            // For example, with {a} stored and payload b arriving on a cold start, {a, b} is saved
            // for getLaunchPayload. The same case with a live engine sends both and clears the
            // store.
            if (dartMessenger != null) prefs.edit().remove("payload_list").apply()
            else prefs.edit().putStringSet("payload_list", payloadSetMutable).apply()
        }
    }



}
