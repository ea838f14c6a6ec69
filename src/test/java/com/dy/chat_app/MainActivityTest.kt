/*
 * Robolectric tests that drive MainActivity from the Dart side through the stub BinaryMessenger
 * and check what it does on Android. Each test first launches the activity, because the channel
 * handlers live on the engine that onCreate creates, and messenger() reaches that engine through
 * MainActivity.currentFlutterEngine. Payloads sit as a string set under payload_list in the
 * GetuiData preferences, the same store MyPushService fills. store() plants them, and the tests
 * check that a tap hands them to Dart once and then clears them and the shown notifications.
 * Payload lists are compared as sets, since a string set keeps no order.
 */
package com.dy.chat_app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore.Images.Media
import com.igexin.sdk.PushManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * One application context serves every test; it is the same one the activity and its
     * SharedPreferences see.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("GetuiData", Context.MODE_PRIVATE)
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Without an intent this uses the package's launcher intent, so the activity starts as if from
     * the home screen. setup() runs create, start and resume in order.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Throws a NullPointerException if called before launch(), since no engine exists yet.
     */
    private fun messenger() = MainActivity.currentFlutterEngine!!.dartExecutor.binaryMessenger

    /** Calls the app from the Dart side; "none" means it did not reply. */
    private fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // This only works because the stub's invokeFromDart runs the handler synchronously, so a
        // reply given inside the handler is set before the return below.
        var reply: Any? = "none"
        messenger().invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /**
     * Replaces the whole set rather than adding to it. commit() writes synchronously, so the
     * activity sees the payloads on its next read.
     */
    private fun store(vararg payloads: String) = prefs.edit().putStringSet("payload_list", payloads.toSet()).commit()

    @Test
    fun startCreatesChannelAndInitializesPush() {
        ShadowLog.stream = System.out
        launch()
        val channel = notifications.getNotificationChannel("getui_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)
        assertTrue(channel.shouldShowLights() && channel.shouldVibrate() && channel.canShowBadge())
        // The stub PushManager assigns a client id only in initialize, so a non-null id shows the
        // activity initialized push.
        assertNotNull(PushManager.getInstance().getClientid(app))
        assertNotNull(MainActivity.currentFlutterEngine)
    }

    @Test
    fun tapKeepsPayloadsForGetLaunchPayloadOnColdStartAndSendsThemWhileRunning() {
        // Cold start: stored a and b are merged with the tapped notification's extra c, nothing is
        // pushed to Dart because the activity waits to be asked, and the shown notification is
        // cancelled.
        store("a", "b")
        notifications.notify(1, Notification())
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("payload", "c"))
        assertTrue(messenger().sentToDart.isEmpty())
        assertEquals(0, shadowOf(notifications).size())
        assertEquals(setOf("a", "b", "c"), (call("getui_push", "getLaunchPayload") as List<*>).toSet())

        // While running, a new tap sends d and e in a single onReceivePayloads call. a, b and c do
        // not reappear, because getLaunchPayload above already removed them.
        store("d")
        notifications.notify(1, Notification())
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("payload", "e"))
        val (channel, call) = messenger().sentToDart.single()
        assertEquals("getui_push onReceivePayloads", "$channel ${call.method}")
        assertEquals(setOf("d", "e"), (call.arguments as List<*>).toSet())
        assertEquals(0, shadowOf(notifications).size())
        assertFalse(prefs.contains("payload_list"))
    }

    @Test
    fun tapWithoutPayloadsSendsAndCancelsNothing() {
        // With nothing stored and no payload extra, the activity neither calls Dart nor cancels
        // the notification.
        notifications.notify(1, Notification())
        launch()
        assertTrue(messenger().sentToDart.isEmpty())
        assertEquals(1, shadowOf(notifications).size())
    }

    @Test
    fun getLaunchPayloadRepliesStoredPayloadsOnceThenNull() {
        launch()
        store("a", "b")
        assertEquals(setOf("a", "b"), (call("getui_push", "getLaunchPayload") as List<*>).toSet())
        // The first call removed the stored set, so a repeat gets null instead of an empty list.
        assertNull(call("getui_push", "getLaunchPayload"))
    }

    @Test
    fun clearSavedPayloadsRemovesThemAndRepliesNull() {
        launch()
        store("a")
        assertNull(call("getui_push", "clearSavedPayloads"))
        assertFalse(prefs.contains("payload_list"))
    }

    @Test
    fun isDeviceLockedRepliesKeyguardState() {
        launch()
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setIsDeviceLocked(true)
        assertEquals(true, call("getui_push", "isDeviceLocked"))
        keyguard.setIsDeviceLocked(false)
        assertEquals(false, call("getui_push", "isDeviceLocked"))
    }

    @Test
    fun otherMethodIsNotImplemented() {
        launch()
        // "notImplemented" here comes from the activity's own handler on a known channel, not from
        // the stub's fallback for a channel with no handler.
        assertEquals("notImplemented", call("getui_push", "unknown"))
    }

    @Test
    fun saveImageWritesThroughMediaStore() {
        launch()
        val resolver = shadowOf(app.contentResolver)
        val out = ByteArrayOutputStream()
        // The test expects the activity's first insert to return id 1 from the shadow resolver, so
        // bytes the activity writes to that URI land in out.
        resolver.registerOutputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1), out)
        assertEquals(true, call("save_image_channel", "saveImage", mapOf("bytes" to byteArrayOf(1, 2), "filename" to "x.jpg")))
        val inserted = resolver.insertStatements.single().contentValues
        // Expected: name x.jpg, type image/jpeg, folder Pictures, and IS_PENDING 1 while the bytes
        // are written.
        assertEquals("x.jpg image/jpeg Pictures 1", listOf(Media.DISPLAY_NAME, Media.MIME_TYPE, Media.RELATIVE_PATH, Media.IS_PENDING)
            .joinToString(" ") { inserted.getAsString(it) })
        assertArrayEquals(byteArrayOf(1, 2), out.toByteArray())
        // A single update then sets IS_PENDING to 0, which publishes the image.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
    }

    @Test
    fun saveImageNamesUnnamedImagesAndRepliesFalseWithoutBytes() {
        launch()
        // With no filename the name becomes image_ plus digits plus .jpg. Without bytes the reply
        // is false.
        call("save_image_channel", "saveImage", mapOf("bytes" to byteArrayOf(1)))
        val name = shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(Media.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("image_\\d+\\.jpg")))
        assertEquals(false, call("save_image_channel", "saveImage", mapOf("filename" to "x.jpg")))
    }

    @Test
    @Config(sdk = [28])
    fun saveImageWritesPicturesFileAndScansItBeforeApi29() {
        launch()
        assertEquals(true, call("save_image_channel", "saveImage", mapOf("bytes" to byteArrayOf(3), "filename" to "y.jpg")))
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "y.jpg")
        assertArrayEquals(byteArrayOf(3), file.readBytes())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.absolutePath))
    }
}
